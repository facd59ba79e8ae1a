/*
 * Shows jokes in a paged ListView and handles taps on each row's icons. loadJokes requests one
 * page from Jokes/GetJokes at the current offset and adds it to the shared jokes list, and
 * finishLoading resets the flags and redraws. onScroll calls loadJokes again when the last row
 * shows, while onRefresh resets offset and lastPage first. JokeBrick draws each JokeItem and
 * routes its icon taps to onJokeAction, which ends in vote or toggleFavourite. Their answers
 * change the JokeItem in place and redraw the list.
 */
package jokes

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.brick.Brick
import app.brick.BrickListAdapter
import app.brick.BrickViewHolder
import app.brick.ContentItem
import app.browser.AppUtils
import app.browser.AssetsLoader
import app.browser.SortSearchFragment
import app.favorites.ActionResult
import app.favorites.FavoritesParser
import app.games.ErrorBottomStyler
import app.games.ErrorTextStyler
import app.games.ListHeaderAdder
import app.loading.LoadingBrick
import app.loading.LoadingItem
import app.network.ApiRepository
import app.network.ApiRepository.ErrorCallback
import app.network.ApiRepository.ListCallback
import app.network.RequestParams
import app.views.findAndApply
import images.FeedbackMessage
import images.FeedbackMessageParser
import java.util.Locale
import pl.taltalia.android.R
import pl.taltalia.android.app.AppActivity
import pl.taltalia.android.app.comments.CommentActivity

/**
 * Paged list of jokes from the Jokes controller, on the same layout and bricks as the games list.
 * A page is fetched by offset; the loading row at the end fetches the next one until the server
 * answers 204. Pull to refresh and the menu's refresh start again from the first page. A row
 * is voted on, favourited, shared and opens its comments as a game row does.
 */
