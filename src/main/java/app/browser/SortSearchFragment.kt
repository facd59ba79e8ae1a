/*
 * Creates a fragment whose arguments bundle holds a sort type and search query under fixed keys;
 * clearing results and menu handling are empty open hooks.
 */
package app.browser

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment

open class SortSearchFragment : Fragment() {

    /**
     * Always returns a base SortSearchFragment from Factory.create, whatever subclass calls it.
     */
    open fun newInstance(sortType: String, searchQuery: String): SortSearchFragment {
        return Factory.create(sortType, searchQuery)
    }

    open fun clearResults() {}

    open fun handleMenuItem(menuItem: MenuItem) {}

    companion object Factory {
        fun create(sortType: String, searchQuery: String): SortSearchFragment {
            val sortSearchFragment = SortSearchFragment()
            val bundle = Bundle()
            bundle.putString("sortType", sortType)
            bundle.putString("searchQuery", searchQuery)
            sortSearchFragment.setArguments(bundle)
            return sortSearchFragment
        }
    }
}
