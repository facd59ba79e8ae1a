/*
 * Adds the list_header layout, inflated with no parent, as a header row of a ListView.
 */
package app.games

import android.view.View
import android.widget.ListView
import pl.taltalia.android.R

internal object ListHeaderAdder : (ListView) -> Unit {
    override fun invoke(listView: ListView) = apply(listView)

    private fun apply(listView: ListView) {
        listView.addHeaderView(
            View.inflate(
                listView.context, R.layout.list_header,
                null
            )
        )
    }
}
