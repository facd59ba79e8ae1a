/*
 * Hosts a navigation drawer and a single content slot that shows an images, games or jokes
 * fragment, chosen by the contentType and sortType strings. Content changes are committed to the
 * fragment back stack under names of the form "<type>;<sort>" or "search", and onBackPressed
 * parses these names to restore the titles and the drawer selection. Search queries arrive as
 * ACTION_SEARCH intents in onNewIntent, and the current fragment's type is re-created for the
 * query. onPostResume either puts a pending query back into the SearchView or applies content and
 * sort extras from an intent delivered to the running activity. The types, the query and the
 * current fragment are saved in onSaveInstanceState and read back in setUp.
 */
package pl.taltalia.android.app

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.browser.SortSearchFragment
import app.browser.AppUtils.requireLoginWithMessage
import app.drawer.DrawerFragment
import app.games.GamesFragment
import images.ImagesFragment
import jokes.JokesFragment
import pl.taltalia.android.R
import pl.taltalia.android.app.addmeme.AddContentActivity

class AppActivity : AppCompatActivity() {
    /**
     * Looked up in onCreateOptionsMenu, so these stay null until the menu is first built.
     */
    private var refreshItem: MenuItem? = null
    private var addMemeItem: MenuItem? = null

    private var searchManager: SearchManager? = null
    private var searchView: SearchView? = null
    /**
     * Last non-empty submitted search text. A non-search new intent clears it, onSaveInstanceState
     * saves it once a SearchView exists, and onPostResume writes it back into the SearchView.
     */
    private var pendingQuery: String? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    var drawerLayout: DrawerLayout? = null
        private set
    private var drawerFragment: DrawerFragment? = null

    protected fun getDrawerFragment(): DrawerFragment? = drawerFragment
    /**
     * Normalised by showContentFragment to "IMAGES", "GAMES" or "JOKES", and also used as the
     * content fragment's tag and as the type passed to AddContentActivity.
     */
    var contentType: String = "IMAGES"
    /**
     * A null value is shown as the "new" subtitle by updateTitles.
     */
    var sortType: String? = null
    var currentFragment: SortSearchFragment? = null

    /**
     * resumed is set in onResumeFragments and cleared in onSaveInstanceState, and hasNewIntent is
     * set by onNewIntent. Together they let onPostResume apply a new intent's extras once, and
     * only while fragments are resumed.
     */
    private var resumed = false
    private var hasNewIntent = false

    /**
     * Has three cases: a fresh launch with extras shows the requested content, a recreation reads
     * the saved bundle, and a fresh launch without extras adds no content fragment here.
     */
    private fun setUp(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_app)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        drawerLayout = findViewById<DrawerLayout>(R.id.appactivity_layout)

