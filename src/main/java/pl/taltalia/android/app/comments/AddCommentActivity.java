/*
 * Lets the user write a new comment, a reply, or an edit of an existing comment, optionally with
 * one picked image, and send it to the API. The intent extras choose the action and the ids.
 * restoreState copies them, or the saved bundle, into fields that onSaveInstanceState writes back.
 * The text watcher and the image picker keep the send action visible only while there is text or a
 * picture. A send click runs submitComment, and its callbacks end in onSubmitSuccess, which
 * finishes with a result, or onSubmitFailed, which re-enables editing.
 */
package pl.taltalia.android.app.comments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.browser.AssetsLoader;
import app.browser.ImageEncoder;
import app.browser.MessageDialog;
import app.comments.Notification;
import app.comments.NotificationParser;
import app.network.ApiError;
import app.network.ApiRepository;
import app.network.FileUpload;
import pl.taltalia.android.R;

public class AddCommentActivity extends AppCompatActivity {
    /**
     * Extra keys shared by the launching intent and the saved instance state; KEY_ACTION_TYPE
     * holds one of the KEY_ACTION_TYPE_* values below.
     */
    public static final String KEY_ACTION_TYPE = "AddCommentActivity.KEY_ACTION_TYPE";

    public static final String KEY_CONTENT_TYPE = "AddCommentActivity.KEY_CONTENT_TYPE";

    public static final String KEY_CONTENT_ID = "AddCommentActivity.KEY_CONTENT_ID";

    public static final String KEY_COMMENT_ID = "AddCommentActivity.KEY_COMMENT_ID";

    public static final String KEY_COMMENT_CONTENT = "AddCommentActivity.KEY_COMMENT_CONTENT";

    public static final String KEY_COMMENT_PICTURE_URL = "AddCommentActivity.KEY_COMMENT_PICTURE_URL";

    public static final String KEY_WAS_PHOTO_ADDED = "AddCommentActivity.KEY_WAS_PHOTO_ADDED";

    public static final String KEY_PICTURE_NAME = "AddCommentActivity.KEY_PICTURE_NAME";

    public static final String KEY_PICTURE_EXTENSION = "AddCommentActivity.KEY_PICTURE_EXTENSION";

    public static final String KEY_PARENT_ID = "AddCommentActivity.KEY_PARENT_ID";

    public static final String KEY_PARENT_LOGIN = "AddCommentActivity.KEY_PARENT_LOGIN";

    /**
     * Request code for the image chooser, matched again in onActivityResult.
     */
    public static final int FILTER_PHOTOS = 114;

    /**
     * Action values: the menu title and the field hint treat any value other than ADD_NEW or EDIT
     * as a reply, while the reply prefill and id_parent need exactly ADD_REPLY.
     */
    private static final String KEY_ACTION_TYPE_ADDNEW = "KEY_ACTION_TYPE.ADD_NEW";

    private static final String KEY_ACTION_TYPE_ADDREPLY = "KEY_ACTION_TYPE.ADD_REPLY";

    private static final String KEY_ACTION_TYPE_EDIT = "KEY_ACTION_TYPE.EDIT";

    /**
     * Request names passed to ApiRepository: an edit goes through fetch, while adding and replying
     * go through postMultipart.
     */
    private static final String FETCH_TYPE_ADD_COMMENT = "AddComment";

    private static final String FETCH_TYPE_EDIT_COMMENT = "EditComment";

    private String actionType = "";

    /**
     * exitPending arms the two-step exit in confirmExit; sending blocks a second submit and the
     * back key while a request is in flight.
     */
    private boolean exitPending, sending;

    private String contentType = "";

    /**
     * Mirrors the field's plain text and is updated by the text watcher on every change.
     */
    private String commentContent = "";

    private ApiRepository commentClient;

    private ImageEncoder imageEncoder;

    /**
     * String form of the picked image's content URI; empty or null means no picture. This is the
     * value that gets saved, and pictureUri is parsed back from it on restore.
     */
    private String pictureUrl = "";

    private String parentLogin = "";

    /**
     * The ids start at -1 here, but restoreState overwrites them with getLong's 0 when an extra is
     * missing.
     */
    private long parentId = -1;

    private long commentId = -1;

    private long contentId = -1;

    private boolean photoAdded = false;

    /**
     * The menu views stay null until onCreateOptionsMenu runs, which happens after onCreate; the
     * text watcher and onActivityResult check sendIconView for null for that reason, and sendItem
     * is set together with it.
     */
    private MenuItem sendItem;

    private ProgressBar sendProgressBar;

    private ImageView sendIconView;

    private EditText commentField;

    private ImageView commentImageView;

    private RelativeLayout commentImageContainer;

    private ImageView removeImageView;

    private TextView counterView;

