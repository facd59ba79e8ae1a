/*
 * Shows a paged list of images fetched from the server, with swipe-to-refresh, voting,
 * favouriting, reporting and downloading for each item. onViewCreated reads the sort type and
 * search query from the arguments. It then either restores a saved list or calls loadImages, which
 * requests the page that starts at offset. The success callback appends that page and advances
 * offset, while the error callback turns codes 500, 204 and 400 into an empty-screen or bottom
 * message. Scrolling to the end loads further pages, and refresh or menu actions first reset
 * offset to 0 so the list is rebuilt. Vote and favourite requests lock the screen orientation, and
 * their callbacks unlock it.
 */
package images

import android.Manifest
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.browser.AppUtils
import app.browser.AssetsLoader
import app.browser.ImageEncoder
import app.browser.SortSearchFragment
import app.brick.ContentItem
import app.comments.ReportDialogFragment
import app.favorites.ActionResult
import app.favorites.FavoritesParser
import app.network.ApiRepository
import app.network.ApiRepository.ErrorCallback
import app.network.ApiRepository.ListCallback
import app.network.RequestParams
import app.screens.MessageParser
import app.views.findAndApply
import pl.taltalia.android.App
import pl.taltalia.android.R
import pl.taltalia.android.app.AppActivity
import pl.taltalia.android.app.comments.CommentListAdapter
import java.util.Locale

class ImagesFragment : SortSearchFragment(), SwipeRefreshLayout.OnRefreshListener
{
    private var refreshMenuItem: MenuItem? = null
    private var connectionError: Boolean = false
    private var emptyLayout: LinearLayout? = null
    private var footerLayout: LinearLayout? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var errorText: TextView? = null
    private var deviceModel: String? = null
    // Number of images loaded so far, sent as the paging offset. At 0 the next load clears the
    // list, and its success rebuilds the adapter.
    private var offset: Int = 0
    private var activity: AppActivity? = null
    private var listMargin: Int = 0
    private var searchQuery: String? = null
    private var footerProgress: ProgressBar? = null
    // Backing list handed to the adapter in initAdapter; every change to it here is followed by
    // notifyDataSetChanged.
    private var images: ArrayList<ContentItem?>? = null
    private var listView: ListView? = null
    private var imagesRequest: ApiRepository? = null
    private var favouriteRequest: ApiRepository? = null
    private var voteRequest: ApiRepository? = null
    // True from loadImages until either images callback runs, so the scroll listener cannot start
    // a second page meanwhile.
    private var loading: Boolean = false
    private var errorBottom: TextView? = null
    private var sortType: String? = null
    private var adapter: FeedbackAdapter? = null
    // Blocks scroll-triggered paging. It is set only when the favourites view gets 204 with items
    // present, and refresh, menu actions and retry clear it.
    private var lockLoadMore: Boolean = false
    // Item the pending vote targets; the vote callback reads this field when the reply arrives.
    private var votingImage: ImageItem? = null
    private var connectionImage: ImageView? = null
    // Item the pending favourite request targets; its callbacks update whatever this field holds
    // at reply time.
    private var favouriteImage: ImageItem? = null
    // Kept across the permission request so the permission callback knows which image to download.
    private var pendingDownloadImage: ImageItem? = null
    private var imageDownloader: DownloadHelper? = null
    // True only when the sort type is FAVORITES; it is passed with every images request.
    private var showFavourites: Boolean = false
    private val screenName = "IMAGES"

    // Downloads the pending image when permission is granted, otherwise explains why it is needed.
    private val permissionCallback: (isGranted: Boolean) -> Unit =
        block@ { isGranted: Boolean ->
            pendingDownloadImage?.takeIf { isGranted }?.also {
                downloadImage(it)
                return@block
            }
            // With no attached activity no dialog is shown.
            getActivity()?.let {
                AlertDialog.Builder(it)
                    .setMessage(R.string.permissions_rationale)
                    .setPositiveButton(R.string.permissions_rationale_allow) { _, _ ->
                        requestStoragePermission()
                    }
                    .setNegativeButton(R.string.permissions_ratinale_denied) { _, _ ->
                        Toast.makeText(getActivity(), R.string.permissions_denied, Toast.LENGTH_SHORT).show()
                    }
                    .show()
            }
        }

