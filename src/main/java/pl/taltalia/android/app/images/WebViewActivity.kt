/*
 * Shows one piece of content full screen in a WebView, with an overlay of icons for voting,
 * favorites, comments, download and share, all filled from the launching intent's extras. onCreate
 * builds the helpers, then the action bar, then the views, then the page, in that order.
 * bindExtras fills the counts and selection states, and every click handler later reads the same
 * stored extras bundle. Votes and favorite toggles go through ApiRepository; their callbacks
 * update the icons and restore the screen orientation that was locked before each request. A
 * shared Handler hides the overlay a fixed delay after it is shown, and tapping the root layout
 * toggles it.
 */
package pl.taltalia.android.app.images

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.util.ArrayList
import java.util.HashMap

import pl.taltalia.android.App
import pl.taltalia.android.R
import pl.taltalia.android.app.comments.CommentActivity
import pl.taltalia.android.utlis.views.TapAwareRelativeLayout

import app.browser.AppUtils
import app.browser.AssetsLoader
import app.browser.ImageEncoder
import app.network.ApiRepository
import app.network.RequestParams

import images.DownloadHelper
import images.FeedbackMessage
import images.FeedbackMessageParser

import app.favorites.ActionResult
import app.favorites.FavoritesParser

class WebViewActivity : AppCompatActivity() {
    private var voteUpCount: TextView? = null
    private var voteDownCount: TextView? = null
    private var favoritesCount: TextView? = null
    private var commentsCount: TextView? = null
    private var voteUpIcon: ImageView? = null
    private var voteDownIcon: ImageView? = null
    private var favoritesIcon: ImageView? = null
    private var commentsIcon: ImageView? = null
    private var downloadIcon: ImageView? = null
    private var shareIcon: ImageView? = null
    /**
     * Copy of the intent extras, set only by bindExtras. It stays null when the activity was
     * started without extras, and in that case no icon click listeners are installed.
     */
    private var extras: Bundle? = null
    private var voteClient: ApiRepository? = null
    private var favoritesClient: ApiRepository? = null
    private var hideIconsRunnable: Runnable? = null
    private var hideHandler: Handler? = null
    private var iconsRoot: RelativeLayout? = null //wrapper for toolbar icons
    private var rootLayout: TapAwareRelativeLayout? = null
    private var iconsBackground: LinearLayout? = null
    private var errorLayout: LinearLayout? = null
    private var errorText: TextView? = null
    private var connectionImage: ImageView? = null
    private var imageEncoder: ImageEncoder? = null
    private var imageDownloader: DownloadHelper? = null
    /**
     * Decides whether toggleFavorite adds or removes. It is seeded from KEY_IS_FAVED and
     * afterwards changed only by the add and remove success callbacks.
     */
    private var isFavorite: Boolean = false
    /**
     * Set by downloadImage just before a save or a permission request, and read back by
     * storagePermissionCallback when the result arrives.
     */
    private var imageUrl: String? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Milliseconds the overlay stays visible before hideIconsRunnable hides it. Reveal paths
     * remove any pending hide before posting a new one, so the timer restarts rather than
     * stacking.
     */
    private val hideDelay = 3000

