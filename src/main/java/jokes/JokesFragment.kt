package jokes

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.brick.Brick
import app.brick.BrickListAdapter
import app.brick.BrickViewHolder
import app.brick.ContentItem
import app.browser.AssetsLoader
import app.browser.SortSearchFragment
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
import java.util.Locale
import pl.taltalia.android.R
import pl.taltalia.android.app.AppActivity

/**
 * Paged list of jokes from the Jokes controller, on the same layout and bricks as the games list.
 * A page is fetched by offset; the loading row at the end fetches the next one until the server
 * answers 204. Pull to refresh and the menu's refresh start again from the first page.
 */
class JokesFragment : SortSearchFragment(), SwipeRefreshLayout.OnRefreshListener {

    private val jokes = ArrayList<ContentItem>()
    private var adapter: BrickListAdapter<ContentItem>? = null
    private var jokesLoader: ApiRepository? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var errorLayout: LinearLayout? = null
    private var errorText: TextView? = null
    private var errorBottom: TextView? = null
    private var menuItem: MenuItem? = null
    private var sortType: String? = null
    private var searchQuery: String? = null
    private var offset = 0
    private var loading = false

    /**
     * Set when the server has no more jokes or a page failed; the next refresh clears it.
     */
    private var lastPage = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.games_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sortType = arguments?.getString("AppActivity.KEY_SORT_TYPE")
        searchQuery = arguments?.getString("AppActivity.KEY_SEARCH_QUERY")
        jokesLoader = ApiRepository(activity, JokeParser())
        errorLayout = view.findViewById(R.id.error_layout)
        errorText = view.findAndApply(R.id.error_text, ErrorTextStyler)
        errorBottom = view.findAndApply(R.id.error_bottom, ErrorBottomStyler)
        swipeRefresh = view.findAndApply(R.id.swiperefresh) {
            setColorSchemeResources(R.color.navy_blue, R.color.orange)
            setOnRefreshListener(this@JokesFragment)
        }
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
                    if (!loading && !lastPage && jokes.isNotEmpty() && first + visible == total) loadJokes()
                }
            })
        }
        errorLayout?.setOnClickListener { onRefresh() }
        errorBottom?.setOnClickListener { onRefresh() }
        (activity as? AppActivity)?.run {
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
        swipeRefresh?.post { swipeRefresh?.isRefreshing = true }
        loadJokes()
    }

    private fun loadJokes() {
        loading = true
        errorLayout?.visibility = View.GONE
        errorBottom?.visibility = View.GONE
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val params = RequestParams.getParamsForImages(
            prefs, prefs.getString("userId", ""), sortType, searchQuery, offset,
            Build.MODEL.lowercase(Locale.getDefault()), sortType == "FAVORITES"
        )
        jokesLoader?.fetch("Jokes", "GetJokes", params, ListCallback<ArrayList<JokeItem>> { data, _ ->
            // A first page replaces what was shown.
            if (offset == 0) jokes.clear()
            jokes.removeAll { it is LoadingItem }
            jokes.addAll(data)
            // A page short of 10 is the last one: it gets no loading row.
            if (data.size >= 10) jokes.add(LoadingItem()) else lastPage = true
            offset += data.size
            finishLoading()
        }, ErrorCallback { error ->
            jokes.removeAll { it is LoadingItem }
            lastPage = true
            // A failed first page clears the list and says why in its place.
            if (offset == 0) {
                jokes.clear()
                errorLayout?.visibility = View.VISIBLE
                errorLayout?.findViewById<View>(R.id.connection_image)?.visibility =
                    if (error.code == 204) View.GONE else View.VISIBLE
                when {
                    error.code != 204 -> errorText?.text = error.message
                    !searchQuery.isNullOrEmpty() -> errorText?.setText(R.string.no_search_results)
                    sortType == "FAVORITES" -> errorText?.setText(R.string.no_favs)
                    else -> errorText?.setText(R.string.no_data_found)
                }
            } else if (error.code != 204) {
                errorBottom?.visibility = View.VISIBLE
                errorBottom?.text = error.message
            }
            finishLoading()
        })
    }

    private fun finishLoading() {
        loading = false
        swipeRefresh?.isRefreshing = false
        menuItem?.isVisible = true
        adapter?.notifyDataSetChanged()
    }

    override fun onRefresh() {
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

    override fun newInstance(sortType: String, searchQuery: String): JokesFragment =
        Companion.newInstance(sortType, searchQuery)

    /**
     * A joke row: its text in the platform's list row, in the app's regular typeface.
     */
    private class JokeBrick : Brick() {
        private class Holder(val text: TextView) : BrickViewHolder

        override fun matches(item: ContentItem) = item is JokeItem

        override fun bind(holder: BrickViewHolder, position: Int, item: ContentItem) {
            (holder as Holder).text.text = (item as JokeItem).text
        }

        override fun createView(inflater: LayoutInflater, parent: ViewGroup): View =
            inflater.inflate(android.R.layout.simple_list_item_1, parent, false)

        override fun createViewHolder(view: View): BrickViewHolder =
            Holder(view.findAndApply(android.R.id.text1) { typeface = AssetsLoader.getRegularTypeface() })
    }

    companion object {
        fun newInstance(sortType: String?, searchQuery: String?): JokesFragment = JokesFragment().apply {
            arguments = Bundle().apply {
                putString("AppActivity.KEY_SORT_TYPE", sortType)
                putString("AppActivity.KEY_SEARCH_QUERY", searchQuery)
            }
        }
    }
}