    /**
     * The picked image's URI, name and extension, which submitComment turns into the upload part.
     */
    private Uri pictureUri;

    private String pictureName;

    private String pictureExtension;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are attached before restoreState so that its setText already runs the watcher,
        // which updates commentContent and the counter.
        initViews(savedInstanceState);
        setupListeners();
        // A fresh launch reads the intent extras; a recreation reads the saved bundle instead.
        if (savedInstanceState == null) {
            restoreState(getIntent().getExtras());
            // A new reply starts with the parent's login, so login "user1" gives "@user1: ". This
            // replaces any text from the extras, and the cursor goes to the end.
            if (TextUtils.equals(actionType, KEY_ACTION_TYPE_ADDREPLY)) {
                commentContent = "@" + parentLogin + ": ";
                commentField.setText(commentContent);
                commentField.setSelection(commentField.length());
            }
        } else {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_comment, menu);
        MenuItem attachPhotoItem = menu.findItem(R.id.attach_photo);
        sendItem = menu.findItem(R.id.send);
        final View sendItemView = MenuItemCompat.getActionView(sendItem);
        sendIconView = sendItemView.findViewById(R.id.sendIV);
        sendProgressBar = sendItemView.findViewById(R.id.sendPB);

        // The action view itself receives the tap, so the click listener is set on the view rather
        // than handled in onOptionsItemSelected.
        sendItemView.setOnClickListener(v -> onSendClicked(v));
        if (TextUtils.equals(actionType, KEY_ACTION_TYPE_ADDNEW)) {
            sendItem.setTitle(R.string.add_comment);
        } else if (TextUtils.equals(actionType, KEY_ACTION_TYPE_EDIT)) {
            sendItem.setTitle(R.string.edit_comment);
        }
        else {
            sendItem.setTitle(R.string.reply);
        }
        if (commentField != null) {
            sendIconView.setVisibility(
                    (TextUtils.isEmpty(commentField.getText().toString())
                            && TextUtils.isEmpty(pictureUrl)) ? View.GONE : View.VISIBLE);
            sendItem.setVisible(!TextUtils.isEmpty(commentField.getText().toString()) || !TextUtils.isEmpty(pictureUrl));
        }
        if (TextUtils.equals(actionType, KEY_ACTION_TYPE_EDIT) && attachPhotoItem != null) {
            attachPhotoItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // Up navigation goes through confirmExit, the same as the back key.
            case android.R.id.home:
                confirmExit();
                return true;
            case R.id.attach_photo:
                openImagePicker();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pictureUri is not saved; restoreState rebuilds it from pictureUrl.
        bundle.putString(KEY_ACTION_TYPE, actionType);
        bundle.putString(KEY_CONTENT_TYPE, contentType);
        bundle.putString(KEY_COMMENT_CONTENT, commentContent);
        bundle.putString(KEY_COMMENT_PICTURE_URL, pictureUrl);
        bundle.putString(KEY_PARENT_LOGIN, parentLogin);
        bundle.putLong(KEY_PARENT_ID, parentId);
        bundle.putLong(KEY_COMMENT_ID, commentId);
        bundle.putLong(KEY_CONTENT_ID, contentId);
        bundle.putBoolean(KEY_WAS_PHOTO_ADDED, photoAdded);
        bundle.putString(KEY_PICTURE_NAME, pictureName);
        bundle.putString(KEY_PICTURE_EXTENSION, pictureExtension);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful pick records the image, shows the preview and reveals the send action; a
        // result with no URI shows a retry toast instead.
        if (requestCode == FILTER_PHOTOS && resultCode == RESULT_OK) {
            photoAdded = true;
            pictureUri = data != null ? data.getData() : null;
            if (pictureUri != null)  {
                // The extension comes from the content's MIME type, so image/jpeg maps to "jpg";
                // the name is the URI's last path segment.
                pictureExtension = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(getContentResolver().getType(pictureUri));
                pictureName = pictureUri.getLastPathSegment();
                pictureUrl = pictureUri.toString();
                showPicturePreview();
                if (sendIconView != null) {
                    sendIconView.setVisibility(View.VISIBLE);
                    sendItem.setVisible(true);
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.attachment_error_try_again), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void showPicturePreview() {
        // Does nothing when pictureUrl is empty. The remove button is hidden for edits because the
        // edit request carries no image.
        if (!TextUtils.isEmpty(pictureUrl)) {
            Glide.with(this).load(pictureUrl).into(commentImageView);
            commentImageContainer.setVisibility(View.VISIBLE);
            removeImageView.setVisibility(TextUtils.equals(actionType, KEY_ACTION_TYPE_EDIT) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Ignored while sending; otherwise confirmExit decides whether to finish, which is why
        // super is not called.
        if (!sending)
            confirmExit();
    }

    /**
     * Sends the edited comment, or posts a new one with the picked image attached.
     */
    private void submitComment() {
        setSending(true);
        // Edits go through fetch with no image. New comments and replies post multipart, with a
        // null image part when nothing was picked.
        if (TextUtils.equals(actionType, KEY_ACTION_TYPE_EDIT)) {
            commentClient.fetch(contentType,
                    FETCH_TYPE_EDIT_COMMENT, buildParams(),
                    createListCallback(), createErrorCallback());
        } else {
            FileUpload imagePart = null;
            // ImageEncoder reads the picked URI into bytes for the upload part.
            if (pictureUri != null)
                imagePart = new FileUpload("image", pictureName,
                        pictureExtension, imageEncoder.readBytes(pictureUri));
            commentClient.postMultipart(contentType,
                    FETCH_TYPE_ADD_COMMENT, buildParams(),
                    imagePart, createListCallback(), createErrorCallback());
        }
    }

    /**
     * Switches the views between the sending and the editing state.
     */
    private void setSending(boolean sending) {
        this.sending = sending;
        // Needs the menu views, so it is only reached after onCreateOptionsMenu, through a send
        // click or a request callback.
        sendIconView.setVisibility(sending ? View.GONE : View.VISIBLE);
        sendProgressBar.setVisibility(sending ? View.VISIBLE : View.GONE);
        setSupportProgressBarIndeterminateVisibility(sending);
        getSupportActionBar().setDisplayShowHomeEnabled(!sending);
        // Disabling the field keeps the text fixed while the request is in flight.
        commentField.setEnabled(!sending);
    }

    /**
     * Reads the state from the given extras and sets up the views with it.
     */
    private void restoreState(final Bundle extras) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.empty);

        commentField.setTypeface(AssetsLoader.getRegularTypeface());
        counterView.setTypeface(AssetsLoader.getLightTypeface());
        // The counter starts at 0; when content is present, the setText below fires the watcher,
        // which corrects it.
        counterView.setText(getResources().getString(R.string.counter, 0));

        // Missing string extras come back null, so the null and empty checks below guard
        // commentContent and pictureUrl.
        actionType = extras.getString(KEY_ACTION_TYPE);
        contentType = extras.getString(KEY_CONTENT_TYPE);
        commentContent = extras.getString(KEY_COMMENT_CONTENT);
        pictureUrl = extras.getString(KEY_COMMENT_PICTURE_URL);
        photoAdded = extras.getBoolean(KEY_WAS_PHOTO_ADDED);
        pictureName = extras.getString(KEY_PICTURE_NAME);
        pictureExtension = extras.getString(KEY_PICTURE_EXTENSION);
        parentLogin = extras.getString(KEY_PARENT_LOGIN);
        parentId = extras.getLong(KEY_PARENT_ID);
        commentId = extras.getLong(KEY_COMMENT_ID);
        contentId = extras.getLong(KEY_CONTENT_ID);

        // pictureUri exists only when a URL was given, so a picture picked before recreation is
        // still sent.
        if (!TextUtils.isEmpty(pictureUrl)) {
            pictureUri = Uri.parse(pictureUrl);
        }

        if (TextUtils.equals(actionType, KEY_ACTION_TYPE_ADDNEW)) {
            commentField.setHint(R.string.add_new_comment_text);
        } else if (TextUtils.equals(actionType, KEY_ACTION_TYPE_EDIT)) {
            commentField.setHint(R.string.edit_comment);
        } else {
            commentField.setHint(R.string.answer_comment_text);
        }
        // The content is parsed as HTML. Newlines become <br /> first so they survive fromHtml,
        // e.g. "a\nb" stays on two lines while entities such as &amp; are decoded.
        if (commentContent != null) {
            commentField.setText(Html.fromHtml(commentContent
                    .replaceAll("\n", "<br />"))
                    .toString());
            commentField.setSelection(commentField.length());
        }
        showPicturePreview();
    }

    /** Function shows {@link MessageDialog} for given message.
     * @param message Message which should be shown within dialog */
    private void showMessageDialog(final String message) {
        if (!isFinishing()) {
            MessageDialog.newInstance(message).show(getSupportFragmentManager(), "");
        }
    }

    private void setupListeners() {
        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
            }
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                // Mirrors the text and shows its length, so "Hi" gives 2. The send action appears
                // when there is text or an added picture.
                commentContent = commentField.getText().toString();
                counterView.setText(getResources().getString(R.string.counter, commentContent.length()));
                // The menu may not exist yet, because onCreate's setText fires this watcher before
                // onCreateOptionsMenu runs.
                if (sendIconView != null) {
                    sendIconView.setVisibility(
                            (photoAdded && !TextUtils.isEmpty(pictureUrl))
                                    || !TextUtils.isEmpty(commentContent) ? View.VISIBLE : View.GONE);
                    sendItem.setVisible(
                            (photoAdded && !TextUtils.isEmpty(pictureUrl))
                                    || !TextUtils.isEmpty(commentContent));
                }
            }
        });