    /**
     * Receives the permission result, or true passed directly from downloadImage when writing is
     * already allowed. A save starts only when permission was granted and imageUrl is set. In
     * every other case a rationale dialog offers to ask again or shows a denial toast.
     */
    private val storagePermissionCallback: (Boolean) -> Unit = { isGranted: Boolean ->
        val url = if (isGranted) imageUrl else null
        when {
            url != null -> saveImage(url)
            else -> AlertDialog.Builder(this).setMessage(R.string.permissions_rationale)
                    .setPositiveButton(R.string.permissions_rationale_allow) { _, _ -> requestWriteStoragePermission() }
                    .setNegativeButton(R.string.permissions_ratinale_denied) { _, _ -> Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_SHORT).show() }
                    .show()
        }
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted -> storagePermissionCallback(isGranted) }

    /**
     * Formats a counter for the icon labels. For example, 0 gives an empty label, 42 gives "42",
     * 999 gives "999", and 1000 or more gives "999+".
     */
    private fun formatCount(count: Int): String = when {
        count == 0 -> ""
        count < 1000 -> count.toString()
        else -> "999+"
    }

    /**
     * Creates two API clients, each with its own response parser, plus the image encoder and
     * downloader. It runs first in onCreate because the click handlers dereference these with !!.
     */
    private fun initHelpers() {
        voteClient = ApiRepository(
            this,
            FeedbackMessageParser()
        )
        favoritesClient = ApiRepository(
            this,
            FavoritesParser()
        )
        imageEncoder = ImageEncoder(this)
        // DownloadHelper is handed imageEncoder, so imageEncoder must be created first.
        imageDownloader = DownloadHelper(this, imageEncoder!!)
    }

    /**
     * Page used for content types other than "image". The image is centered vertically in a table
     * filling 98% of the height, at full width on a dark background. Throws if the intent has no
     * extras.
     */
    private fun buildImageHtml(): String {
        val url = intent.extras!!.getString(KEY_URL)
        return "<html style=\"height: 100%; background-color:#222222\"><body style=\"height: 98%;\"><table align=\"center\" style=\"height: 98%;\"><tbody><tr><td style=\"vertical-align:middle\"><img style=\"display: block; margin:0 0;\" src=\"$url\" width=\"100%\" ></td></tr></tbody>" + "</table>"+"</body></html>"
    }

    /**
     * Page used when the content type is "image". It has the same centering layout but at 100%
     * height and full table width, and it is paired with the zoom settings from
     * configureWebSettings.
     */
    private fun buildFullImageHtml(): String {
        val url = intent.extras!!.getString(KEY_URL)
        return "<html style=\"height: 100%; background-color:#222222\"><body style=\"height: 100%;\"><table align=\"center\" style=\"height: 100%; width: 100%\"><tbody><tr><td style=\"vertical-align:middle\"><img style=\"margin:0 0;\" src=\"${url}\" width=\"100%\" ></td></tr></tbody>" +
                "</table></body></html>"
    }

    /**
     * Sends a favorite toggle for the current content id, using the stored user id and token.
     * Which endpoint is called depends on isFavorite at click time. Orientation is locked here and
     * unlocked by whichever callback fires.
     */
    private fun toggleFavorite() {
        val params = HashMap<String, String?>()
        params["id_user"] = PreferenceManager.getDefaultSharedPreferences(this).getString("userId", "")
        params["token"] = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "")
        params["id_content"] = extras!!.getInt(KEY_CONTENT_ID).toString()
        AppUtils.lockCurrentOrientation(this)
        if (isFavorite) {
            favoritesClient!!.fetch(CONTENT_TYPE, "RemoveFromFavorites", params, createRemoveFavoriteCallback(), createFavoriteErrorCallback())
        } else {
            favoritesClient!!.fetch(CONTENT_TYPE, "AddToFavorites", params, createAddFavoriteCallback(), createFavoriteErrorCallback())
        }
    }

    /**
     * On a successful add, marks the content as favorite, selects the icon and shows the count
     * from the first response item. This count is shown with toString, so zero appears as "0"
     * here, whereas bindExtras shows it as an empty label.
     */
    private fun createAddFavoriteCallback(): ApiRepository.ListCallback<ArrayList<ActionResult>> =
        ApiRepository.ListCallback {  response, _ ->
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            isFavorite = true
            favoritesIcon!!.isSelected = true
            favoritesCount!!.text = response[0].favoritesCount.toString()
            Toast.makeText(this, R.string.added_to_favs, Toast.LENGTH_SHORT).show()
        }

    /**
     * Shared by add and remove requests. It unlocks orientation and shows the error message, and
     * leaves isFavorite and the icon unchanged, so a retry calls the same endpoint again.
     */
    private fun createFavoriteErrorCallback(): ApiRepository.ErrorCallback =
        ApiRepository.ErrorCallback { error ->
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }

    /**
     * Counterpart of the add callback: clears the favorite state and the icon selection, and
     * updates the count from the first response item.
     */
    private fun createRemoveFavoriteCallback(): ApiRepository.ListCallback<ArrayList<ActionResult>> =
        ApiRepository.ListCallback {  response, _ ->
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            isFavorite = false
            favoritesIcon!!.isSelected = false
            favoritesCount!!.text = response[0].favoritesCount.toString()
            Toast.makeText(this, R.string.removed_from_favs, Toast.LENGTH_SHORT).show()
        }

    /**
     * Unlocks orientation and reports the failure; vote icons and counts keep their previous
     * state.
     */
    private fun createVoteErrorCallback(): ApiRepository.ErrorCallback =
        ApiRepository.ErrorCallback {  error ->
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }

    /**
     * Applies the first FeedbackMessage. When the server reports an up vote, the up icon is
     * selected and the down icon cleared, and the reverse happens for a down vote. Only the count
     * on the side just voted is refreshed, and only when no vote mask is set. If neither flag is
     * set, only the toast appears.
     */
    private fun createVoteCallback(): ApiRepository.ListCallback<ArrayList<FeedbackMessage>> =
        ApiRepository.ListCallback {  response, _ ->
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            val feedback = response[0]
            val voteMask = extras!!.getString(KEY_VOTE_MASK)
            if (feedback.isVotedUp) {
                if (voteMask.isNullOrEmpty()) {
                    voteUpCount!!.text = formatCount(feedback.votesUp)
                }
                voteUpIcon!!.isSelected = true
                voteDownIcon!!.isSelected = false
            } else if (feedback.isVotedDown) {
                if (voteMask.isNullOrEmpty()) {
                    voteDownCount!!.text = formatCount(feedback.votesDown)
                }
                voteDownIcon!!.isSelected = true
                voteUpIcon!!.isSelected = false
            }
            Toast.makeText(this, feedback.message, Toast.LENGTH_SHORT).show()
        }

    /**
     * Gives the action bar a semi-transparent background, so that with the overlay window feature
     * the page shows through it. Also enables the up arrow handled in onOptionsItemSelected.
     */
    private fun setupActionBar() {
        supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.light_grey_semi_transparent)))
        supportActionBar?.setStackedBackgroundDrawable(ColorDrawable(resources.getColor(R.color.light_grey_semi_transparent)))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setIcon(null)
    }

    /**
     * Builds the HTML for the content type, resets the error panel and loads the page into the
     * WebView. A missing network shows the error panel at once, but the load still runs. The error
     * panel's click listener also calls this, and each retry reinstalls both WebView clients.
     */
    private fun loadContent() {
        val intentExtras = intent.extras!!
        val html : String
        // Only the "image" type gets the zoom and wide-viewport settings, and once applied they
        // stay on the WebView for later retries.
        if (intentExtras.getString(KEY_CONTENT_TYPE) == "image") {
            configureWebSettings()
            html = buildFullImageHtml()
        } else {
            html = buildImageHtml()
        }

        errorLayout!!.visibility = View.GONE
        if (!AppUtils.isNetworkAvailable(this)) {
            errorLayout!!.visibility = View.VISIBLE
            connectionImage!!.visibility = View.VISIBLE
            errorText!!.text = resources.getString(R.string.connection_error)
        }

        // The page comes from a string rather than a fetch, so only the image it references is
        // loaded over the network.
        webView!!.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        webView!!.isScrollbarFadingEnabled = true
        webView!!.webViewClient = object : WebViewClient() {
            // Reveals the WebView and the overlay, hides the spinner and restarts the auto-hide
            // timer. The null checks skip all of this if the views are not set.
            override fun onPageFinished(view: WebView, url: String) {
                if (webView != null && progressBar != null && iconsRoot != null && iconsBackground != null && hideHandler != null && supportActionBar != null) {
                    webView!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.GONE
                    iconsRoot!!.visibility = View.VISIBLE
                    iconsBackground!!.visibility = View.VISIBLE
                    supportActionBar!!.show()
                    hideHandler!!.removeCallbacks(hideIconsRunnable!!)
                    hideHandler!!.postDelayed(hideIconsRunnable!!, hideDelay.toLong())
                }
            }

            // Shows the error panel so the user can tap it and retry through loadContent.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                errorLayout!!.visibility = View.VISIBLE
                errorText!!.text = resources.getString(R.string.connection_error)
            }
        }

        // Does the same reveal as onPageFinished once progress reaches 100, so the overlay appears
        // on whichever event comes first. Running both is harmless because the timer is reset, not
        // doubled.
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (webView != null && progressBar != null && iconsRoot != null && iconsBackground != null && hideHandler != null && supportActionBar != null) {
                    if (newProgress == 100) {
                        webView!!.visibility = View.VISIBLE
                        progressBar!!.visibility = View.GONE
                        iconsRoot!!.visibility = View.VISIBLE
                        iconsBackground!!.visibility = View.VISIBLE
                        supportActionBar!!.show()
                        hideHandler!!.removeCallbacks(hideIconsRunnable!!)
                        hideHandler!!.postDelayed(hideIconsRunnable!!, hideDelay.toLong())
                    }
                }
            }
        }
    }

    // ********************************************************
    //    Lifecycle
    // ********************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as App).trackScreen(this, "Pojedynczy Mem", WebViewActivity::class.java.simpleName)
        // Window features must be requested before setContentView. The overlay mode lets the
        // action bar float above the WebView instead of pushing it down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        setContentView(R.layout.webview_activity)
        // Order matters here. Helpers must exist before initViews binds click handlers, and the
        // views and extras must exist before loadContent dereferences the WebView and the error
        // views.
        initHelpers()
        setupActionBar()
        initViews()
        loadContent()
    }

    /**
     * The action bar's up arrow closes the activity; any other item falls through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> { finish(); true }
        else -> super.onOptionsItemSelected(item)
    }

    // ********************************************************
    //    Helpers
    // ********************************************************

    private fun bindExtras() {
        // Copies the extras and fills the overlay from them. With no extras, everything stays as
        // laid out and extras remains null. Must run after initViews has found the count and icon
        // views, because they are dereferenced with !!.
        if (intent.extras != null) {
            extras = intent.extras
            val intentExtras = extras!!
            isFavorite = intentExtras.getBoolean(KEY_IS_FAVED, false)
            supportActionBar!!.setDisplayShowCustomEnabled(true)
            // Replaces the default title with a custom multi-line layout, then finds its title
            // view through the activity.
            supportActionBar!!.setCustomView(R.layout.action_bar_multilinetitle_layout)
            val titleText = findViewById<View>(R.id.action_bar_title) as TextView
            titleText.text = intentExtras.getString(KEY_TITLE)
            val voteMask = intentExtras.getString(KEY_VOTE_MASK)
            // A non-empty vote mask is shown in place of both vote counts, so the same text
            // appears under up and down. Otherwise both counts go through formatCount.
            if (voteMask.isNullOrEmpty()) {
                voteUpCount!!.text = formatCount(intentExtras.getInt(KEY_VOTE_UP))
                voteDownCount!!.text = formatCount(intentExtras.getInt(KEY_VOTE_DOWN))
            } else {
                voteUpCount!!.text = voteMask
                voteDownCount!!.text = voteMask
            }
            voteUpIcon!!.isSelected = intentExtras.getBoolean(KEY_IS_VOTED_UP)
            voteDownIcon!!.isSelected = intentExtras.getBoolean(KEY_IS_VOTED_DOWN)
            // Favorite and comment counts hide zero but, unlike formatCount, show large values in
            // full; for example, 1500 stays "1500".
            favoritesCount!!.text = if (intentExtras.getInt(KEY_NUMBER_FAV) == 0) {
                ""
            } else {
                intentExtras.getInt(KEY_NUMBER_FAV).toString()
            }
            commentsCount!!.text = if (intentExtras.getInt(KEY_NUMBER_COMMENTS) == 0) {
                ""
            } else {
                intentExtras.getInt(KEY_NUMBER_COMMENTS).toString()
            }
            favoritesIcon!!.isSelected = intentExtras.getBoolean(KEY_IS_FAVED, false)
        }
    }

    /**
     * Turns on built-in zoom and lays the page out at overview width, so a full-size image first
     * fits the screen and can then be zoomed.
     */
    private fun configureWebSettings() {
        webView!!.settings.builtInZoomControls = true
        webView!!.settings.setSupportZoom(true)
        webView!!.settings.loadWithOverviewMode = true
        webView!!.settings.useWideViewPort = true
    }

    /**
     * Shares the page URL from KEY_PAGE_URL, not the image URL, and only when a network is
     * available.
     */
    private fun shareContent() {
        if (AppUtils.isNetworkAvailable(this)) {
            startShareIntent(extras!!.getString(KEY_PAGE_URL))
        } else {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Wraps a plain-text send intent in a chooser, so the user picks the target app each time.
     */
    private fun startShareIntent(url: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share_via)))
    }

    /**
     * Opens comments for this content. The id, read here as an int, is passed on as a string under
     * CommentActivity's key names.
     */
    private fun openComments() {
        val intent = Intent(this, CommentActivity::class.java)
        intent.putExtra("CommentActivity.KEY_CONTENT_TYPE", CONTENT_TYPE)
        intent.putExtra("CommentActivity.KEY_CONTENT_ID", extras!!.getInt(KEY_CONTENT_ID).toString())
        startActivity(intent)
    }

    /**
     * Builds the vote parameters from stored preferences and the content id, locks orientation and
     * sends VoteUpDown; either callback unlocks it again.
     */
    private fun vote(isVoteUp: Boolean) {
        val params = RequestParams.getParamsForVoting(PreferenceManager.getDefaultSharedPreferences(this),
            extras!!.getInt(KEY_CONTENT_ID), isVoteUp)
        AppUtils.lockCurrentOrientation(this)
        voteClient!!.fetch(CONTENT_TYPE, "VoteUpDown", params, createVoteCallback(), createVoteErrorCallback())
    }

    /**
     * The result reaches storagePermissionCallback through permissionLauncher. The allow button in
     * that callback's dialog calls this again, so the user can be asked repeatedly.
     */
    private fun requestWriteStoragePermission() {
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Installs one listener on all six icons and dispatches by view id. Voting and favoriting need
     * a logged-in user and a network. Download and share check the network themselves, and
     * comments open without either check.
     */
    private fun setupIconClicks() {
        for (icon in listOf(voteUpIcon, voteDownIcon, favoritesIcon, commentsIcon, shareIcon, downloadIcon)) {
            icon!!.setOnClickListener(null)

            icon.setOnClickListener { view ->
                when (view.id) {
                    R.id.vote_up_ico -> {
                        if(AppUtils.requireLogin(this)) {
                            when {
                                AppUtils.isNetworkAvailable(this) -> vote(true)
                                else -> Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    R.id.vote_down_ico -> {
                        if(AppUtils.requireLogin(this)) {
                            when {
                                AppUtils.isNetworkAvailable(this) -> vote(false)
                                else -> Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    R.id.favorites_ico -> {
                        if(AppUtils.requireLogin(this)) {
                            when {
                                AppUtils.isNetworkAvailable(this) -> toggleFavorite()
                                else -> Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    R.id.download_image_ico -> downloadImage()
                    R.id.comments_ico -> openComments()
                    R.id.share_ico -> shareContent()
                    else -> {
                    }
                }
            }
        }

        // Tapping the content toggles the overlay. Showing it restarts the auto-hide timer, while
        // hiding it leaves any pending hide in place, which only repeats the hide.
        rootLayout!!.setOnClickListener {
            if (iconsRoot!!.visibility == View.VISIBLE) {
                iconsRoot!!.visibility = View.GONE
                iconsBackground!!.visibility = View.GONE
                supportActionBar!!.hide()
            } else {
                iconsRoot!!.visibility = View.VISIBLE
                iconsBackground!!.visibility = View.VISIBLE
                supportActionBar!!.show()
                hideHandler!!.removeCallbacks(hideIconsRunnable!!)
                hideHandler!!.postDelayed(hideIconsRunnable!!, hideDelay.toLong())
            }
        }

        // Tapping the error panel retries the whole load.
        errorLayout!!.setOnClickListener { loadContent() }
    }

    /**
     * Looks up the layout views, creates the WebView in code and applies fonts and colors. It then
     * starts with the overlay hidden, binds the extras and click handlers, and schedules the first
     * auto-hide.
     */
    private fun initViews() {
        errorText = findViewById(R.id.error_text)
        errorText?.typeface = AssetsLoader.getRegularTypeface()
        rootLayout = findViewById(R.id.root)
        errorLayout = findViewById(R.id.error_layout)
        connectionImage = findViewById(R.id.connection_image)
        progressBar = findViewById(R.id.progressBar)
        iconsRoot = findViewById(R.id.icons_root)
        iconsBackground = findViewById(R.id.icons_background)
        voteUpIcon = findViewById(R.id.vote_up_ico)
        voteDownIcon = findViewById(R.id.vote_down_ico)
        favoritesIcon = findViewById(R.id.favorites_ico)
        commentsIcon = findViewById(R.id.comments_ico)
        downloadIcon = findViewById(R.id.download_image_ico)
        shareIcon = findViewById(R.id.share_ico)
        // Built with the application context and added at index 0, so it sits beneath the overlay
        // views in the root layout. It stays hidden until the page finishes loading.
        webView = WebView(applicationContext)
        webView!!.visibility = View.GONE
        webView!!.setBackgroundColor(resources.getColor(R.color.very_dark_grey))
        webView!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootLayout?.addView(webView, 0)
        voteUpCount = findViewById(R.id.vote_up_count)
        voteUpCount?.typeface = AssetsLoader.getLightTypeface()
        voteUpCount?.setTextColor(resources.getColor(R.color.white))
        voteDownCount = findViewById(R.id.vote_down_count)
        voteDownCount?.typeface = AssetsLoader.getLightTypeface()
        voteDownCount?.setTextColor(resources.getColor(R.color.white))
        favoritesCount = findViewById(R.id.favorites)
        favoritesCount?.typeface = AssetsLoader.getLightTypeface()
        favoritesCount?.setTextColor(resources.getColor(R.color.white))
        commentsCount = findViewById(R.id.comments)
        commentsCount?.typeface = AssetsLoader.getLightTypeface()
        commentsCount?.setTextColor(resources.getColor(R.color.white))
        iconsRoot?.visibility = View.GONE
        iconsBackground?.visibility = View.GONE
        // The action bar starts hidden along with the overlay and is shown again when the page
        // finishes loading.
        supportActionBar!!.hide()
        bindExtras()
        // Click handlers read extras with !!, so they are attached only when bindExtras found
        // extras.
        if (extras != null) setupIconClicks()
        // Created after setupIconClicks. The listeners read hideHandler only when tapped, so it
        // already exists by then.
        hideHandler = Handler()
        hideIconsRunnable = Runnable {
            iconsRoot?.visibility = View.GONE
            iconsBackground?.visibility = View.GONE
            supportActionBar!!.hide()
        }
        // First auto-hide, counted from view setup; the reveal when the page finishes loading
        // cancels and reposts it.
        hideHandler!!.postDelayed(hideIconsRunnable!!, hideDelay.toLong())
    }

    /**
     * Stores the image URL for the permission callback. Without a network it only shows a toast.
     * Otherwise it saves directly when storage is already writable, or asks for permission first.
     */
    private fun downloadImage() {
        imageUrl = extras?.getString(KEY_URL)
        when {
            !AppUtils.isNetworkAvailable(this) ->
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
            imageDownloader?.canWriteExternalStorage(this) == true -> storagePermissionCallback(true)
            else -> requestWriteStoragePermission()
        }
    }

    /**
     * Starts the download through DownloadHelper and does nothing if the helper has not been
     * created.
     */
    fun saveImage(imageUrl: String) {
        imageDownloader?.downloadFile(imageUrl)
    }

    /**
     * Removes every view from the window's decor, the WebView included, before the activity
     * finishes.
     */
    override fun finish() {
        (window.decorView as ViewGroup).removeAllViews()
        super.finish()
    }

    /**
     * Releases the download helper before the activity is torn down.
     */
    override fun onDestroy() {
        imageDownloader?.release()
        super.onDestroy()
    }

    /**
     * Intent extra keys shared with the code that starts this activity, plus the content type sent
     * with every API call and passed on to comments.
     */
    companion object {
        private val CONTENT_TYPE = "Images"
        private val KEY_TITLE = "WebViewActivity.KEY_TITLE"
        private val KEY_URL = "WebViewActivity.KEY_URL"
        private val KEY_PAGE_URL = "WebViewActivity.KEY_PAGE_URL"
        private val KEY_VOTE_UP = "WebViewActivity.KEY_VOTE_UP"
        private val KEY_VOTE_DOWN = "WebViewActivity.KEY_VOTE_DOWN"
        private val KEY_VOTE_MASK = "WebViewActivity.KEY_VOTE_MASK"
        private val KEY_IS_VOTED_UP = "WebViewActivity.KEY_IS_VOTED_UP"
        private val KEY_IS_VOTED_DOWN = "WebViewActivity.KEY_IS_VOTED_DOWN"
        private val KEY_IS_FAVED = "WebViewActivity.KEY_IS_FAVED"
        private val KEY_NUMBER_FAV = "WebViewActivity.KEY_NUMBER_FAV"
        private val KEY_NUMBER_COMMENTS = "WebViewActivity.KEY_NUMBER_COMMENTS"
        private val KEY_CONTENT_ID = "WebViewActivity.KEY_CONTENT_ID`"
        private val KEY_CONTENT_TYPE = "WebViewActivity.KEY_CONTENT_TYPE"
    }
}
