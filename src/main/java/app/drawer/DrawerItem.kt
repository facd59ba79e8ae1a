/*
 * Holds one drawer row's kind, title, selection and optional subtitle for DrawerAdapter.
 */
package app.drawer

/**
 * One drawer row. Type 0 is a heading, type 1 picks the content type and type 2 the sort.
 */
class DrawerItem(val type: Int, val title: String, var selected: Boolean) {

    /**
     * Second line under the title, shown once set.
     */
    var subtitle: String? = null
        private set

    /**
     * Takes a non-null String, so once set the subtitle can't go back to null.
     */
    fun setSubtitle(subtitle: String) {
        this.subtitle = subtitle
    }
}