class JokesFragment : SortSearchFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Backs the adapter directly, so every change is made in place and followed by
     * notifyDataSetChanged. It holds JokeItems and, while more pages may follow, one LoadingItem
     * at the end.
     */
    private val jokes = ArrayList<ContentItem>()
    private var adapter: BrickListAdapter<ContentItem>? = null
    /**
     * Three repositories, one per response parser: joke pages, vote answers and favourite answers.
     */
    private var jokesLoader: ApiRepository? = null
    private var voteLoader: ApiRepository? = null
    private var favoritesLoader: ApiRepository? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var errorLayout: LinearLayout? = null
    private var errorText: TextView? = null
    private var errorBottom: TextView? = null
    /**
     * Null until handleMenuItem stores it; finishLoading makes it visible again.
     */
    private var menuItem: MenuItem? = null
    private var sortType: String? = null
    private var searchQuery: String? = null
    /**
     * Number of jokes received since the last refresh, sent as the next page's offset. A value of
     * 0 marks the first page in both callbacks.
     */
    private var offset = 0
    /**
     * True while a page request runs, so repeated onScroll calls at the end of the list start just
     * one request.
     */
    private var loading = false

    /**
     * Set when the server has no more jokes or a page failed; the next refresh clears it.
     */
    private var lastPage = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.games_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read with the same keys that the companion's newInstance writes.
        sortType = arguments?.getString("AppActivity.KEY_SORT_TYPE")
        searchQuery = arguments?.getString("AppActivity.KEY_SEARCH_QUERY")
        jokesLoader = ApiRepository(activity, JokeParser())
        voteLoader = ApiRepository(activity, FeedbackMessageParser())
        favoritesLoader = ApiRepository(activity, FavoritesParser())
        errorLayout = view.findViewById(R.id.error_layout)
        errorText = view.findAndApply(R.id.error_text, ErrorTextStyler)
        errorBottom = view.findAndApply(R.id.error_bottom, ErrorBottomStyler)
        swipeRefresh = view.findAndApply(R.id.swiperefresh) {
            setColorSchemeResources(R.color.navy_blue, R.color.orange)
            setOnRefreshListener(this@JokesFragment)
        }
        // Each item is drawn by the brick whose matches accepts it; JokeBrick takes the JokeItems.
        adapter = object : BrickListAdapter<ContentItem>(view.context, jokes) {
            init {
                brickManager.add(JokeBrick()).add(LoadingBrick())
            }
        }
        view.findAndApply<ListView>(R.id.gridview, ListHeaderAdder).apply {
            adapter = this@JokesFragment.adapter
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

                override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                    // Pull-to-refresh only with the list at its very top.
                    swipeRefresh?.isEnabled = first == 0 && (view.getChildAt(0)?.top ?: 0) >= 0
                    // For example, if rows 6 to 10 of 11 are visible, 6 + 5 = 11 and the next page
                    // starts. No page is requested while the list is empty, as after a failed
                    // first page.
                    if (!loading && !lastPage && jokes.isNotEmpty() && first + visible == total) loadJokes()
                }
            })
        }
        // Both error views retry from the first page.
        errorLayout?.setOnClickListener { onRefresh() }
        errorBottom?.setOnClickListener { onRefresh() }
        (activity as? AppActivity)?.run {
            // Without a search the activity sets the titles from the section and sort; with a
            // search the title and subtitle are fixed strings.
            if (searchQuery.isNullOrEmpty()) {
                updateTitles("JOKES", this@JokesFragment.sortType)
            } else {
                supportActionBar?.setTitle(R.string.jokes)
                supportActionBar?.setSubtitle(R.string.search_results)
            }
            contentType = "JOKES"
            sortType = this@JokesFragment.sortType
            currentFragment = this@JokesFragment
        }
        // Queued with post so the spinner is turned on after the view has been set up, not while
        // it is still being created.
        swipeRefresh?.post { swipeRefresh?.isRefreshing = true }
        loadJokes()
    }

    private fun loadJokes() {
        loading = true
        errorLayout?.visibility = View.GONE
        errorBottom?.visibility = View.GONE
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The request carries the stored userId or an empty string, the sort, the search, the
        // offset, the lowercased device model, and whether the favourites list is asked for.
        val params = RequestParams.getParamsForImages(
            prefs, prefs.getString("userId", ""), sortType, searchQuery, offset,
            Build.MODEL.lowercase(Locale.getDefault()), sortType == "FAVORITES"
        )
        jokesLoader?.fetch("Jokes", "GetJokes", params, ListCallback<ArrayList<JokeItem>> { data, _ ->
            // A first page replaces what was shown.
            if (offset == 0) jokes.clear()
            // The old loading row goes before the page is appended, so it stays the last row.
            jokes.removeAll { it is LoadingItem }
            jokes.addAll(data)
            // A page short of 10 is the last one: it gets no loading row.
            if (data.size >= 10) jokes.add(LoadingItem()) else lastPage = true
            // For example, pages of 10 and then 7 jokes give offsets 10 and then 17. The second
            // page also sets lastPage because 7 is under 10.
            offset += data.size
            finishLoading()
        }, ErrorCallback { error ->
            jokes.removeAll { it is LoadingItem }
            // Any failure stops further loading from scrolling until onRefresh clears the flag.
            lastPage = true
            // A failed first page clears the list and says why in its place.
            if (offset == 0) {
                jokes.clear()
                errorLayout?.visibility = View.VISIBLE
                // A 204 means no jokes rather than a failed connection, so the connection image is
                // hidden for it.
                errorLayout?.findViewById<View>(R.id.connection_image)?.visibility =
                    if (error.code == 204) View.GONE else View.VISIBLE
                // Any non-204 error shows the server's message. A 204 is worded by context: a
                // search is checked first, then the favourites list, then the general text.
                when {
                    error.code != 204 -> errorText?.text = error.message
                    !searchQuery.isNullOrEmpty() -> errorText?.setText(R.string.no_search_results)
                    sortType == "FAVORITES" -> errorText?.setText(R.string.no_favs)
                    else -> errorText?.setText(R.string.no_data_found)
                }
            } else if (error.code != 204) {
                // Reached only for a non-204 failure on a later page. A 204 there ends the list
                // quietly, keeping the rows and showing no message.
                errorBottom?.visibility = View.VISIBLE
                errorBottom?.text = error.message
            }
            finishLoading()
        })
    }

    /**
     * Shared end of both callbacks: it clears loading so scrolling can request again, stops the
     * spinner and redraws the list.
     */
    private fun finishLoading() {
        loading = false
        swipeRefresh?.isRefreshing = false
        menuItem?.isVisible = true
        adapter?.notifyDataSetChanged()
    }

    override fun onRefresh() {
        // Resetting offset makes the next success callback clear the list before adding the new
        // page.
        offset = 0
        lastPage = false
        loadJokes()
    }

    override fun handleMenuItem(menuItem: MenuItem) {
        // AppActivity hid the item; it shows again once the page has loaded.
        this.menuItem = menuItem
        swipeRefresh?.isRefreshing = true
        onRefresh()
    }

    /**
     * Builds the new fragment through the companion, so the arguments use the keys onViewCreated
     * reads.
     */
    override fun newInstance(sortType: String, searchQuery: String): JokesFragment =
        Companion.newInstance(sortType, searchQuery)

    /**
     * A row's taps, as on a game row: comments open for anyone, share needs a network, votes and
     * favourites a login first.
     */
    private fun onJokeAction(joke: JokeItem, id: Int) {
        // Nothing happens when the fragment is not attached to an AppCompatActivity.
        val activity = activity as? AppCompatActivity ?: return
        when {
            // Comments go before the login and network checks. The joke id is passed as a string
            // under the Jokes content type.
            id == R.id.comments_ico -> startActivity(
                Intent(activity, CommentActivity::class.java)
                    .putExtra("CommentActivity.KEY_CONTENT_TYPE", "Jokes")
                    .putExtra("CommentActivity.KEY_CONTENT_ID", joke.id.toString())
            )
            // For votes and favourites, a false requireLogin ends the tap here and sends no
            // request.
            id != R.id.share_ico && !AppUtils.requireLogin(activity) -> Unit
            !AppUtils.isNetworkAvailable(activity) ->
                Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show()
            id == R.id.share_ico -> startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, joke.url),
                    getString(R.string.share_via)
                )
            )
            id == R.id.favorites_ico -> toggleFavourite(joke)
            else -> vote(joke, id == R.id.vote_up_ico)
        }
    }

    /**
     * Reached from onJokeAction's last branch. bind wires only five icons, so only the two vote
     * icons get here, and the down icon gives up = false. The joke changes only when the server
     * answers, taking the counts and flags from its first message. On error the row keeps its
     * state.
     */
    private fun vote(joke: JokeItem, up: Boolean) {
        val params = RequestParams.getParamsForVoting(PreferenceManager.getDefaultSharedPreferences(activity), joke.id, up)
        voteLoader?.fetch("Jokes", "VoteUpDown", params, ListCallback<ArrayList<FeedbackMessage>> { data, _ ->
            val message = data[0]
            joke.setVotes(message.votesUp, message.votesDown, message.isVotedUp, message.isVotedDown)
            Toast.makeText(activity, message.message, Toast.LENGTH_SHORT).show()
            adapter?.notifyDataSetChanged()
        }, actionErrorCallback())
    }

    private fun toggleFavourite(joke: JokeItem) {
        // The action is chosen from the current flag: a faved joke is removed, any other is added.
        val add = !joke.isFaved
        val params = RequestParams.getParamsForFavourites(PreferenceManager.getDefaultSharedPreferences(activity), joke.id)
        favoritesLoader?.fetch("Jokes", if (add) "AddToFavorites" else "RemoveFromFavorites", params,
            ListCallback<ArrayList<ActionResult>> { data, _ ->
                joke.setFaved(add, data[0].favoritesCount)
                // In the favourites list an unfaved joke leaves the list, as a game does.
                if (!add && sortType == "FAVORITES") jokes.remove(joke)
                Toast.makeText(activity, if (add) R.string.added_to_favs else R.string.removed_from_favs, Toast.LENGTH_SHORT).show()
                adapter?.notifyDataSetChanged()
                // When the last favourite has been removed, the empty list is replaced by the
                // no-favourites message.
                if (jokes.isEmpty()) {
                    errorLayout?.visibility = View.VISIBLE
                    errorText?.setText(R.string.no_favs)
                }
            }, actionErrorCallback())
    }

    /**
     * Shared by vote and toggleFavourite: a failed action only shows a toast and leaves the joke
     * unchanged.
     */
    private fun actionErrorCallback() = ErrorCallback { error ->
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
    }

    /**
     * A joke row: its text in the app's regular typeface, and under it the counts and icons of a
     * game row (no download).
     */
    private inner class JokeBrick : Brick() {
        /**
         * Keeps only the row view; bind looks up each child through it.
         */
        private inner class Holder(val row: View) : BrickViewHolder

        override fun matches(item: ContentItem) = item is JokeItem

        override fun bind(holder: BrickViewHolder, position: Int, item: ContentItem) {
            val row = (holder as Holder).row
            val joke = item as JokeItem
            row.findAndApply<TextView>(R.id.joke_text) { text = joke.text }
            // As on a game row: no number for 0, votes from 1000 on as 999+, the others in full.
            val shown = { count: Int, capped: Boolean ->
                if (count == 0) "" else if (capped && count >= 1000) "999+" else count.toString()
            }
            // For example, 1500 up votes show as 999+, while 1500 favourites show as 1500 and 0
            // comments as an empty label.
            row.findAndApply<TextView>(R.id.vote_up_count) { text = shown(joke.votesUpCount, true) }
            row.findAndApply<TextView>(R.id.vote_down_count) { text = shown(joke.votesDownCount, true) }
            row.findAndApply<TextView>(R.id.favorites) { text = shown(joke.favoritesCount, false) }
            row.findAndApply<TextView>(R.id.comments) { text = shown(joke.commentsCount, false) }
            row.findAndApply<View>(R.id.vote_up_ico) { isSelected = joke.isUserVoteUp }
            row.findAndApply<View>(R.id.vote_down_ico) { isSelected = joke.isUserVoteDown }
            row.findAndApply<View>(R.id.favorites_ico) { isSelected = joke.isFaved }
            // Listeners are set again on every bind so that a reused row acts on the joke it now
            // shows.
            for (icon in intArrayOf(R.id.vote_up_ico, R.id.vote_down_ico, R.id.favorites_ico, R.id.comments_ico, R.id.share_ico)) {
                row.findAndApply<View>(icon) { setOnClickListener { onJokeAction(joke, icon) } }
            }
        }

        override fun createView(inflater: LayoutInflater, parent: ViewGroup): View =
            inflater.inflate(R.layout.joke_list_row, parent, false)

        override fun createViewHolder(view: View): BrickViewHolder {
            // Runs once per created row, so the typeface and the hidden download icon carry over
            // when bind reuses the row.
            view.findAndApply<TextView>(R.id.joke_text) { typeface = AssetsLoader.getRegularTypeface() }
            view.findAndApply<View>(R.id.download_image_ico) { visibility = View.GONE }
            return Holder(view)
        }
    }

    companion object {
        /**
         * Stores both values under the keys onViewCreated reads; either may be null.
         */
        fun newInstance(sortType: String?, searchQuery: String?): JokesFragment = JokesFragment().apply {
            arguments = Bundle().apply {
                putString("AppActivity.KEY_SORT_TYPE", sortType)
                putString("AppActivity.KEY_SEARCH_QUERY", searchQuery)
            }
        }
    }
}