        removeImageView.setOnClickListener(v -> onRemovePhotoClicked(v));
    }

    /**
     * Opens a chooser for any image type; the result comes back to onActivityResult under
     * FILTER_PHOTOS.
     */
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), FILTER_PHOTOS);
    }

    private void confirmExit() {
        // Two-step exit: with text in the field, the first call only shows a toast and arms
        // exitPending for 3500 ms. A second call inside that window, or any call with an empty
        // field, cancels and finishes. A picture alone does not trigger the warning.
        if (!exitPending && commentField.getText().toString().length() != 0) {
            exitPending = true;
            Toast.makeText(AddCommentActivity.this, R.string.exit_comment, Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> resetExitPending(), 3500);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Builds the request parameters from stored preferences and the current field text; a missing
     * userId or token falls back to "0" or "". id_parent is added only for replies and id_comment
     * only for edits, so a reply to parent 42 adds id_parent "42". The map is an anonymous HashMap
     * subclass filled by its instance initializer.
     */
    private Map<String, String> buildParams() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddCommentActivity.this);
        return new HashMap<String, String>() {{
            put("id_user", prefs.getString("userId", "0"));
            put("id_content", Long.toString(contentId));
            put("comment", commentField.getText().toString());
            put("token", prefs.getString("token", ""));
            if (TextUtils.equals(actionType, KEY_ACTION_TYPE_ADDREPLY)) {
                put("id_parent", Long.toString(parentId));
            }
            if (TextUtils.equals(actionType, KEY_ACTION_TYPE_EDIT)) {
                put("id_comment", Long.toString(commentId));
            }
        }};
    }

    private ApiRepository.ErrorCallback createErrorCallback() {
        // Errors re-enable editing and show the API's message in a dialog.
        return error -> onSubmitFailed(error);
    }

    private ApiRepository.ListCallback<ArrayList<Notification>> createListCallback() {
        // Success goes to onSubmitFailed's counterpart, onSubmitSuccess, with the list parsed by
        // NotificationParser.
        return (list, extra) -> onSubmitSuccess(list, extra);
    }

    private void initViews(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_add_comment);
        setSupportProgressBarIndeterminateVisibility(false);

        commentField = findViewById(R.id.comment);
        counterView = findViewById(R.id.counter);
        commentImageView = findViewById(R.id.comment_image_view);
        removeImageView = findViewById(R.id.remove_image_image_view);
        commentImageContainer = findViewById(R.id.comment_image_container);

        commentClient = new ApiRepository(this, new NotificationParser());
        imageEncoder = new ImageEncoder(this);

        // After recreation the menu is rebuilt so that its views reflect the restored state.
        if (savedInstanceState != null) {
            invalidateOptionsMenu();
        }
    }

    private void onRemovePhotoClicked(View v) {
        resetPicture();
    }

    /**
     * Clears the preview and all picture state; the send action stays visible only if there is
     * text.
     */
    private void resetPicture() {
        Glide.with(AddCommentActivity.this).load("").into(commentImageView);
        photoAdded = false;
        commentImageContainer.setVisibility(View.GONE);
        pictureUri = null;
        pictureUrl = "";
        if (TextUtils.isEmpty(commentContent)) {
            sendIconView.setVisibility(View.GONE);
            sendItem.setVisible(false);
        }
    }

    private void resetExitPending() {
        // Runs 3500 ms after the warning toast, so the next exit request warns again.
        exitPending = false;
    }

    private void onSubmitFailed(ApiError error) {
        setSending(false);
        showMessageDialog(error.getMessage());
    }

    /**
     * Expects at least one Notification in the list and toasts its message. When verification is
     * needed, the caller gets RESULT_CANCELED with a "message" extra; otherwise it gets RESULT_OK.
     * The screen closes in both cases.
     */
    private void onSubmitSuccess(ArrayList list, Object extra) {
        setSending(false);
        commentField.setText(R.string.empty);
        Notification notification = (Notification) list.get(0);
        Toast.makeText(AddCommentActivity.this, notification.getMessage(), Toast.LENGTH_SHORT)
                .show();
        if (notification.isVerificationNeeded()) {
            final Intent returnIntent = new Intent();
            returnIntent.putExtra("message", getResources().getString(R.string.verification_needed));
            setResult(Activity.RESULT_CANCELED, returnIntent);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    private void onSendClicked(View v) {
        if (!sending) {
            // sending is set before submitComment so that a quick second tap is ignored.
            sending = true;
            submitComment();
        }
    }

}