    // Registered in a property initializer so it exists before the fragment is created, as the
    // activity result API requires.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted -> permissionCallback(isGranted) }

    private fun requestStoragePermission() {
        // The result arrives in permissionCallback, so allowing from the rationale dialog loops
        // back through the same check.
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun initListeners(rootView: View) {
        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Top of the first visible child, or 0 when the list has no children yet.
                val topRowVerticalPosition = listView?.run {
                    when (childCount) {
                        0 -> null
                        else -> getChildAt(0)?.top
                    }
                } ?: 0

                // Pull-to-refresh is enabled only when the list sits at its very top, so a swipe
                // down mid-list scrolls instead of refreshing.
                swipeRefresh?.isEnabled = firstVisibleItem == 0 && topRowVerticalPosition >= 0

                // Fires when the last row is visible and the list is longer than the screen. For
                // example, with 12 rows (10 images plus header and footer), 6 visible and the
                // first at 6, 6 + 6 = 12 triggers.
                if (images?.size != 0 && !loading && firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount < totalItemCount) {
                    // Paging needs at least ten images already loaded and more than five rows,
                    // counting header and footer.
                    if (offset >= 10 && totalItemCount > 5 && !lockLoadMore) {
                        (footerLayout?.layoutParams as AbsListView.LayoutParams).apply {
                            // Expands the footer to 56dp so the progress bar has room while the
                            // next page loads.
                            height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, rootView.resources.displayMetrics).toInt()
                        }.also {
                            footerLayout?.layoutParams = it
                        }

                        footerProgress?.visibility = VISIBLE
                        loadImages()
                    }
                }
            }
        })

        // A tap on the bottom banner retries only after a connection error; clearResults reloads
        // at the current offset, which continues paging rather than restarting it.
        errorBottom?.setOnClickListener {
            if (connectionError) {
                errorBottom?.visibility = GONE
                lockLoadMore = false
                clearResults()
            }
        }
    }

    // Builds a fresh adapter over images each time it runs, which happens in onViewCreated and
    // after a first-page success; without an activity it does nothing.
    private fun initAdapter() {
        val context = getActivity() ?: return
        adapter = FeedbackAdapter(context, images, sortType, listMargin, object : ImageListAdapter.ItemListener {
            // Item and comment taps are ignored here.
            override fun onItemClick(image: ImageItem) {}

            override fun onVoteUp(image: ImageItem) {
                voteImage(image, true)
            }

            override fun onVoteDown(image: ImageItem) {
                voteImage(image, false)
            }

            override fun onFavorite(image: ImageItem) {
                favouriteImage = image
                sendFavouriteRequest()
            }

            override fun onComments(image: ImageItem) {}

            override fun onReport(image: ImageItem) {
                // Reporting needs a network connection; otherwise only a toast is shown.
                if (AppUtils.isNetworkAvailable(getContext())) {
                    showReportDialog(image)
                } else {
                    Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onDownload(image: ImageItem) {
                // The image is stored before the checks so the permission callback can download it
                // later.
                pendingDownloadImage = image
                if (!AppUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show()
                } else {
                    val downloader = imageDownloader
                    // A missing helper or missing write access triggers a permission request;
                    // otherwise the download goes straight through the granted path.
                    if (downloader == null || !downloader.canWriteExternalStorage(context)) {
                        requestStoragePermission()
                    } else {
                        permissionCallback(true)
                    }
                }
            }
        })

        listView?.adapter = adapter
    }

    // Must run after the layout is inflated and before initAdapter, because the header and footer
    // are added before the adapter is set.
    private fun bindViews(view: View) {
        emptyLayout = view.findViewById(R.id.error_layout)
        connectionImage = view.findViewById(R.id.connection_image)

        errorText = view.findAndApply(R.id.error_text, fun TextView.() {
            typeface = AssetsLoader.getRegularTypeface()
        })

        errorBottom = view.findAndApply(R.id.error_bottom, fun TextView.() {
            typeface = AssetsLoader.getRegularTypeface()
        })

        listView = view.findAndApply(R.id.content_list, fun ListView.() {
            // Header and footer each count in totalItemCount, which the scroll listener's
            // thresholds include.
            addFooterView(View.inflate(context, R.layout.list_footer, null))
            addHeaderView(View.inflate(context, R.layout.list_header, null))
        })

        footerLayout = view.findViewById(R.id.footer_layout)

        footerProgress = view.findAndApply(R.id.progress_bar_list_footer, fun ProgressBar.() {
            // Hidden until the scroll listener starts loading another page.
            visibility = GONE
        })

        listMargin = view.resources.getDimension(R.dimen.standard_list_margin).toInt()

        swipeRefresh = view.findAndApply(R.id.swiperefresh, fun SwipeRefreshLayout.() {
            setColorSchemeResources(R.color.navy_blue, R.color.orange)
            setOnRefreshListener(this@ImagesFragment)
        })
    }

    // Gives each request type its own repository and parser. images must exist before initAdapter
    // passes it to the adapter.
    private fun initState() {
        activity = getActivity() as AppActivity?
        images = ArrayList()
        imagesRequest = ApiRepository(getActivity(), ImageJsonParser())
        voteRequest = ApiRepository(getActivity(), FeedbackMessageParser())
        favouriteRequest = ApiRepository(getActivity(), FavoritesParser())
        // Lowercased device model sent with each images request.
        deviceModel = Build.MODEL.lowercase(Locale.getDefault())
    }

    // Picks the action from the item's current state: an item already faved is removed with the
    // unfavourite callback, otherwise it is added. The orientation stays locked until a callback
    // unlocks it, and a missing item sends id 0.
    private fun sendFavouriteRequest() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(getActivity())
        val params = RequestParams.getParamsForFavourites(preferences, favouriteImage?.id ?: 0L)
        AppUtils.lockCurrentOrientation(getActivity())
        val isRemovedFromFavs = favouriteImage?.isFaved ?: false

        favouriteRequest?.fetch(
            "Images",
            if (isRemovedFromFavs) "RemoveFromFavorites" else "AddToFavorites",
            params,
            if (isRemovedFromFavs) createUnfavouriteSuccessCallback() else createFavouriteSuccessCallback(),
            createFavouriteErrorCallback())
    }

    // Clears the same loading indicators as the success callback, then shows a message by code;
    // any other code only clears them.
    private fun createImagesErrorCallback() = ErrorCallback { error ->
        swipeRefresh?.isRefreshing = false
        loading = false
        footerProgress?.visibility = GONE

        refreshMenuItem?.run {
            isVisible = true
            activity?.setSupportProgressBarIndeterminateVisibility(false)
        }

        // With an empty list the whole screen shows the connection error and paging restarts at 0.
        // With items present the bottom banner appears, and tapping it retries.
        if (error.getCode() == 500) {
            connectionError = true

            if (images?.isEmpty() == true) {
                offset = 0
                lockLoadMore = false
                emptyLayout?.visibility = VISIBLE
                errorText?.setText(R.string.connection_error)
                connectionImage?.visibility = VISIBLE
            } else {
                errorBottom?.visibility = VISIBLE
                errorBottom?.setText(R.string.connection_error_bottom)
            }
        }

        // No content was returned. The message depends on whether a search is active and on the
        // sort type, and a non-empty list only gets a bottom note during a search.
        if (error.getCode() == 204) {
            connectionError = false
            connectionImage?.visibility = GONE

            if (!TextUtils.isEmpty(searchQuery)) {
                if (images?.isEmpty() == false) {
                    errorBottom?.visibility = VISIBLE
                    errorBottom?.setText(R.string.no_more_search_results)
                } else {
                    offset = 0
                    lockLoadMore = false
                    emptyLayout?.visibility = VISIBLE
                    errorText?.setText(R.string.no_search_results)
                }
            } else if (sortType == "FAVORITES") {
                if (images?.isEmpty() == true) {
                    emptyLayout?.visibility = VISIBLE
                    errorText?.setText(R.string.no_favs)
                } else {
                    // The favourites end was reached with items shown, so further scroll loads are
                    // stopped.
                    lockLoadMore = true
                }
            } else if (sortType == "ADDED_BY_USER") {
                if (images?.isEmpty() == true) {
                    emptyLayout?.visibility = VISIBLE
                    errorText?.setText(R.string.no_image_added_by_user)
                }
            } else {
                if (images?.isEmpty() == true) {
                    offset = 0
                    lockLoadMore = false
                    emptyLayout?.visibility = VISIBLE
                    errorText?.setText(R.string.no_data_found)
                }
            }
        }

        // Marks connectionError so the bottom banner also retries for this code.
        if (error.getCode() == 400) {
            connectionError = true

            if (images?.isEmpty() == true) {
                emptyLayout?.visibility = VISIBLE
                connectionImage?.visibility = VISIBLE
                errorText?.setText(R.string.something_went_wrong)
            } else {
                errorBottom?.visibility = VISIBLE
                errorBottom?.setText(R.string.something_went_wrong)
            }
        }
    }

    // Reads the new count from the first result, so it expects a non-empty list.
    private fun createFavouriteSuccessCallback() = ListCallback<ArrayList<ActionResult>> { data: ArrayList<ActionResult>, _ ->
        unlockOrientation()
        favouriteImage?.isFaved = true
        favouriteImage?.favoritesCount = data[0].favoritesCount

        Toast.makeText(getActivity(), R.string.added_to_favs, Toast.LENGTH_SHORT).show()
        adapter?.notifyDataSetChanged()
    }

    private fun createFavouriteErrorCallback() = ErrorCallback { error ->
        unlockOrientation()
        adapter?.notifyDataSetChanged()
        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show()
    }

    private fun createUnfavouriteSuccessCallback() = ListCallback<ArrayList<ActionResult>> { data: ArrayList<ActionResult>, _ ->
        unlockOrientation()
        favouriteImage?.isFaved = false

        // Uses the activity's sort type. In the favourites view the item leaves the list;
        // elsewhere only its count changes.
        when (activity?.sortType) {
            "FAVORITES" -> images?.remove(favouriteImage)
            else -> favouriteImage?.favoritesCount = data[0].favoritesCount
        }

        Toast.makeText(getActivity(), R.string.removed_from_favs, Toast.LENGTH_SHORT).show()
        adapter?.notifyDataSetChanged()

        // Removing the last favourite leaves the favourites empty message showing.
        if (images?.isEmpty() == true) {
            emptyLayout?.visibility = VISIBLE
            errorText?.setText(R.string.no_favs)
        }
    }

    private fun createVoteErrorCallback() = ErrorCallback { error ->
        unlockOrientation()
        adapter?.notifyDataSetChanged()
        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show()
    }

    // Copies counts and vote flags from the first result onto the voted item, then shows the
    // server's message.
    private fun createVoteSuccessCallback() = ListCallback<ArrayList<FeedbackMessage>> { data: ArrayList<FeedbackMessage>, _ ->
        unlockOrientation()
        val result = data[0]

        votingImage?.run {
            votesUp = result.votesUp
            votesDown = result.votesDown
            isVotedUp = result.isVotedUp
            isVotedDown = result.isVotedDown
        }

        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show()
        adapter?.notifyDataSetChanged()

        if (images?.isEmpty() == true) {
            emptyLayout?.visibility = VISIBLE
            errorText?.setText(R.string.no_favs)
        }
    }

    // At offset 0 a new adapter is built before the page is added. offset grows by the page size:
    // offset 10 plus a page of 10 gives 20.
    private fun createImagesSuccessCallback() = ListCallback<ArrayList<ImageItem>> { data: ArrayList<ImageItem>, _ ->
        swipeRefresh?.isRefreshing = false
        loading = false
        footerProgress?.visibility = GONE
        refreshMenuItem?.run {
            isVisible = true
            activity?.setSupportProgressBarIndeterminateVisibility(false)
        }

        emptyLayout?.visibility = GONE

        errorBottom?.visibility = GONE

        if (offset == 0) {
            initAdapter()
        }

        images?.addAll(data)
        adapter?.notifyDataSetChanged()
        offset += data.size
    }

    // Undoes the orientation lock set before vote and favourite requests.
    private fun unlockOrientation() {
        val activity = getActivity() ?: return
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    // The request is built only when the user submits the dialog. Without a fragment manager
    // nothing is shown.
    private fun showReportDialog(image: ImageItem) {
        val manager: FragmentManager? = getActivity()?.supportFragmentManager

        manager?.let {
            with(ReportDialogFragment()) {
                setReportListener { message: String? ->
                    val preferences = PreferenceManager.getDefaultSharedPreferences(this@ImagesFragment.context)
                    val reportRequest = ApiRepository(this@ImagesFragment.context, MessageParser())
                    val params = ReportParams(preferences, image, message)
                    val activity = this@ImagesFragment.getActivity()
                    reportRequest.fetch("Images", "ReportContent", params, CommentListAdapter.createReportResultCallback(activity), CommentListAdapter.createReportErrorCallback(activity))
                }
                show(manager, "")
            }
        }
    }

    companion object {
        /**
         * Uses the same keys onViewCreated reads; the title is stored as the search query.
         */
        fun newInstance(type: String?, title: String?): ImagesFragment =
            ImagesFragment().apply {
                arguments = Bundle().apply {
                    putString("AppActivity.KEY_SORT_TYPE", type)
                    putString("AppActivity.KEY_SEARCH_QUERY", title)
                }
            }
    }

    // At offset 0 any shown items are cleared first, so the reply replaces the list instead of
    // appending.
    private fun loadImages() {
        emptyLayout?.visibility = GONE

        if (offset == 0 && images?.isNotEmpty() == true) {
            images?.clear()
            adapter?.notifyDataSetChanged()
        }

        val params = RequestParams.getParamsForImages(
            PreferenceManager.getDefaultSharedPreferences(getActivity()),
            PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", ""),
            sortType,
            searchQuery,
            offset,
            deviceModel,
            showFavourites
        )

        // Sends "true" or "false" depending on whether a login entry exists in preferences.
        params.put("logged", PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("login").toString())
        // Set before the request starts; both callbacks clear it.
        loading = true
        imagesRequest?.fetch(
            "Images",
            "GetImages",
            params,
            createImagesSuccessCallback(),
            createImagesErrorCallback()
        )
    }

    private fun downloadImage(image: ImageItem) {
        // Does nothing when no helper exists.
        imageDownloader?.downloadFile(image.imageUrl)
    }

    // Stores the item for the vote callback and locks the orientation until a reply arrives; a
    // missing item sends id 0.
    private fun voteImage(image: ImageItem, voteUp: Boolean) {
        votingImage = image
        val preferences = PreferenceManager.getDefaultSharedPreferences(getActivity())
        val params = RequestParams.getParamsForVoting(preferences, votingImage?.id ?: 0L, voteUp)
        AppUtils.lockCurrentOrientation(getActivity())
        voteRequest?.fetch("Images", "VoteUpDown", params, createVoteSuccessCallback(), createVoteErrorCallback())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activity = getActivity() as AppActivity?

        if (activity?.currentFragment === this) {
            outState.putString("AppActivity.KEY_SORT_TYPE", sortType)
            outState.putString("AppActivity.KEY_SEARCH_QUERY", searchQuery)
            outState.putString("AppActivity.KEY_ID_USER", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", ""))
            outState.putInt("AppActivity.KEY_OFFSET", offset)
            outState.putBoolean("AppActivity.KEY_LOCK_LOAD_MORE", lockLoadMore)
            images?.takeIf { it.isNotEmpty() }?.run {
                outState.putParcelableArrayList("imagesList", images)
            }
        }
    }

    // Order matters: state and views come first, then arguments, which may start a load when saved
    // state has no list. The adapter and listeners follow, then a saved list is restored, and
    // finally the activity's titles and current fragment are set.
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        (getActivity()?.application as? App)?.trackScreen(getActivity(), "Lista Mem\u00f3w", ImagesFragment::class.java.simpleName)

        initState()
        bindViews(view)

        imageDownloader = DownloadHelper(getActivity(), ImageEncoder(getActivity()))

        arguments?.run {
            sortType = getString("AppActivity.KEY_SORT_TYPE")
            searchQuery = getString("AppActivity.KEY_SEARCH_QUERY")
            offset = 0
            lockLoadMore = false

            sortType.takeIf { it == "FAVORITES" }?.run {
                showFavourites = true
            }

            // Saved state without a list loads the first page here; a null bundle loads further
            // below.
            bundle?.takeIf { it.getParcelableArrayList<ImageItem>("imagesList") == null }?.run {
                loadImages()
            }
        }

        initAdapter()
        initListeners(view)

        // Restoring a saved list also brings back offset and the paging lock, so scrolling
        // continues where it left off.
        bundle?.takeIf { it.getParcelableArrayList<ImageItem>("imagesList") != null }?.run {
            sortType = getString("AppActivity.KEY_SORT_TYPE")
            images?.addAll(getParcelableArrayList<ImageItem>("imagesList")?.toTypedArray() ?: arrayOf())
            offset = getInt("AppActivity.KEY_OFFSET")
            lockLoadMore = getBoolean("AppActivity.KEY_LOCK_LOAD_MORE", false)
            adapter?.notifyDataSetChanged()
        }

        if (bundle == null) {
            // Posted so the refresh indicator shows once the layout has been laid out.
            swipeRefresh?.post { swipeRefresh?.isRefreshing = true }
            loadImages()
        } else {
            adapter?.notifyDataSetChanged()
        }

        when {
            // A non-empty search query gets the search titles; otherwise the activity sets titles
            // for the sort type.
            searchQuery?.takeIf { it != "" } != null -> {
                activity?.run {
                    supportActionBar?.setTitle(R.string.images)
                    supportActionBar?.setSubtitle(R.string.search_results)
                }
            }
            else -> activity?.run {
                updateTitles(screenName, this@ImagesFragment.sortType);
            }
        }

        activity?.run {
            contentType = screenName
            sortType = this@ImagesFragment.sortType
            // Registering as current lets onSaveInstanceState save this fragment's list.
            currentFragment = this@ImagesFragment;
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.images_fragment, container, false)
    }

    override fun newInstance(sortType: String, searchQuery: String): ImagesFragment {
        return ImagesFragment.newInstance(sortType, searchQuery)
    }

    // Reloads at the current offset; callers that want a full reload set offset to 0 first.
    override fun clearResults() {
        super.clearResults()
        loadImages()
    }

    // Resets paging and messages for a full reload, and keeps the menu item so the images
    // callbacks can show it again.
    override fun handleMenuItem(menuItem: MenuItem) {
        super.handleMenuItem(menuItem)
        offset = 0
        lockLoadMore = false
        errorBottom?.visibility = GONE
        emptyLayout?.visibility = GONE
        connectionImage?.visibility = GONE
        swipeRefresh?.isRefreshing = true
        refreshMenuItem = menuItem
        loadImages()
    }

    // onViewCreated makes a new download helper for each view.
    override fun onDestroyView() {
        // Frees the helper created for this view.
        imageDownloader?.release()
        super.onDestroyView()
    }

    // A swipe restarts from offset 0, which makes loadImages clear the list.
    override fun onRefresh() {
        offset = 0
        lockLoadMore = false
        errorBottom?.visibility = GONE
        clearResults()
    }
}
