package app.drawer

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.ListFragment
import app.account.UserDetailsFragment
import app.browser.AssetsLoader
import app.browser.SortSearchFragment
import app.games.GamesFragment
import images.ImagesFragment
import jokes.JokesFragment
import pl.taltalia.android.R
import pl.taltalia.android.app.AppActivity
import pl.taltalia.android.start.StartActivity
import pl.taltalia.android.start.user.UserSettingsPreferenceActivity
import app.views.ViewBinder


/**
 * Drawer list that switches the host AppActivity between content types and sort orders, and shows
 * either login and register buttons or a child user details fragment, depending on whether a
 * "login" key exists in the default shared preferences.
 */
class DrawerFragment : ListFragment() {

    /**
     * Ordered map keyed by item key; insertion order is the list order. The same instance is
     * handed to the adapter in setupAdapter, so refreshItems refills it in place instead of
     * replacing it.
     */
    private var drawerItems: LinkedHashMap<String, DrawerItem>? = null
    private var adapter: DrawerAdapter? = null
    private var userDetailsFragment: UserDetailsFragment? = null
    private var buttonsContainer: LinearLayout? = null
    private var userDetailsContainer: LinearLayout? = null
    private var loginButton: Button? = null
    private var registerButton: Button? = null
    private var contentSelection: String? = null
    /**
     * Set to the sort key chosen in createContentFragment and used in the back stack entry name.
     */
    private var sortSelection: String? = null
    /**
     * True when the default shared preferences hold a "login" key; refreshItems adds FAVORITES and
     * ADDED_BY_USER only when it is true.
     */
    private var loggedIn: Boolean = false
    private var adsSettingsButton: ImageButton? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.drawer_fragment, container, false)
    }

    /**
     * Login state is read again on every resume, so coming back from StartActivity after logging
     * in or out switches the header and the item list.
     */
    override fun onResume() {
        super.onResume()
        loggedIn = PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("login")
        if (loggedIn)
            showUserDetailsFragment()
        else
            showGuestView()
        // Runs after loggedIn is updated because the set of sort items depends on it.
        refreshItems()
        adapter?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both keys are written only when the items and both selections are non-null; otherwise
        // nothing is added to the bundle.
        if (drawerItems != null && contentSelection != null && sortSelection != null) {
            outState.putString("mContentSelection", contentSelection)
            outState.putString("mSortSelection", sortSelection)
        }
    }

    /**
     * setupAdapter runs first so the list has its items before the header views are bound and
     * given listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
        bindViews(view)
        setClickListeners()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val drawerAdapter = adapter ?: return
        // createContentFragment also writes the new content and sort type into the activity, so
        // the contentType used as tag below is already the new one.
        val fragment = createContentFragment(drawerAdapter.getDrawerItem(position))
                ?: return
        (getActivity() as? AppActivity)?.apply {
            // The back stack entry is named "content;sort", for example "JOKES;NEW" after picking
            // JOKES.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, contentType)
                    .addToBackStack(contentType + ";" + sortSelection)
                    .commit()
            val clickedItem = drawerAdapter.getDrawerItem(position)
            updateItemSelection(clickedItem)
            // The map is rebuilt from the activity's updated contentType and sortType, which
            // decides the final selected flags.
            refreshItems()
            // For GAMES or JOKES the rebuilt map holds a MONTH item, whose subtitle becomes
            // content_of_month with that type's label; IMAGES has no MONTH item.
            if (drawerAdapter.getDrawerItem(position).type == 1 &&
                    drawerAdapter.getItemKeyAt(position) != "IMAGES")
                drawerAdapter.findItem("MONTH").setSubtitle(getString(R.string.content_of_month, getMonthLabel()))
            drawerAdapter.notifyDataSetChanged()
            // The drawer closes only after the list has been refreshed.
            drawerLayout?.closeDrawers()
        }
    }

    private fun setClickListeners() {
        // Login and register differ only in the KEY_CONTENT extra; both tag the source as DRAWER
        // and close the drawer first.
        loginButton?.setOnClickListener{
            (getActivity() as? AppActivity)?.drawerLayout?.closeDrawers()
            val intent = Intent(getActivity(), StartActivity::class.java)
            intent.putExtra("StartActivity.KEY_CONTENT", "LOGIN")
            intent.putExtra("StartActivity.KEY_SOURCE", "DRAWER")
            startActivity(intent)
        }
        registerButton?.setOnClickListener {
            (getActivity() as? AppActivity)?.drawerLayout?.closeDrawers()
            val intent = Intent(getActivity(), StartActivity::class.java)
            intent.putExtra("StartActivity.KEY_CONTENT", "REGISTER")
            intent.putExtra("StartActivity.KEY_SOURCE", "DRAWER")
            startActivity(intent)
        }
        // Opens the preference screen without closing the drawer.
        adsSettingsButton?.setOnClickListener {
            startActivity(Intent(getActivity(), UserSettingsPreferenceActivity::class.java))
        }
    }

    private fun bindViews(view: View) {
        buttonsContainer = view.findViewById(R.id.drawer_buttons_container)
        userDetailsContainer = view.findViewById(R.id.drawer_user_details_container)
        // The block passed to ViewBinder.findAndApply sets the light typeface from AssetsLoader on
        // the button.
        loginButton = ViewBinder.findAndApply(view, R.id.login) {
            typeface = AssetsLoader.getLightTypeface()
        }
        registerButton = ViewBinder.findAndApply(view, R.id.register) {
            typeface = AssetsLoader.getLightTypeface()
        }
        adsSettingsButton = view.findViewById(R.id.ads_settings)
    }

    /**
     * Builds the full item list: section header, three content items, sort header, then sort items
     * filtered by login and current content type. Type 0 marks headers, which are never selected,
     * 1 content, 2 sort. Selection comes from the activity's contentType and sortType. Without an
     * AppActivity it returns and leaves the items unchanged. Example: a logged-in user on IMAGES
     * gets 15 entries; a guest on GAMES gets 9 (headers, three contents, MONTH, BEST, POPULAR,
     * NEW).
     */
    fun refreshItems() {
        val activity = (getActivity() as? AppActivity) ?: return
        val map = object: LinkedHashMap<String, DrawerItem>() {
            init {
                put("SECTION", DrawerItem(0, getString(R.string.section), false))

                put(
                        "IMAGES",
                        DrawerItem(
                                1,
                                getString(R.string.images),
                                activity.contentType == "IMAGES"
                        )
                )
                put(
                        "GAMES",
                        DrawerItem(
                                1,
                                getString(R.string.games),
                                activity.contentType == "GAMES"
                        )
                )
                put(
                        "JOKES",
                        DrawerItem(
                                1,
                                getString(R.string.jokes),
                                activity.contentType == "JOKES"
                        )
                )
                put("SORT", DrawerItem(0, getString(R.string.sort_type), false))

                if (loggedIn)
                    put(
                            "FAVORITES",
                            DrawerItem(
                                    2,
                                    getString(R.string.my_favourites),
                                    activity.sortType == "FAVORITES"
                            )
                    )
                if (loggedIn)
                    put(
                            "ADDED_BY_USER",
                            DrawerItem(
                                    2,
                                    getString(R.string.added_by_me),
                                    activity.sortType == "ADDED_BY_USER"
                            )
                    )
                // Waiting room and random sorts are offered only for IMAGES and JOKES.
                if (activity.contentType == "IMAGES" || activity.contentType == "JOKES")
                    put(
                            "WAITING_ROOM",
                            DrawerItem(
                                    2,
                                    getString(R.string.waiting_room),
                                    activity.sortType == "WAITING_ROOM"
                            )
                    )
                if (activity.contentType == "IMAGES" || activity.contentType == "JOKES")
                    put(
                            "RANDOM ",
                            DrawerItem(
                                    2,
                                    getString(R.string.random),
                                    activity.sortType == "RANDOM ")
                    )
                // IMAGES gets three popularity windows (24 hours, 7 days, 14 days); every other
                // content type gets the monthly item instead.
                if (activity.contentType == "IMAGES") {
                    put(
                            "POPULAR_24",
                            DrawerItem(
                                    2,
                                    getString(R.string.popular_24_h),
                                    activity.sortType == "POPULAR_24"
                            )
                    )
                    put(
                            "POPULAR_7",
                            DrawerItem(
                                    2,
                                    getString(R.string.popular_7_d),
                                    activity.sortType == "POPULAR_7"
                            )
                    )
                    put(
                            "POPULAR_14",
                            DrawerItem(
                                    2,
                                    getString(R.string.popular_14_d),
                                    activity.sortType == "POPULAR_14"
                            )
                    )
                } else {
                    put(
                            "MONTH",
                            DrawerItem(
                                    2,
                                    getString(R.string.content_of_month, getMonthLabel()),
                                    activity.sortType == "MONTH"
                            )
                    )
                }

                put(
                        "BEST",
                        DrawerItem(
                                2,
                                getString(R.string.best),
                                activity.sortType == "BEST"
                        )
                )
                put(
                        "POPULAR",
                        DrawerItem(
                                2,
                                getString(R.string.popular),
                                activity.sortType == "POPULAR"
                        )
                )
                put(
                        "NEW",
                        DrawerItem(
                                2,
                                getString(R.string.thenew),
                                activity.sortType == "NEW"
                        )
                )
            }
        }
        // The first call stores the new map itself; later calls clear the existing map and copy
        // into it, so the adapter's reference stays valid.
        drawerItems.let {
            if (it == null) {
                drawerItems = map
            } else {
                it.clear()
                drawerItems?.putAll(map)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Gives the localized name of the current content type for the monthly item, or "" when there
     * is no AppActivity or the type is not IMAGES, GAMES or JOKES.
     */
    fun getMonthLabel() : String {
        val activity = (getActivity() as? AppActivity) ?: return ""
        return when (activity.contentType) {
            "IMAGES" -> activity.getString(R.string.images)
            "GAMES" -> activity.getString(R.string.games)
            "JOKES" -> activity.getString(R.string.jokes)
            else -> ""
        }
    }

    /**
     * Does nothing until showUserDetailsFragment has stored a fragment.
     */
    fun refreshUserDetails() {
        userDetailsFragment?.loadUnreadCount()
    }

    /**
     * Each call puts a new UserDetailsFragment into the container. commitNow runs the transaction
     * at once, so the tag lookup right after finds the new fragment.
     */
    fun showUserDetailsFragment() {
        buttonsContainer?.visibility = View.GONE
        userDetailsContainer?.visibility = View.VISIBLE
        getChildFragmentManager().beginTransaction()
                .replace(R.id.drawer_user_details_container,
                        UserDetailsFragment(),
                        "userDetails")
                .commitNow()
        userDetailsFragment = getChildFragmentManager().findFragmentByTag("userDetails") as UserDetailsFragment?
    }

    /**
     * Marks only content items (type 1) by key, without changing the activity or opening a
     * fragment.
     */
    fun selectContent(selectedContent: String) {
        updateSelection(selectedContent, 1)
    }

    /**
     * Same as selectContent for sort items (type 2).
     */
    fun selectSort(selectedSort: String) {
        updateSelection(selectedSort, 2)
    }

    /**
     * Can only set loggedIn to true; onResume later sets it either way. The adapter gets the
     * drawerItems reference, which is still null if refreshItems found no AppActivity.
     */
    private fun setupAdapter() {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("login"))
            loggedIn = true
        refreshItems()
        adapter =  DrawerAdapter(getActivity(), drawerItems)
        listAdapter = adapter
    }

    /**
     * Acts only when a user details fragment is held: it removes it and shows the login buttons
     * again; otherwise the views keep their current visibility.
     */
    private fun showGuestView() {
        userDetailsFragment?.let {
            getChildFragmentManager().beginTransaction().remove(it).commit()
            buttonsContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Within the clicked item's type, only the item with the same title stays selected. A content
     * click also leaves only NEW selected among sort items. Example: clicking GAMES selects GAMES
     * and NEW and clears IMAGES, JOKES and the other sorts.
     */
    private fun updateItemSelection(selectedItem: DrawerItem) {
        drawerItems?.entries?.forEach {
            if (selectedItem.type == it.value?.type)
                it.value?.selected = it.value?.title == selectedItem.title
            // Picking a content type resets the sort selection to "NEW"
            if (selectedItem.type == 1 &&
                    it.value?.type == 2)
                it.value?.apply {
                    selected = it.key == "NEW"
                }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * A content item gives a new fragment of that type sorted by NEW; a sort item asks the current
     * fragment for a new instance with the chosen sort, keeping the content type. Example: on
     * JOKES picking BEST gives content JOKES, sort BEST. The activity's contentType, sortType and
     * currentFragment are updated even when the result is null. It returns null with no
     * AppActivity, no adapter, an unknown content key or no current fragment.
     */
    private fun createContentFragment(selectedItem: DrawerItem): SortSearchFragment? {
        (getActivity() as? AppActivity)?.apply {
            val drawerAdapter = adapter ?: return null
            val contentTag: String
            val sortTag: String
            val fragment = if (selectedItem.type == 1){
                contentTag = drawerAdapter.getItemKey(selectedItem)
                sortTag = "NEW"
                when (contentTag) {
                    "IMAGES" -> ImagesFragment.newInstance(sortTag, "")
                    "GAMES" -> GamesFragment.newInstance(sortTag, "")
                    "JOKES" -> JokesFragment.newInstance(sortTag, "")
                    else -> null
                }
            } else {
                contentTag = this.contentType
                sortTag = drawerAdapter.getItemKey(selectedItem)
                this.currentFragment?.newInstance(sortTag,"")
            }
            this.contentType = contentTag
            this.sortType = sortTag
            this.currentFragment = fragment
            sortSelection = sortTag
            return fragment
        }
        return null
    }

    /**
     * Selects the item whose key matches among items of the given type and clears the rest of that
     * type; other types are left alone.
     */
    private fun updateSelection(key: String, itemType: Int) {
        drawerItems?.entries?.forEach {
            if (itemType == it.value?.type)
                it.value?.selected = it.key == key
        }
        adapter?.notifyDataSetChanged()
    }
}
