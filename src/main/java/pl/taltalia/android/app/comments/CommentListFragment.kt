/*
 * Shows the comments for one image, game or joke, picked by the type and id in the fragment
 * arguments, with an optional header row that shows the item itself. onViewCreated reads the
 * arguments and builds the views, four API repositories and the download helper, then fetches the
 * header item if asked and then the comments. Results come back through callbacks that add to the
 * comments list, notify the adapter, and stop the spinner or show the error panel.
 * Pull-to-refresh, the refresh menu item and a successful add-comment result all go through
 * reloadComments, which clears the list before fetching again. Tapping a picture in a comment goes
 * through a confirmation dialog and a storage permission check to the download helper, with
 * pictureUrl held on the fragment between those steps.
 */
package pl.taltalia.android.app.comments

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.comments.Comment
import app.comments.CommentParser
import app.games.Game
import app.games.GameJsonParser
import images.DownloadHelper
import images.ImageItem
import images.ImageJsonParser
import jokes.JokeItem
import jokes.JokeParser
import com.bumptech.glide.Glide
import app.network.ApiError
import app.network.ApiRepository
import app.network.RequestParams
import pl.taltalia.android.App
import pl.taltalia.android.R
import pl.taltalia.android.app.images.WebViewActivity
import app.browser.AppUtils
import app.browser.AssetsLoader
import app.browser.ImageEncoder
import app.browser.MessageDialog
import app.views.findAndApply

/**
 * Implements OnRefreshListener so the swipe layout, set up in initViews, calls onRefresh on a
 * pull.
 */
class CommentListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private var listView: ListView? = null
    /**
     * Created in onViewCreated before initViews hands it to CommentListAdapter.
     * handleCommentsResult adds to it and reloadComments clears it, and each change is followed by
     * notifyDataSetChanged.
     */
    private var comments: ArrayList<Comment>? = null
    /**
     * The header views are set only when mode is not 1 and addHeader is true, so their uses go
     * through null checks.
     */
    private var imageThumb: ImageView? = null
    private var connectionImage: ImageView? = null
    private var imageTitle: TextView? = null
    /**
     * The error views are set only when mode is not 1, so in mode 1 the error handler finds them
     * null and shows nothing.
     */
    private var errorLayout: LinearLayout? = null
    private var errorText: TextView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var adapter: CommentListAdapter? = null
    /**
     * Set only when the refresh menu item is tapped, which hides it. Both comment callbacks show
     * it again. It is null before the first tap, so pull-to-refresh leaves the menu alone.
     */
    private var refreshItem: MenuItem? = null
    /**
     * "Images", "Games" or "Jokes" picks the endpoint in loadComments and loadContent. Any other
     * value, null included, sends no request.
     */
    private var contentType: String? = null
    /**
     * The header URL or joke text from the last content result, passed to showHeader.
     */
    private var contentName: String? = null
    private var contentId: Long = 0
    /**
     * Read from the arguments. A value of 1 skips the header and error views in initViews.
     */
    private var mode: Int = 0
    private var currentImage: ImageItem? = null
    private var currentGame: Game? = null
    private var currentJoke: JokeItem? = null

    /**
     * One repository per parser: comments, images, games and jokes.
     */
    private var commentClient: ApiRepository? = null
    private var imageClient: ApiRepository? = null
    private var gameClient: ApiRepository? = null
    private var jokeClient: ApiRepository? = null

    /**
     * From the arguments. It controls the header row, the header click listener and the content
     * fetch.
     */
    private var addHeader = false
    /**
     * Set to true when the comments request fails with code 400 or 500.
     */
    private var connectionError = false
    /**
     * The picture chosen for download, kept here between the confirmation dialog and the
     * permission result.
     */
    private var pictureUrl: String? = null
    private var downloader: DownloadHelper? = null
    /**
     * Registered in a property initializer because the Activity Result API needs registration
     * before the fragment is created. The result goes to storagePermissionCallback, which is read
     * only when the result arrives.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        storagePermissionCallback(isGranted)
    }

    /**
     * Shared outcome of the permission request and of the already-granted path. A missing picture
     * URL or a denied permission shows the rationale dialog. Only a granted permission with a
     * picture URL reaches downloadPicture.
     */
    private val storagePermissionCallback: (Boolean) -> Unit = { isGranted: Boolean ->
        if (pictureUrl == null || !isGranted) activity?.let {
            // Allow asks again and deny shows a toast. pictureUrl keeps its value either way.
            AlertDialog.Builder(it)
                    .setMessage(R.string.permissions_rationale)
                    .setPositiveButton(R.string.permissions_rationale_allow) { dialog, which -> onRationaleAllowed(dialog, which) }
                    .setNegativeButton(R.string.permissions_ratinale_denied) { dialog, which -> onRationaleDenied(dialog, which) }
                    .show()
        } else downloadPicture(pictureUrl)
    }

    /**
     * Asks again. A second denial comes back through storagePermissionCallback and shows this
     * dialog again.
     */
    private fun onRationaleAllowed(dialog: DialogInterface, which: Int) {
        requestStoragePermission()
    }

    /**
     * Ends the download flow. pictureUrl stays until the next confirmed download replaces it.
     */
    private fun onRationaleDenied(dialog: DialogInterface, which: Int) {
        Toast.makeText(activity, R.string.permissions_denied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing until handleImageResult has set currentImage. The content type extra is "gif"
     * when isGif is true and "image" otherwise, and the vote, rating, favourite and comment counts
     * are copied as they are.
     */
    private fun startWebView() {
        currentImage?.let { image ->
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("WebViewActivity.KEY_CONTENT_TYPE", if (image.isGif) "gif" else "image")
            intent.putExtra("WebViewActivity.KEY_URL", image.imageUrl)
            intent.putExtra("WebViewActivity.KEY_PAGE_URL", image.pageUrl)
            intent.putExtra("WebViewActivity.KEY_TITLE", image.title)
            intent.putExtra("WebViewActivity.KEY_CONTENT_ID`", image.id)
            intent.putExtra("WebViewActivity.KEY_AVG_RATE", image.avgRating)
            intent.putExtra("WebViewActivity.KEY_VOTE_UP", image.votesUp)
            intent.putExtra("WebViewActivity.KEY_IS_VOTED_UP", image.isVotedUp)
            intent.putExtra("WebViewActivity.KEY_VOTE_DOWN", image.votesDown)
            intent.putExtra("WebViewActivity.KEY_IS_VOTED_DOWN", image.isVotedDown)
            intent.putExtra("WebViewActivity.KEY_VOTE_MASK", image.voteMask)
            intent.putExtra("WebViewActivity.KEYNUMBER_RATES", image.numberRates)
            intent.putExtra("WebViewActivity.KEY_NUMBER_FAV", image.favoritesCount)
            intent.putExtra("WebViewActivity.KEY_IS_FAVED", image.isFaved)
            intent.putExtra("WebViewActivity.KEY_NUMBER_COMMENTS", image.commentCount)
            startActivity(intent)
        }
    }

    /**
     * Returns early once detached, because Glide.with(this) and resources need an attached
     * fragment. Integer.MIN_VALUE for both sizes is Glide's original-size value, so the image is
     * not scaled down to the view. With hasTitle false the title strip is made INVISIBLE, so it
     * keeps its space.
     */
    private fun showHeader(fullImageUrl: String?, title: String?, hasTitle: Boolean) {
        if (activity == null) {
            return
        }
        imageThumb?.let {
            Glide.with(this).load(fullImageUrl).dontAnimate().override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(it)
        }
        if (hasTitle) {
            if (imageTitle != null) {
                imageTitle!!.setBackgroundColor(resources.getColor(R.color.light_grey_little_transparent))
            }
            if (imageTitle != null) {
                imageTitle!!.text = title
            }
            if (imageTitle != null) {
                imageTitle!!.visibility = View.VISIBLE
            }
        } else if (imageTitle != null) {
            imageTitle!!.visibility = View.INVISIBLE
        }
    }

    /**
     * A null picture URL is ignored.
     */
    private fun downloadPicture(pictureUrl: String?) {
        if (pictureUrl != null) {
            downloader?.downloadFile(pictureUrl)
        }
    }

    /**
     * Starts the spinner and hides the error panel before the request, and the comment callbacks
     * undo both. All three types use the same comments repository, with the type name as the first
     * argument and "GetComments" as the action.
     */
    private fun loadComments() {
        if (context == null) {
            return
        }
        if (swipeRefresh != null) {
            swipeRefresh!!.isRefreshing = true
        }
        if (errorLayout != null) {
            errorLayout!!.visibility = View.GONE
        }
        val params = RequestParams.build(PreferenceManager.getDefaultSharedPreferences(activity), contentId)
        when (contentType) {
            "Images" -> commentClient?.fetch("Images", "GetComments", params, commentsSuccessCallback(), commentsErrorCallback())
            "Games" -> commentClient?.fetch("Games", "GetComments", params, commentsSuccessCallback(), commentsErrorCallback())
            "Jokes" -> commentClient?.fetch("Jokes", "GetComments", params, commentsSuccessCallback(), commentsErrorCallback())
        }
    }

    /**
     * Fetches the single item shown in the header, each type through its own repository and
     * parser. It runs only when addHeader is set. A result goes to handleImageResult,
     * handleGameResult or handleJokeResult.
     */
    private fun loadContent(id: Long) {
        val params = RequestParams.build(PreferenceManager.getDefaultSharedPreferences(activity), id)
        when (contentType) {
            "Images" -> imageClient?.fetch("Images", "GetImageById", params, imageSuccessCallback(), imageErrorCallback())
            "Games" -> gameClient?.fetch("Games", "GetGameById", params, gameSuccessCallback(), gameErrorCallback())
            "Jokes" -> jokeClient?.fetch("Jokes", "GetJokeById", params, jokeSuccessCallback(), jokeErrorCallback())
        }
    }

    /**
     * Each call makes a new callback. Inside the lambda, this is the fragment, which is passed on
     * as the fragment argument.
     */
    private fun commentsSuccessCallback(): ApiRepository.ListCallback<ArrayList<Comment>> {
        return ApiRepository.ListCallback<ArrayList<Comment>> {
            result: ArrayList<Comment>?, response: Any? ->
            handleCommentsResult(this, result, response)
        }
    }

    private fun commentsErrorCallback(): ApiRepository.ErrorCallback {
        return ApiRepository.ErrorCallback {
            error: ApiError -> handleCommentsError(this, error)
        }
    }

    // Errors while loading the header content are ignored.
    private fun gameErrorCallback(): ApiRepository.ErrorCallback {
        return ApiRepository.ErrorCallback {
            error: ApiError -> error.message
        }
    }

    private fun gameSuccessCallback(): ApiRepository.ListCallback<ArrayList<Game>> {
        return ApiRepository.ListCallback<ArrayList<Game>> {
            result: ArrayList<Game>, response: Any? ->
            handleGameResult(this, result, response)
        }
    }

    /**
     * Like gameErrorCallback, the message is read and dropped, so the header stays empty.
     */
    private fun imageErrorCallback(): ApiRepository.ErrorCallback {
        return ApiRepository.ErrorCallback {
            error: ApiError -> error.message
        }
    }

    private fun imageSuccessCallback(): ApiRepository.ListCallback<ArrayList<ImageItem>> {
        return ApiRepository.ListCallback<ArrayList<ImageItem>> {
            result: ArrayList<ImageItem>, response: Any? ->
            handleImageResult(this, result, response)
        }
    }

    /**
     * Like gameErrorCallback, a failed joke fetch leaves the header unchanged.
     */
    private fun jokeErrorCallback(): ApiRepository.ErrorCallback {
        return ApiRepository.ErrorCallback {
            error: ApiError -> error.message
        }
    }

    private fun jokeSuccessCallback(): ApiRepository.ListCallback<ArrayList<JokeItem>> {
        return ApiRepository.ListCallback<ArrayList<JokeItem>> {
            result: ArrayList<JokeItem>, response: Any? ->
            handleJokeResult(this, result, response)
        }
    }

    /**
     * Stops the spinner, shows the refresh item again if it was hidden, then adds the results to
     * the list. Adding relies on reloadComments having cleared the list first. For example, with 5
     * comments shown, a reload that returns 5 leaves 5, not 10. A null result leaves the list as
     * it is but still notifies the adapter.
     */
    private fun handleCommentsResult(fragment: CommentListFragment,
                                     result: ArrayList<Comment>?,
                                     response: Any?) {
        fragment.swipeRefresh?.run {
            isRefreshing = false
        }

        fragment.refreshItem?.run {
            isVisible = true
            // Hides the toolbar progress that onOptionsItemSelected turned on.
            val activity = fragment.activity
            if (activity is AppCompatActivity) activity.setSupportProgressBarIndeterminateVisibility(false)
        }

        result?.run {
            fragment.comments?.addAll(this)
        }
        fragment.adapter?.notifyDataSetChanged()
    }

    /**
     * Resets the UI the same way as the success path, then picks the message by code. 204 shows
     * "no comments", and 400 or 500 shows a connection error plus the connection image. Any other
     * code leaves the error panel hidden, as loadComments left it.
     */
    private fun handleCommentsError(fragment: CommentListFragment,
                                    error: ApiError) {
        fragment.swipeRefresh?.run {
            isRefreshing = false
        }

        fragment.refreshItem?.run {
            isVisible = true
            val activity = fragment.activity
            if (activity is AppCompatActivity) activity.setSupportProgressBarIndeterminateVisibility(false)
        }

        if (error.code == 204) {
            fragment.errorLayout?.run {
                visibility = View.VISIBLE
            }
            fragment.errorText?.run {
                setText(R.string.no_comments)
            }
        } else if (error.code == 400 || error.code == 500) {
            fragment.connectionError = true
            fragment.errorLayout?.run {
                visibility = View.VISIBLE
            }
            fragment.errorText?.run {
                setText(R.string.connection_error)
            }
            fragment.connectionImage?.run {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Uses only the first item. contentName becomes gifUrl for a GIF and imageUrl otherwise. A
     * chunked image shows its first chunk in the header instead, for example chunks[0].imageUrl
     * while contentName still holds imageUrl. Setting currentImage is what lets a header tap open
     * startWebView.
     */
    private fun handleImageResult(fragment: CommentListFragment, result: ArrayList<ImageItem>, response: Any?) {
        val imageItem: ImageItem? = result.get(0)

        imageItem?.run {
            fragment.contentName = if (isGif) gifUrl else imageUrl
            if (isChunked) {
                fragment.showHeader(chunks.get(0).imageUrl, title, true)
            } else {
                fragment.showHeader(fragment.contentName, title, true)
            }
        }
        fragment.currentImage = imageItem
    }

    /**
     * The joke text goes to showHeader as the load target with hasTitle false, so the title strip
     * is hidden.
     */
    private fun handleJokeResult(fragment: CommentListFragment, result: ArrayList<JokeItem>, response: Any?) {
        val jokeItem: JokeItem? = result.get(0)

        fragment.currentJoke = jokeItem
        fragment.contentName = fragment.currentJoke?.text
        fragment.showHeader(fragment.contentName, "", false)
    }

    /**
     * The header loads game.url with the game title. currentGame is stored, but a header tap
     * responds only to currentImage.
     */
    private fun handleGameResult(fragment: CommentListFragment, result: ArrayList<Game>, response: Any?) {
        val game: Game? = result.get(0)

        game?.run {
            fragment.contentName = game.url
            fragment.showHeader(fragment.contentName, game.title, true)
        }
        fragment.currentGame = game
    }

    /**
     * Shows the "message" extra returned by the add-comment screen. It is skipped once detached.
     */
    private fun showMessageDialog(message: String?) {
        activity?.run {
            MessageDialog.newInstance(message).show(this.supportFragmentManager, "")
        }
    }

    /**
     * The result reaches storagePermissionCallback through permissionLauncher.
     */
    private fun requestStoragePermission() {
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Must run after initViews, which creates imageThumb and listView that these listeners attach
     * to.
     */
    private fun setupListeners() {
        if (addHeader) {
            imageThumb?.setOnClickListener { onHeaderClicked(imageThumb) }
        }

        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {

            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            // Swipe-to-refresh is enabled only when the first visible item is
            // position 0 and its top edge is not above the list's top. For example, item 0 with
            // top -20 disables it, so a downward drag scrolls the list instead of starting a
            // refresh.
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val list = getCommentListView()
                // Before any row is laid out, the top counts as 0, which leaves refresh enabled.
                val topRowVerticalPosition = if (list == null || list.childCount == 0)
                    0
                else
                    list.getChildAt(0)?.top ?: 0
                swipeRefresh?.let {
                    it.isEnabled = firstVisibleItem == 0 && topRowVerticalPosition >= 0
                }
            }
        })
    }

    /**
     * Only an image header opens a detail screen, so game and joke headers ignore taps.
     */
    private fun onHeaderClicked(view: View?) {
        if (currentImage != null) {
            startWebView()
        }
    }

    /**
     * Builds the list in order: an optional header, the error views, a footer, then the adapter.
     * Header and footer views are added before setAdapter, as ListView requires on older platform
     * versions.
     */
    private fun initViews(view: View) {
        listView = view.findViewById(R.id.listview)
        swipeRefresh = view.findAndApply<SwipeRefreshLayout>(R.id.swiperefresh) {
            setColorSchemeResources(R.color.navy_blue, R.color.orange)
            setOnRefreshListener(this@CommentListFragment)
        }

        if (mode != 1) {
            if (addHeader) {
                val imageThumbView = layoutInflater.inflate(R.layout.image_thumb, listView, false)

                imageThumb = imageThumbView.findViewById(R.id.image_thumb)
                imageTitle = imageThumbView.findAndApply<TextView>(R.id.image_title) {
                    typeface = AssetsLoader.getRegularTypeface()
                }
                listView?.run {
                    // Here the list itself is the header's data object, and false makes the header
                    // row not selectable.
                    addHeaderView(imageThumbView, listView, false)
                }
            }

            errorLayout = view.findViewById(R.id.error_layout)
            errorText = view.findAndApply<TextView>(R.id.error_text) {
                typeface = AssetsLoader.getRegularTypeface()
            }
            connectionImage = view.findViewById(R.id.connection_image)
        }

        listView?.run {
            addFooterView(layoutInflater.inflate(R.layout.footer_comment_list, listView, false))
        }
        // The adapter reports a picture tapped in a comment, which opens the download
        // confirmation.
        adapter = CommentListAdapter(activity, this, comments, contentType, contentId) { pictureUrl ->
            showDownloadDialog(this, pictureUrl)
        }
        listView?.run {
            setAdapter(this@CommentListFragment.adapter)
        }
        // Posted, so the spinner is set after the view's pending layout and not during setup.
        swipeRefresh?.post { showRefreshing(this) }
    }

    /**
     * Confirming the dialog continues to onDownloadConfirmed with the same picture URL.
     */
    private fun showDownloadDialog(fragment: CommentListFragment, pictureUrl: String?) {
        fragment.activity?.run {
            val dialog = DownloadPictureDialogFragment()
            dialog.setDownloadListener { fragment.onDownloadConfirmed(fragment, pictureUrl) }
            dialog.show(supportFragmentManager, "")
        }
    }

    /**
     * The picture URL is stored on the fragment first because storagePermissionCallback reads it
     * from there. Without network only a toast is shown. If permission is already held,
     * storagePermissionCallback runs directly. Otherwise the launcher result delivers to it later.
     */
    private fun onDownloadConfirmed(fragment: CommentListFragment, pictureUrl: String?) {
        fragment.pictureUrl = pictureUrl
        if (!AppUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show()
        } else fragment.activity?.run {
            if (fragment.downloader?.canWriteExternalStorage(this) == true) fragment.storagePermissionCallback(true) else fragment.requestStoragePermission()
        } ?: fragment.requestStoragePermission()
    }

    /**
     * Used through post from initViews, so the first load shows the spinner.
     */
    private fun showRefreshing(fragment: CommentListFragment) {
        fragment.swipeRefresh?.run {
            isRefreshing = true
        }
    }

    /**
     * Called because onViewCreated calls setHasOptionsMenu(true). The titles set here replace
     * those from the menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.comments, menu)
        menu.findItem(R.id.menu_add_comment).setTitle(R.string.add_comment)
        menu.findItem(R.id.menu_refresh).setTitle(R.string.refresh)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_comment_list, container, false)
    }

    // onViewCreated makes a new download helper for each view.
    override fun onDestroyView() {
        // Releases the helper made for this view before the view goes away.
        downloader?.release()
        super.onDestroyView()
    }

    /**
     * Refresh hides its own item and turns on toolbar progress, and the comment callbacks turn
     * both back through refreshItem. Add comment goes through openAddComment, which checks login.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_comment -> {
                openAddComment()
                return true
            }
            R.id.menu_refresh -> {
                refreshItem = item
                item.isVisible = false
                (activity as AppCompatActivity?)?.setSupportProgressBarIndeterminateVisibility(true)
                reloadComments()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Used by pull-to-refresh, the refresh menu and a successful add-comment result. Clearing and
     * notifying first lets the new results replace the old ones.
     */
    fun reloadComments() {
        comments?.run {
            if (isNotEmpty()) {
                clear()
                adapter?.run {
                    notifyDataSetChanged()
                }
            }
        }
        loadComments()
    }

    /**
     * Order matters. The list and repositories must exist, and mode, addHeader, contentType and
     * contentId must be read, before initViews uses them for the views and the adapter and before
     * the two loads run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        comments = ArrayList()
        commentClient = ApiRepository(activity, CommentParser())
        imageClient = ApiRepository(activity, ImageJsonParser())
        jokeClient = ApiRepository(activity, JokeParser())
        gameClient = ApiRepository(activity, GameJsonParser())

        arguments?.run {
            contentType = getString("CommentActivity.KEY_CONTENT_TYPE")
            contentId = getLong("CommentActivity.KEY_CONTENT_ID")
            mode = getInt(KEY_MODE)
            addHeader = getBoolean(KEY_ADD_HEADER)
        }

        val activity = activity
        (activity?.application as? App)?.trackScreen(activity, "Komentarze = $contentType", CommentListFragment::class.java.simpleName)

        setHasOptionsMenu(true)
        initViews(view)
        setupListeners()

        // Must be set before any download dialog can lead to downloadPicture.
        downloader = DownloadHelper(activity, ImageEncoder(activity))

        // The header item is fetched before the comments, and the two requests finish in either
        // order.
        if (addHeader) {
            loadContent(contentId)
        }
        loadComments()
    }

    /**
     * A pull on the swipe layout, which onScroll enables only at the top of the list.
     */
    override fun onRefresh() {
        reloadComments()
    }

    /**
     * Opens the add screen only when requireLogin returns true. Request code 113 is matched in
     * onActivityResult.
     */
    fun openAddComment() {
        if (AppUtils.requireLogin(activity as AppCompatActivity?)) {
            val intent = Intent(activity, AddCommentActivity::class.java)
            intent.putExtra("AddCommentActivity.KEY_ACTION_TYPE", "KEY_ACTION_TYPE.ADD_NEW")
            intent.putExtra("AddCommentActivity.KEY_CONTENT_TYPE", contentType)
            intent.putExtra("AddCommentActivity.KEY_CONTENT_ID", contentId)
            startActivityForResult(intent, 113)
        }
    }

    /**
     * RESULT_OK reloads to show the new comment. Any other result with a "message" extra shows
     * that message in a dialog, and anything else is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 113) {
            if (resultCode == Activity.RESULT_OK) {
                reloadComments()
            } else if (data != null && data.hasExtra("message")) {
                showMessageDialog(data.getStringExtra("message"))
            }
        }
    }

    /**
     * Read by the scroll listener to find the first row's top.
     */
    fun getCommentListView(): ListView? {
        return listView
    }

    companion object {

        /**
         * KEY_MODE stays private, while KEY_ADD_HEADER can be read by other classes.
         */
        private const val KEY_MODE = "mode"

        const val KEY_ADD_HEADER = "add_header"

        /**
         * Puts the four values under the keys onViewCreated reads. A fragment made without this
         * has no arguments, so contentType stays null and no request is sent.
         */
        fun newInstance(mode: Int, type: String?, id: Long, addHeader: Boolean): CommentListFragment {
            val fragment = CommentListFragment()
            val arguments = Bundle()
            arguments.putInt(CommentListFragment.KEY_MODE, mode)
            arguments.putString("CommentActivity.KEY_CONTENT_TYPE", type)
            arguments.putLong("CommentActivity.KEY_CONTENT_ID", id)
            arguments.putBoolean(CommentListFragment.KEY_ADD_HEADER, addHeader)
            fragment.arguments = arguments
            return fragment
        }
    }
}
