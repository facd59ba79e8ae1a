/*
 * Binds each notification to a recycled list row, showing its header, date, HTML body without
 * character styling, and a heavier or lighter typeface depending on whether it has been read. Rows
 * about a thread also show a subscription option. Tapping it sends an API call that ignores or
 * resubscribes that thread, chosen from the notification's current flag. On success the flag is
 * flipped and the list rebinds, so the label and the next call switch over. The user id and token
 * come from default shared preferences.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.browser.AppUtils;
import app.browser.AssetsLoader;
import app.network.ApiError;
import app.network.ApiRepository;
import app.screens.Message;
import app.screens.MessageParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.taltalia.android.R;

/**
 * Lists UserNotification rows; rows about a thread get an option that ignores or resubscribes that
 * thread through the API.
 */
public class NotificationAdapter extends ArrayAdapter<UserNotification> {
    private ApiRepository requester;
    /**
     * The row at this position gets a semi-transparent navy background in getView; -1 matches no
     * row.
     */
    private int selectedPosition = -1;
    private final LayoutInflater inflater;
    private List<Integer> pendingIds = new ArrayList<>();

    public NotificationAdapter(Context context, List<UserNotification> notifications) {
        super(context, R.layout.notification_list_row, notifications);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * With no network it only shows a toast and leaves the option enabled. Otherwise the option is
     * disabled until one of the listeners answers, so a second tap cannot send a duplicate
     * request. Empty strings are sent when userId or token is missing from preferences.
     */
    private void requestSubscriptionChange(final UserNotification notification, TextView actionsView) {
        if (!AppUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        requester = new ApiRepository(getContext(), new MessageParser());

        Map<String, String> params = new HashMap<String, String>() {{
            put("id_user", prefs.getString("userId", ""));
            put("token", prefs.getString("token", ""));
            put("id_notification", Long.toString(notification.getId()));
        }};
        // Chosen from the current flag: a thread that is not ignored sends
        // IgnoreThreadByNotificationId, an ignored one sends ResubscribeThreadByNotificationId.
        String method = notification.isThreadIgnored() ? "ResubscribeThreadByNotificationId" : "IgnoreThreadByNotificationId";

        requester.fetch("Notifications", method, params,
                createSuccessListener(notification, actionsView), createErrorListener(actionsView));
        actionsView.setEnabled(false);
    }

    private ApiRepository.ErrorCallback createErrorListener(final TextView v) {
        return (error) -> onRequestFailed(v, error);
    }

    private ApiRepository.ListCallback<ArrayList> createSuccessListener(final UserNotification notification, final View v) {
        return (messages, extra) -> onRequestSucceeded(v, notification, messages, extra);
    }

    private void onSubscriptionClick(UserNotification notification, ViewHolder holder, View v) {
        requestSubscriptionChange(notification, holder.subscriptionOption);
    }

    /**
     * Only re-enables the option; the ignored flag and label stay as they were, so the same call
     * can be retried.
     */
    private void onRequestFailed(TextView actionsView, ApiError e) {
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        actionsView.setEnabled(true);
    }

    /**
     * Shows the text of the first parsed Message, then flips the local ignored flag to match the
     * server. notifyDataSetChanged reruns getView, so a row that was not ignored now offers to
     * re-enable the subscription.
     */
    private void onRequestSucceeded(View v, UserNotification notification, ArrayList messages, Object extra) {
        Toast.makeText(getContext(), ((Message) messages.get(0)).getMessage(), Toast.LENGTH_SHORT).show();
        v.setEnabled(true);
        notification.setThreadIgnored(!notification.isThreadIgnored());
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.notification_list_row, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final UserNotification notification = getItem(position);

        // The HTML body is parsed to styled text and then stripped of character styles, so every
        // row shows it in the holder's light typeface.
        Spannable msgText = (Spannable) Html.fromHtml(notification.getNotification());
        removeSpans(msgText, 0, msgText.length());
        holder.header.setText(notification.getHeader());
        holder.message.setText(msgText);
        // Reset on every bind because a recycled row may still carry the selection color from
        // another position.
        holder.container.setBackgroundResource(R.drawable.read_notification_states);
        String dateAdded = AppUtils.formatDate(notification.getNotifyTime(), getContext());
        holder.date.setText(dateAdded);

        // Both branches set typefaces so a recycled row never keeps the weight of the notification
        // it showed before.
        if (!notification.isRead()) {
            holder.header.setTypeface(AssetsLoader.getMediumTypeface());
            holder.date.setTypeface(AssetsLoader.getRegularTypeface());
        } else {
            holder.header.setTypeface(AssetsLoader.getLightTypeface());
            holder.date.setTypeface(AssetsLoader.getLightTypeface());
        }

        if (selectedPosition == position) {
            holder.container.setBackgroundColor(getContext().getResources().getColor(R.color.navy_blue_semi_transparent));
        }

        if (notification.isAboutThread()) {
            holder.subscriptionOption.setText(notification.isThreadIgnored() ? R.string.notifications_reenable_subscription : R.string.notifications_disable_subscription);
            holder.subscriptionOption.setVisibility(View.VISIBLE);
            // Rebound on each bind so the listener captures this row's notification, not the one
            // the recycled view held before.
            holder.subscriptionOption.setOnClickListener(v -> onSubscriptionClick(notification, holder, v));
        } else {
            holder.subscriptionOption.setVisibility(View.GONE);
            // Cleared so a recycled row that no longer concerns a thread cannot fire a stale
            // request.
            holder.subscriptionOption.setOnClickListener(null);
        }

        return view;
    }

    // Strips character styling spans from the given range
    protected void removeSpans(Spannable spannable, int start, int end) {
        // Using Object.class returns spans of every kind that overlap the range. Only
        // CharacterStyle spans such as bold, color or links are dropped, and paragraph-level spans
        // stay.
        Object[] toRemove = spannable.getSpans(start, end, Object.class);

        for (Object span : toRemove) {
            if (span instanceof CharacterStyle) {
                spannable.removeSpan(span);
            }
        }
    }

    /**
     * Caches a row's child views and sets the fixed light typeface on the body, date and option
     * once, when the row is inflated.
     */
    private class ViewHolder {
        LinearLayout container;
        TextView header;
        TextView message;
        TextView date;
        TextView subscriptionOption;

        public ViewHolder(View v) {
            container = v.findViewById(R.id.notification_container);
            header = v.findViewById(R.id.notification_header);
            message = v.findViewById(R.id.notification_msg);
            message.setTypeface(AssetsLoader.getLightTypeface());
            date = v.findViewById(R.id.notification_date);
            date.setTypeface(AssetsLoader.getLightTypeface());
            subscriptionOption = v.findViewById(R.id.subscription_option);
            subscriptionOption.setTypeface(AssetsLoader.getLightTypeface());
        }
    }
}