        // A new DrawerFragment replaces the drawer frame on every creation, including recreation.
        val fragment = DrawerFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.drawer_frame, fragment)
            .commit()
        drawerFragment = fragment

        if (savedInstanceState == null && intent.extras != null) {
            contentType = intent.getStringExtra(KEY_CONTENT_TYPE) ?: "IMAGES"
            sortType = intent.getStringExtra(KEY_SORT_TYPE)
            updateTitles(contentType, sortType)
            showContentFragment(contentType)
        } else if (savedInstanceState != null) {
            // Falls back first to the launch intent's extra, then to "IMAGES".
            contentType = savedInstanceState.getString(KEY_CONTENT_TYPE) ?: readContentTypeExtra()
            sortType = savedInstanceState.getString(KEY_SORT_TYPE)
            if (savedInstanceState.getString(KEY_SEARCH_QUERY) != null) {
                pendingQuery = savedInstanceState.getString(KEY_SEARCH_QUERY)
            }
            // Gets back the fragment instance stored by onSaveInstanceState; the result is null if
            // none was stored under the key.
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, KEY_CURRENT_FRAGMENT) as SortSearchFragment?
        }
    }

    /**
     * Always starts at sort "NEW". fragmentType holds the canonical type, so an unknown type such
     * as "VIDEOS" shows an ImagesFragment, sets contentType to "IMAGES" and pushes the entry
     * "IMAGES;NEW".
     */
    private fun showContentFragment(type: String) {
        contentType = type
        sortType = "NEW"
        // Unknown types fall back to images.
        var fragmentType = "IMAGES"
        val fragment: SortSearchFragment = when (type) {
            "IMAGES" -> ImagesFragment.newInstance(sortType, "")
            "GAMES" -> {
                fragmentType = "GAMES"
                GamesFragment.newInstance(sortType, "")
            }
            "JOKES" -> {
                fragmentType = "JOKES"
                JokesFragment.newInstance(sortType, "")
            }
            else -> ImagesFragment.newInstance(sortType, "")
        }
        sortType = "NEW"
        contentType = fragmentType

        currentFragment = fragment
        // The back-stack name is what restoreTabState later splits into type and sort.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment, contentType)
            .addToBackStack("$fragmentType;NEW")
            .commit()
    }

    /**
     * Example: "JOKES;BEST" sets contentType "JOKES" and sortType "BEST" and selects "JOKES" in
     * the drawer. A null name leaves the state unchanged. The split drops trailing empty pieces.
     */
    private fun restoreTabState(backState: String?) {
        if (backState == null) {
            return
        }
        // Back stack entries are named "<content type>;<sort type>".
        val values = backState.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val type = values[0]
        contentType = type
        sortType = values[1]
        drawerFragment?.selectContent(type)
    }

    private fun readContentTypeExtra(): String {
        return intent.getStringExtra(KEY_CONTENT_TYPE) ?: "IMAGES"
    }

    /**
     * If the field had focus, clearing it fires the focus listener with false, which collapses the
     * search item and empties the field.
     */
    private fun handleSearchIntent(intent: Intent) {
        searchView?.clearFocus()
        val query = intent.getStringExtra(SearchManager.QUERY)
        if (query != null) {
            searchContent(query)
        }
    }

    /**
     * Rebuilds the content for the current contentType and sortType without adding a back-stack
     * entry, so the existing entry names still describe the earlier state.
     */
    private fun replaceContentFragment() {
        val fragment: SortSearchFragment = when (contentType) {
            "IMAGES" -> ImagesFragment.newInstance(sortType, "")
            "GAMES" -> GamesFragment.newInstance(sortType, "")
            "JOKES" -> JokesFragment.newInstance(sortType, "")
            else -> ImagesFragment.newInstance(sortType, "")
        }
        currentFragment = fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment, contentType)
            .commit()
    }

    /**
     * Starts AddContentActivity for the current content type only when requireLoginWithMessage
     * returns true.
     */
    private fun openAddContent() {
        val msg = getString(R.string.login_alert_add_content)
        if (requireLoginWithMessage(this, msg)) {
            startActivity(AddContentActivity.createIntent(this, contentType))
        }
    }

    /**
     * Does nothing when no content fragment is current.
     */
    private fun forwardMenuItem(item: MenuItem) {
        currentFragment?.handleMenuItem(item)
    }

    /**
     * Creates a new instance of the current fragment's type for the query, at sort "NEW". It is
     * tagged and stacked as "search", which onBackPressed skips. currentFragment is not
     * reassigned, so it keeps the fragment shown before the search. Does nothing when no fragment
     * is current.
     */
    private fun searchContent(query: String) {
        val fragment = currentFragment
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment.newInstance("NEW", query), "search")
                .addToBackStack("search")
                .commit()
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        resumed = true
    }

    /**
     * Any type other than "IMAGES" or "GAMES" gets the jokes title. A null or unmatched sort gets
     * the "new" subtitle, and "MONTH" depends on the type, so ("GAMES", "MONTH") shows the games
     * title with the games-of-month subtitle.
     */
    fun updateTitles(type: String?, sort: String?) {
        val title = when (type) {
            "IMAGES" -> resources.getString(R.string.images)
            "GAMES" -> resources.getString(R.string.games)
            else -> resources.getString(R.string.jokes)
        }

        val subTitle = if (sort != null) {
            when (sort) {
                "WAITING_ROOM" -> resources.getString(R.string.waiting_room)
                "RANDOM " -> resources.getString(R.string.random)
                "FAVORITES" -> resources.getString(R.string.my_favourites)
                "ADDED_BY_USER" -> resources.getString(R.string.added_by_me)
                "POPULAR" -> resources.getString(R.string.popular)
                "BEST" -> resources.getString(R.string.best)
                "MONTH" -> when (type) {
                    "IMAGES" -> resources.getString(R.string.images_of_month)
                    "GAMES" -> resources.getString(R.string.games_of_month)
                    "JOKES" -> resources.getString(R.string.jokes_of_month)
                    else -> resources.getString(R.string.images_of_month)
                }
                "POPULAR_24" -> resources.getString(R.string.popular_24_h)
                "POPULAR_7" -> resources.getString(R.string.popular_7_d)
                "POPULAR_14" -> resources.getString(R.string.popular_14_d)
                else -> resources.getString(R.string.thenew)
            }
        } else {
            resources.getString(R.string.thenew)
        }
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = title
            actionBar.setSubtitle(subTitle)
        }
    }

    override fun onBackPressed() {
        // Close the drawer if it's open.
        val layout = drawerLayout
        if (layout != null && layout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout?.closeDrawers()
            return
        }

        /*
         * Back navigation skips search entries: after a search the top of the stack is 'search',
         * so the tab state is restored from the nearest earlier entry that is not a search.
         */
        var backState: String? = null
        // With only one entry left, the activity finishes instead of popping that entry.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
            return
        }

        // Scans from the entry just below the top downward. For [IMAGES;NEW, JOKES;NEW, search],
        // i=0 reads index 1, "JOKES;NEW". For [IMAGES;NEW, search, search], index 1 is skipped and
        // index 0 is used. If every entry is a search, backState stays null.
        for (i in 0 until supportFragmentManager.backStackEntryCount - 1) {
            val state = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - i - 2).name
            if (state != "search") {
                backState = state
                break
            }
        }
        // State is restored before super.onBackPressed pops the top entry, so the drawer refresh
        // and sort selection below use the restored values.
        restoreTabState(backState)

        super.onBackPressed()
        drawerFragment?.refreshItems()
        sortType?.let { drawerFragment?.selectSort(it) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * The toggle is built after setUp because setUp assigns drawerLayout. Each time the drawer
     * opens, the drawer fragment refreshes its user details.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUp(savedInstanceState)
        val toggle = object : ActionBarDrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_close) {
            override fun onDrawerOpened(drawerView: View) {
                getDrawerFragment()?.refreshUserDetails()
            }

            override fun onDrawerClosed(view: View) {
            }
        }
        drawerLayout?.addDrawerListener(toggle)
        drawerToggle = toggle
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // Cleared so that onPostResume does not apply the launch intent's extras again, since
        // setUp already handled them.
        hasNewIntent = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        refreshItem = menu.findItem(R.id.menu_refresh)
        addMemeItem = menu.findItem(R.id.menu_add_meme)

        // Without a search item, the method returns before any titles or listeners are set.
        val searchItem = menu.findItem(R.id.menu_search) ?: return super.onCreateOptionsMenu(menu)
        searchItem.setTitle(R.string.search_hint)
        refreshItem?.setTitle(R.string.refresh)
        addMemeItem?.setTitle(R.string.add_meme)
        val searchMenuView = searchItem.actionView
        // Any other action view leaves searchView null, and every searchView call below then does
        // nothing.
        searchView = if (searchMenuView is SearchView) searchMenuView else null
        searchView?.setIconifiedByDefault(true)
        val manager = searchManager
        if (manager != null && searchView != null) {
            // Once searchable info is attached, a submitted query is delivered back to this
            // activity as an ACTION_SEARCH intent.
            val info = manager.getSearchableInfo(componentName)
            searchView?.setSearchableInfo(info)
        }

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                searchView?.setIconified(true)
                return true
            }

            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                drawerLayout?.closeDrawers()
                return true
            }
        })

        // Losing focus collapses the search item and clears its text; see onSearchFocusChanged.
        searchView?.setOnQueryTextFocusChangeListener { field, focus ->
            onSearchFocusChanged(menu, this@AppActivity, field, focus)
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                if (query != "") {
                    pendingQuery = query
                }
                // Returning false lets the SearchView carry out its default submit, which sends
                // the search intent.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                searchView?.let { sv -> sv.visibility = View.VISIBLE }
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new intent visible to the getIntent calls in onPostResume.
        setIntent(intent)
        hasNewIntent = true
        // Only search intents are handled here. Content type and sort extras are applied in
        // onPostResume; such an intent ends the search, so its query is not restored over them.
        if (getIntent().action != null && TextUtils.equals(getIntent().action, Intent.ACTION_SEARCH)) {
            handleSearchIntent(intent)
        } else {
            pendingQuery = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val toggle = drawerToggle
        // The drawer toggle handles the home button first. All other items are consumed, because
        // the method always returns true.
        if (toggle != null && toggle.onOptionsItemSelected(item)) {
            return true
        }
        when (item.itemId) {
            R.id.menu_refresh -> {
                // The refresh item is hidden before the current fragment receives it.
                item.isVisible = false
                forwardMenuItem(item)
            }
            R.id.menu_add_meme -> openAddContent()
        }
        return true
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncing after onPostCreate makes the drawer indicator match the drawer state restored
        // during creation.
        drawerToggle?.syncState()
    }

    /**
     * A non-empty pending query takes precedence over new intent extras. pendingQuery is not
     * cleared here, so it is written back into the SearchView on each resume until something
     * clears it.
     */
    override fun onPostResume() {
        super.onPostResume()
        // Restore a pending search query, if any.
        if (pendingQuery != null && pendingQuery != "" && searchView != null) {
            searchView?.setQuery(pendingQuery, false)
        } else if (hasNewIntent && resumed && getIntent().extras != null) {
            val extras = getIntent().extras
            // The flag is cleared before the extras are checked, so an intent that lacks either
            // key is consumed without any effect.
            hasNewIntent = false
            if (extras != null
                && extras.containsKey(KEY_CONTENT_TYPE)
                && extras.containsKey(KEY_SORT_TYPE)
            ) {
                contentType = readContentTypeExtra()
                sortType = intent.getStringExtra(KEY_SORT_TYPE)
                drawerFragment?.refreshItems()
                updateTitles(contentType, sortType)
                replaceContentFragment()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing resumed means onPostResume applies intent extras only after onResumeFragments
        // has run again.
        resumed = false
        outState.putString(KEY_CONTENT_TYPE, contentType)
        outState.putString(KEY_SORT_TYPE, sortType)
        // The query is saved only after the menu has produced a SearchView.
        if (searchView != null) {
            outState.putString(KEY_SEARCH_QUERY, pendingQuery)
        }
        val fragment = currentFragment
        if (fragment != null) {
            getSupportFragmentManager().putFragment(outState, KEY_CURRENT_FRAGMENT, fragment)
        }
    }

    companion object {
        /**
         * Intent extra and saved state key for the content type.
         */
        const val KEY_CONTENT_TYPE = "AppActivity.KEY_CONTENT_TYPE"

        /**
         * Intent extra and saved state key for the sort type.
         */
        const val KEY_SORT_TYPE = "AppActivity.KEY_SORT_TYPE"

        /**
         * Saved state key for the pending search query.
         */
        const val KEY_SEARCH_QUERY = "AppActivity.KEY_SEARCH_QUERY"

        /**
         * Saved state key for the current content fragment.
         */
        const val KEY_CURRENT_FRAGMENT = "AppActivity.KEY_CURRENT_FRAGMENT"

        /**
         * When the field loses focus, the search item collapses and its text is cleared without a
         * submit, so pendingQuery keeps its value.
         */
        private fun onSearchFocusChanged(menu: Menu, activity: AppActivity, field: View, focus: Boolean) {
            if (!focus) {
                menu.findItem(R.id.menu_search).collapseActionView()
                activity.searchView?.setQuery("", false)
            }
        }
    }
}
