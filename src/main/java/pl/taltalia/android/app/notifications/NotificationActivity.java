/*
 * Lists the user's notifications and lets a tap open what each one points to. loadNotifications
 * sends the user id and token to Notifications/GetNotifications. onNotificationsLoaded or
 * onNotificationsFailed then updates the list shared with NotificationAdapter, and showError puts
 * a message, with or without the connection image, in place of the list. A swipe runs the same
 * load again.
 */
package pl.taltalia.android.app.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.browser.AppUtils;
import app.browser.AssetsLoader;
import app.network.ApiError;
import app.network.ApiRepository;
import app.notification.UserNotification;
import app.notification.NotificationAdapter;
import app.notification.NotificationDialog;
import app.notification.NotificationParser;
import pl.taltalia.android.R;
import pl.taltalia.android.app.comments.CommentActivity;

/**
 * The user's notifications, loaded with the user id and token that UserDetailsFragment passes in
 * KEY_USER_ID and KEY_TOKEN. Tapping a row opens the comments of the item it names (section,
 * id_content), with the item on top (KEY_SOURCE); a row that names no item asks, through
 * NotificationDialog, whether to open its page.
 */
public class NotificationActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String KEY_USER_ID = "KEY_USER_ID";

    public static final String KEY_TOKEN = "KEY_TOKEN";

    /**
     * Handed to the adapter once, then cleared and refilled in place, each time followed by
     * notifyDataSetChanged. Because the field is final, the adapter keeps seeing the same list.
     */
    private final ArrayList<UserNotification> notifications = new ArrayList<>();

    private NotificationAdapter adapter;

    private ApiRepository notificationClient;

    private SwipeRefreshLayout swipeRefresh;

    private LinearLayout errorLayout;

    private TextView errorText;

    private ImageView connectionImage;

    private String userId;

    private String token;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.notifications);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString(KEY_USER_ID);
            token = extras.getString(KEY_TOKEN);
        }

        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.navy_blue, R.color.orange);
        swipeRefresh.setOnRefreshListener(this);
        errorLayout = findViewById(R.id.error_layout);
        errorText = findViewById(R.id.error_text);
        errorText.setTypeface(AssetsLoader.getRegularTypeface());
        connectionImage = findViewById(R.id.connection_image);

        adapter = new NotificationAdapter(this, notifications);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onNotificationClick(parent, position));

        notificationClient = new ApiRepository(this, new NotificationParser());
        loadNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        loadNotifications();
    }

    private void loadNotifications() {
        // Hidden at the start of every attempt so that a successful reload shows the list rather
        // than the last error.
        errorLayout.setVisibility(View.GONE);
        // With no network, no request goes out; the message and the connection image show at once.
        if (!AppUtils.isNetworkAvailable(this)) {
            showError(getString(R.string.no_connection), true);
            return;
        }
        // Set here too so the spinner shows on the first load from onCreate, where no swipe has
        // turned it on.
        swipeRefresh.setRefreshing(true);
        // Missing extras are sent as empty strings, as the other requests of the app do.
        Map<String, String> params = new HashMap<>();
        params.put("id_user", userId == null ? "" : userId);
        params.put("token", token == null ? "" : token);
        notificationClient.fetch("Notifications", "GetNotifications", params,
                (ApiRepository.ListCallback<ArrayList<UserNotification>>) (list, extra) -> onNotificationsLoaded(list),
                error -> onNotificationsFailed(error));
    }

    private void onNotificationsLoaded(ArrayList<UserNotification> list) {
        swipeRefresh.setRefreshing(false);
        // The whole list is replaced with the answer, so a refresh keeps no stale row.
        notifications.clear();
        notifications.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Code 204 means the user has no notifications; any other code shows the error's message.
     */
    private void onNotificationsFailed(ApiError error) {
        swipeRefresh.setRefreshing(false);
        // Old rows are dropped so the error layout is not shown over a list from an earlier load.
        notifications.clear();
        adapter.notifyDataSetChanged();
        if (error.getCode() == 204) {
            showError(getString(R.string.no_notifications), false);
        } else {
            showError(error.getMessage(), true);
        }
    }

    /**
     * Also stops the spinner, because a swipe turns it on before onRefresh runs, and the
     * no-network path returns before any callback would stop it.
     */
    private void showError(String message, boolean connectionProblem) {
        swipeRefresh.setRefreshing(false);
        errorText.setText(message);
        connectionImage.setVisibility(connectionProblem ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void onNotificationClick(AdapterView<?> parent, int position) {
        // Reads the row through the AdapterView, which resolves the position against the adapter
        // it shows.
        UserNotification notification = (UserNotification) parent.getItemAtPosition(position);
        if (notification.getIdContent().isEmpty()) {
            // The dialog receives the row's URL and is shown with an empty tag.
            NotificationDialog.newInstance(notification.getUrl()).show(getSupportFragmentManager(), "");
            return;
        }
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra(CommentActivity.KEY_CONTENT_TYPE, notification.getSection());
        intent.putExtra(CommentActivity.KEY_CONTENT_ID, notification.getIdContent());
        intent.putExtra(CommentActivity.KEY_SOURCE, "NOTIFICATION");
        startActivity(intent);
    }
}
