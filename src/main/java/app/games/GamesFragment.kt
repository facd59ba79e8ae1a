/*
 * Shows a paged list of games fetched through ApiRepository, and lets the user favorite and vote
 * on them. loadGames sends the current offset with the request. gamesCallback appends each page to
 * the games list, and the scroll listener asks for the next page when the end of the list comes
 * into view. errorCallback turns response codes into either a full-screen empty or error state or
 * a footer message. Favorite and vote requests store their target game in a field, lock the screen
 * orientation, and rely on their callbacks to update that game and unlock orientation. initLoaders
 * and bindViews must run before setupAdapter and loadGames, because those read the list, loaders
 * and views they create.
 */
package app.games

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.brick.ContentItem
import app.browser.AppUtils
import app.browser.SortSearchFragment
import app.favorites.ActionResult
import app.favorites.FavoritesParser
import app.loading.LoadingItem
import app.network.ApiRepository
import app.network.ApiRepository.ErrorCallback
import app.network.ApiRepository.ListCallback
import app.network.RequestParams
import app.views.ViewBinder
import images.FeedbackMessage
import images.FeedbackMessageParser
import java.util.Locale
import pl.taltalia.android.App
import pl.taltalia.android.R
import pl.taltalia.android.app.AppActivity

class GamesFragment : SortSearchFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Host activity cast to AppActivity, fetched again in onSaveInstanceState so that the
     * current-fragment check uses the live host.
     */
    private var activity: AppActivity? = null

    private var swipeRefresh: SwipeRefreshLayout? = null

    private var menuItem: MenuItem? = null

    /**
     * Holds Game items plus an optional trailing LoadingItem footer. Code changes it in place and
     * then calls notifyDataSetChanged on the adapter that was built with it.
     */
    private var games: ArrayList<ContentItem?>? = null

    private var adapter: GameAdapter? = null

    private var gamesLoader: ApiRepository? = null

    private var voteLoader: ApiRepository? = null

    private var favoritesLoader: ApiRepository? = null

    /**
     * Game targeted by the last vote request; voteCallback writes the new counts onto whichever
     * game was stored last.
     */
    private var votedGame: Game? = null

    /**
     * Set by onFavoriteToggled just before favAction, which reads it to choose the request, and
     * read again by both favorite callbacks.
     */
    private var selectedGame: Game? = null

    private var listView: ListView? = null

    private var progressBar: ProgressBar? = null

    private var errorLayout: LinearLayout? = null

    private var errorText: TextView? = null

    private var errorBottom: TextView? = null

    private var connectionImage: ImageView? = null

    private var searchQuery: String? = null

    private var sortType: String? = null

    /**
     * Defaults to "0". onViewCreated replaces it with the stored "userId" preference when a
     * "login" key exists, or with the saved-state value.
     */
    private var userId: String? = "0"

    private var listTop = 0

    /**
     * Count of games loaded so far, sent as the paging offset. Zero means the next load starts a
     * fresh list and rebuilds the adapter.
     */
    private var offset = 0

    /**
     * Set by loadGames and cleared in gamesCallback; while it is true, the scroll listener does
     * not request another page.
     */
    private var loading = false

    /**
     * Set after a 500 or 400 response and cleared after a 204. Taps on the error views retry only
     * while it is set.
     */
    private var errorShown = false

    private var deviceModel: String? = null

    /**
     * True only when sortType is "FAVORITES"; it is passed into the games request parameters.
     */
    private var favoritesOnly = false

    /**
     * Replaces games with a new empty list, so it must run before setupAdapter hands the list to
     * an adapter.
     */
    private fun initLoaders() {
        activity = getActivity() as AppActivity?
        games = ArrayList()
        favoritesLoader = ApiRepository(getActivity(), FavoritesParser())
        gamesLoader = ApiRepository(getActivity(), GameJsonParser())
        voteLoader = ApiRepository(getActivity(), FeedbackMessageParser())
    }

    /**
     * Chooses the request from the game's current state: a faved game is removed and any other
     * game is added. Orientation stays locked until one of the favorite callbacks unlocks it.
     */
    private fun favAction() {
        if (selectedGame == null) {
            return
        }
        val params = RequestParams.getParamsForFavourites(
            PreferenceManager.getDefaultSharedPreferences(getActivity()),
            selectedGame?.getId()
        )
        AppUtils.lockCurrentOrientation(getActivity())
        if (selectedGame?.isFaved() == true) {
            favoritesLoader?.fetch(
                "Games", "RemoveFromFavorites", params, favoriteRemoveCallback(),
                favoriteErrorCallback()
            )
        } else {
            favoritesLoader?.fetch(
                "Games", "AddToFavorites", params, favoriteAddCallback(),
                favoriteErrorCallback()
            )
        }
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.games_fragment, container, false)
    }

    /**
     * Saves paging state only while this fragment is the activity's current one. The list is saved
     * only when non-empty, so onViewCreated uses whether "gamesList" is present to decide between
     * restoring and reloading.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activity = getActivity() as AppActivity?
        if (activity?.currentFragment === this) {
            outState.putString("AppActivity.KEY_SORT_TYPE", sortType)
            outState.putString("AppActivity.KEY_SEARCH_QUERY", searchQuery)
            outState.putString("AppActivity.KEY_ID_USER", userId)
            outState.putInt("AppActivity.KEY_OFFSET", offset)
            if (games?.isNotEmpty() == true) {
                outState.putParcelableArrayList("gamesList", games)
            }
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var application = getActivity()
            ?.getApplication()
        if (application is App) {
            application.trackScreen(
                getActivity(), "Lista Gier",
                GamesFragment::class.java.getSimpleName()
            )
        }
        initLoaders()
        bindViews(view)
        val arguments = getArguments()
        if (arguments != null) {
            sortType = arguments.getString("AppActivity.KEY_SORT_TYPE")
            searchQuery = arguments.getString("AppActivity.KEY_SEARCH_QUERY")
            offset = 0
            // Lowercased device model, sent along with every games request.
            deviceModel = Build.MODEL.lowercase(Locale.getDefault())
            if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .contains("login")
            ) {
                // A "login" key without a stored "userId" leaves userId as an empty string.
                userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                    "userId", ""
                )
            }
            // String?.equals returns false for a null sortType, so favoritesOnly stays false.
            if (sortType.equals("FAVORITES")) {
                favoritesOnly = true
            }
            // Saved state exists but holds no list, for example because the list was empty when
            // saved, so a reload is needed here; the block further down loads only when there is
            // no saved state at all.
            if (savedInstanceState != null
                && savedInstanceState.getParcelableArrayList<Game>("gamesList") == null
            ) {
                loadGames()
            }
        }
        setupAdapter()
        setupScrollListener(view)
        // Restores sortType, userId, the list and the offset. searchQuery still comes from the
        // arguments, which are re-read above.
        if (savedInstanceState != null
            && savedInstanceState.getParcelableArrayList<Game>("gamesList") != null
        ) {
            sortType = savedInstanceState.getString("AppActivity.KEY_SORT_TYPE")
            userId = savedInstanceState.getString("AppActivity.KEY_ID_USER")
            games?.addAll(
                savedInstanceState.getParcelableArrayList<ContentItem>("gamesList")
                    ?.toTypedArray()
                    ?: emptyArray<Game?>()
            )
            adapter?.notifyDataSetChanged()
            offset = savedInstanceState.getInt("AppActivity.KEY_OFFSET")
        }
        // On first creation the refresh spinner is turned on through post, which runs it from the
        // view's message queue rather than immediately, and the first page is requested.
        if (savedInstanceState == null) {
            swipeRefresh?.post(Runnable { swipeRefresh?.setRefreshing(true) })
            loadGames()
        } else {
            adapter?.notifyDataSetChanged()
        }
        // A non-empty search query shows a generic games title with a search-results subtitle;
        // otherwise the activity sets titles from the sort type.
        if (searchQuery != null && searchQuery != "") {
            activity?.getSupportActionBar()?.setTitle(R.string.games)
            activity?.getSupportActionBar()?.setSubtitle(R.string.search_results)
        } else {
            activity?.updateTitles("GAMES", sortType)
        }
        // Publishes content type, sort and this fragment to the activity; onSaveInstanceState and
        // favoriteRemoveCallback read these fields back.
        activity?.contentType = "GAMES"
        activity?.sortType = sortType
        activity?.currentFragment = this
    }

    /**
     * loadGames uses offset as the caller leaves it. onRefresh and the error-layout tap reset it
     * to 0 and reload from scratch, while the footer tap keeps it, so the same next page is
     * retried on top of the current list.
     */
    override fun clearResults() {
        super.clearResults()
        loadGames()
    }

    fun setListTop(listTop: Int) {
        this.listTop = listTop
    }

    /**
     * ViewBinder applies each styler as the view is found. ListHeaderAdder adds one header row, so
     * the list view's item counts include that header.
     */
    private fun bindViews(view: View) {
        errorLayout = view.findViewById<LinearLayout>(R.id.error_layout)
        connectionImage = view.findViewById<ImageView>(R.id.connection_image)
        errorText = ViewBinder.findAndApply<TextView>(
            view,
            R.id.error_text,
            ErrorTextStyler
        )
        errorBottom = ViewBinder.findAndApply<TextView>(
            view, R.id.error_bottom,
            ErrorBottomStyler
        )
        listView = ViewBinder.findAndApply<ListView>(
            view, R.id.gridview,
            ListHeaderAdder
        )
        // The lambda runs with the SwipeRefreshLayout as receiver, setting spinner colors and this
        // fragment as refresh listener.
        swipeRefresh = ViewBinder.findAndApply<SwipeRefreshLayout>(
            view,
            R.id.swiperefresh
        ) {
            setColorSchemeResources(R.color.navy_blue, R.color.orange)
            setOnRefreshListener(this@GamesFragment)
        }
    }

    /**
     * The getter builds a new callback on each access. Codes other than 500, 204 and 400 only stop
     * the progress indicators and change no message.
     */
    private val errorCallback: ErrorCallback
        get() = ErrorCallback { error ->
            swipeRefresh?.setRefreshing(false)
            progressBar?.setVisibility(View.GONE)
            // menuItem is set by handleMenuItem; it is shown again once the request ends, and the
            // activity's indeterminate progress is hidden.
            if (menuItem != null) {
                menuItem!!.isVisible = true
                activity?.setSupportProgressBarIndeterminateVisibility(false)
            }
            // Server failure: with nothing loaded, a full-screen connection error appears and
            // offset resets to 0. With items already shown, only the footer message appears, so
            // the loaded list stays visible.
            if (error.code == 500) {
                errorShown = true
                if (games?.isEmpty() == true) {
                    offset = 0
                    errorLayout?.setVisibility(View.VISIBLE)
                    errorText?.setText(R.string.connection_error)
                    connectionImage?.setVisibility(View.VISIBLE)
                } else {
                    errorBottom?.setVisibility(View.VISIBLE)
                    errorBottom?.setText(R.string.connection_error_bottom)
                }
            }
            // No content. For example, a 204 on the second page of a search shows the "no more
            // results" footer, while a 204 on the first page of a search shows the full-screen
            // no-results text.
            if (error.code == 204) {
                errorShown = false
                connectionImage?.setVisibility(View.GONE)
                if (searchQuery != null && searchQuery != "") {
                    if (games?.isNotEmpty() == true) {
                        errorBottom?.setVisibility(View.VISIBLE)
                        errorBottom?.setText(R.string.no_more_search_results)
                    } else {
                        offset = 0
                        errorLayout?.setVisibility(View.VISIBLE)
                        errorText?.setText(R.string.no_search_results)
                    }
                } else {
                    // Favorites and added-by-user views show their own empty messages and leave
                    // offset unchanged; only the default branch resets it.
                    if (sortType.equals("FAVORITES")) {
                        if (games?.isEmpty() == true) {
                            errorLayout?.setVisibility(View.VISIBLE)
                            errorText?.setText(R.string.no_favs)
                        }
                    } else if (sortType.equals("ADDED_BY_USER")) {
                        if (games?.isEmpty() == true) {
                            errorLayout?.setVisibility(View.VISIBLE)
                            errorText?.setText(R.string.no_game_added_by_user)
                        }
                    } else {
                        if (games?.isEmpty() == true) {
                            offset = 0
                            errorLayout?.setVisibility(View.VISIBLE)
                            errorText?.setText(R.string.no_data_found)
                        }
                    }
                }
            }
            if (error.code == 400) {
                errorShown = true
                if (games?.isEmpty() == true) {
                    errorLayout?.setVisibility(View.VISIBLE)
                    connectionImage?.setVisibility(View.VISIBLE)
                    errorText?.setText(R.string.something_went_wrong)
                } else {
                    errorBottom?.setVisibility(View.VISIBLE)
                    errorBottom?.setText(R.string.something_went_wrong)
                }
            }
        }

    /**
     * Unlocks orientation, then marks the selected game faved and copies the favorites count from
     * the first result.
     */
    private fun favoriteAddCallback(): ListCallback<ArrayList<ActionResult>> {
        return ListCallback { data, _ ->
            if (getActivity() != null) {
                getActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            }
            selectedGame?.setFaved(true)
            selectedGame?.setFavoritesCount(data[0].favoritesCount)
            Toast.makeText(getActivity(), R.string.added_to_favs, Toast.LENGTH_SHORT)
                .show()
            adapter?.notifyDataSetChanged()
        }
    }

    private fun favoriteErrorCallback(): ErrorCallback {
        return ErrorCallback { error ->
            if (getActivity() != null) {
                getActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            }
            adapter?.notifyDataSetChanged()
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * In the favorites view, the unfaved game is removed from the list instead of having its count
     * updated, and removing the last one shows the no-favorites message. The check reads the
     * activity's sortType, not this fragment's.
     */
    private fun favoriteRemoveCallback(): ListCallback<ArrayList<ActionResult>> {
        return ListCallback { data, _ ->
            if (getActivity() != null) {
                getActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            }
            selectedGame?.setFaved(false)
            if (activity?.sortType.equals("FAVORITES")) {
                games?.remove(selectedGame)
            } else {
                selectedGame?.setFavoritesCount(data[0].favoritesCount)
            }
            Toast.makeText(getActivity(), R.string.removed_from_favs, Toast.LENGTH_SHORT)
                .show()
            adapter?.notifyDataSetChanged()
            if (games?.isEmpty() == true) {
                errorLayout?.setVisibility(View.VISIBLE)
                errorText?.setText(R.string.no_favs)
            }
        }
    }

    /**
     * Unlocks orientation locked by voteGame and shows the error's message.
     */
    private fun voteErrorCallback(): ErrorCallback {
        return ErrorCallback { error ->
            if (getActivity() != null) {
                getActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            }
            adapter?.notifyDataSetChanged()
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies both vote counts and the user's up and down flags from the first returned message
     * onto votedGame.
     */
    private fun voteCallback(): ListCallback<ArrayList<FeedbackMessage>> {
        return ListCallback { data, _ ->
            if (getActivity() != null) {
                getActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            }
            val message = data[0]
            votedGame?.setVotesUpCount(message.getVotesUp())
            votedGame?.setVotesDownCount(message.getVotesDown())
            votedGame?.setUserVoteUp(message.isVotedUp())
            votedGame?.setUserVoteDown(message.isVotedDown())
            Toast.makeText(getActivity(), message.getMessage(), Toast.LENGTH_SHORT).show()
            adapter?.notifyDataSetChanged()
            if (games?.isEmpty() == true) {
                errorLayout?.setVisibility(View.VISIBLE)
                errorText?.setText(R.string.no_favs)
            }
        }
    }

    /**
     * A page arriving at offset 0 first gets a fresh adapter. Example: a first page of 10 sets
     * offset to 10 and adds a footer; a next page of 4 removes that footer, raises offset to 14
     * and adds no new footer.
     */
    private fun gamesCallback(): ListCallback<ArrayList<Game>> {
        return ListCallback { data, _ ->
            progressBar?.setVisibility(View.GONE)
            if (menuItem != null) {
                menuItem!!.isVisible = true
                activity?.setSupportProgressBarIndeterminateVisibility(false)
            }
            if (offset == 0) {
                setupAdapter()
            }
            offset += data.size
            errorLayout?.setVisibility(View.GONE)
            errorBottom?.setVisibility(View.GONE)
            // Drop the trailing loading item before appending the next page
            if (games != null && games!!.size > 1 && games!!.last() is LoadingItem) {
                games?.removeAt(games!!.size - 1)
            }
            games?.addAll(data)
            // Adds the loading footer only after a full page of 10 games: a shorter page is the
            // last one.
            if (data.size >= 10) {
                games?.add(LoadingItem())
            }
            adapter?.notifyDataSetChanged()
            swipeRefresh?.setRefreshing(false)
            loading = false
        }
    }

    /**
     * With offset 0, any existing items are cleared and the adapter is notified before the
     * request, so the new first page replaces them.
     */
    private fun loadGames() {
        errorLayout?.visibility = View.GONE
        if (offset == 0) {
            if (games?.isNotEmpty() == true) {
                games?.clear()
                adapter?.notifyDataSetChanged()
            }
        }
        loading = true
        gamesLoader?.fetch(
            "Games", "GetGames",
            RequestParams.getParamsForGames(
                PreferenceManager.getDefaultSharedPreferences(getActivity()),
                userId, sortType, searchQuery, offset, deviceModel, favoritesOnly
            ), gamesCallback(), errorCallback
        )
    }

    private fun voteGame(game: Game, voteUp: Boolean) {
        // Remembered so the vote callback updates this game's counts. Vote failures go through
        // voteErrorCallback, which unlocks orientation and shows the message.
        votedGame = game
        val params = RequestParams.getParamsForVoting(
            PreferenceManager.getDefaultSharedPreferences(getActivity()),
            game.getId(), voteUp
        )
        // Orientation stays locked until voteCallback or voteErrorCallback unlocks it.
        AppUtils.lockCurrentOrientation(getActivity())
        voteLoader?.fetch(
            "Games", "VoteUpDown", params, voteCallback(),
            voteErrorCallback()
        )
    }

    /**
     * Builds a new adapter over games on each call, but only while attached to an activity. The
     * open and comment actions do nothing here.
     */
    private fun setupAdapter() {
        val context = getActivity()
        if (context != null) {
            adapter = GameAdapter(
                context, games, object : GameDelegate.GameActionListener {
                    override fun onGameOpened(game: Game) {
                    }

                    override fun onFavoriteToggled(game: Game) {
                        selectedGame = game
                        favAction()
                    }

                    override fun onVote(game: Game, voteUp: Boolean) {
                        voteGame(game, voteUp)
                    }

                    override fun onCommentsOpened(game: Game) {
                    }
                })
            listView?.adapter = adapter
        }
    }

    /**
     * Pull-to-refresh is enabled only when the first row is visible and its top is not scrolled
     * above the list edge.
     */
    private fun setupScrollListener(view: View) {
        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            public override fun onScroll(
                absListView: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                var top = 0
                if (listView != null && listView?.getChildCount() != 0) {
                    top = listView?.getChildAt(0)?.top ?: 0
                }
                swipeRefresh?.setEnabled(firstVisibleItem == 0 && top >= 0)
                // Load the next page once the end of the list is reached
                if (games?.size != 0 && !loading
                    && (firstVisibleItem + visibleItemCount == totalItemCount) && visibleItemCount < totalItemCount
                    && offset >= 10
                ) {
                    // Finds the progress bar and makes it visible before each next-page load.
                    progressBar = ViewBinder.findAndApply<ProgressBar>(
                        view,
                        R.id.progress,
                        ShowProgressStyler
                    )
                    setListTop(visibleItemCount)
                    loadGames()
                }
            }

            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
            }
        })
        // The footer retries only after a 500 or 400, when errorShown is set; tapping a
        // no-more-results footer does nothing.
        errorBottom?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (errorShown) {
                    errorBottom?.visibility = View.GONE
                    clearResults()
                }
            }
        })
        errorLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (errorShown) {
                    errorLayout?.visibility = View.GONE
                    offset = 0
                    clearResults()
                }
            }
        })
    }

    /**
     * A new sort or filter choice clears every error view and reloads from offset 0 with the
     * refresh spinner showing.
     */
    override fun handleMenuItem(item: MenuItem) {
        super.handleMenuItem(item)
        swipeRefresh?.setRefreshing(true)
        errorBottom?.visibility = View.GONE
        errorLayout?.visibility = View.GONE
        connectionImage?.visibility = View.GONE
        menuItem = item
        offset = 0
        loadGames()
    }

    /**
     * Swipe-to-refresh restarts paging from offset 0 and hides the footer message.
     */
    override fun onRefresh() {
        offset = 0
        errorBottom?.visibility = View.GONE
        clearResults()
    }

    /**
     * Delegates to the companion factory, so both paths build the same arguments bundle.
     */
    override fun newInstance(sortType: String, searchQuery: String): GamesFragment {
        return Companion.newInstance(sortType, searchQuery)
    }

    companion object {
        /**
         * Stores sort type and search query under the keys onViewCreated reads back.
         */
        fun newInstance(sortType: String?, searchQuery: String?): GamesFragment {
            val fragment = GamesFragment()
            val args = Bundle()
            args.putString("AppActivity.KEY_SORT_TYPE", sortType)
            args.putString("AppActivity.KEY_SEARCH_QUERY", searchQuery)
            fragment.setArguments(args)
            return fragment
        }
    }
}
