/*
 * Feeds a ListView from a LinkedHashMap of DrawerItems, with positions following the map's
 * insertion order. The key lookups let callers move between a row, its key and its item. Layout
 * and clickability come from the item's type: type 0 uses the section layout, a bold title and is
 * disabled, while other types use the list layout. getView sets the title, the optional subtitle
 * and the activated state on every call, because a recycled view still shows its previous row.
 */
package app.drawer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.browser.AssetsLoader
import app.views.findAndApply
import pl.taltalia.android.R

/**
 * Shows the drawer rows in the map's order. Every call reads the map it was given, so the owner
 * refills that same map and calls notifyDataSetChanged. Headings can't be picked, and a selected
 * row is drawn activated.
 */
class DrawerAdapter(
    private val context: Context?,
    private val items: LinkedHashMap<String, DrawerItem>?
) : BaseAdapter() {

    /**
     * Walks the entries from the start on each call, and throws if the map is null or the position
     * is out of range.
     */
    private fun entryAt(position: Int) = items!!.entries.elementAt(position)

    fun getDrawerItem(position: Int): DrawerItem = entryAt(position).value

    fun getItemKeyAt(position: Int): String = entryAt(position).key

    /**
     * Matches by identity, so an equal but distinct item is not found, and first throws
     * NoSuchElementException when nothing matches.
     */
    fun getItemKey(item: DrawerItem): String = items!!.entries.first { it.value === item }.key

    fun findItem(key: String): DrawerItem = items!!.getValue(key)

    override fun getCount(): Int = items?.size ?: 0

    override fun getItem(position: Int): DrawerItem = getDrawerItem(position)

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * One view type per DrawerItem type, so a recycled convertView always has the layout its row
     * needs.
     */
    override fun getViewTypeCount(): Int = 3

    override fun getItemViewType(position: Int): Int = getDrawerItem(position).type

    override fun areAllItemsEnabled(): Boolean = false

    override fun isEnabled(position: Int): Boolean = getDrawerItem(position).type != 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getDrawerItem(position)
        val heading = item.type == 0
        val view = convertView ?: LayoutInflater.from(context ?: parent.context).inflate(
            if (heading) R.layout.drawer_section_item else R.layout.drawer_list_item, parent, false
        )
        view.findAndApply<TextView>(R.id.drawer_item_title) {
            text = item.title
            typeface = if (heading) AssetsLoader.getBoldTypeface() else AssetsLoader.getRegularTypeface()
        }
        view.findViewById<TextView>(R.id.drawer_item_subtitle)?.apply {
            text = item.subtitle
            typeface = AssetsLoader.getLightTypeface()
            visibility = if (item.subtitle == null) View.GONE else View.VISIBLE
        }
        view.isActivated = item.selected
        return view
    }
}
