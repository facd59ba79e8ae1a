/*
 * Binds views by id with the !! operator, so a missing id throws NullPointerException at the bind
 * instead of later.
 */
package app.views

import android.view.View
import androidx.annotation.IdRes

/**
 * Looks a view up by id, runs the block on it and returns it, so a field can be bound and
 * styled in one statement.
 */
object ViewBinder {
    fun <T : View> findAndApply(view: View, @IdRes id: Int, block: T.() -> Unit): T =
        view.findViewById<T>(id)!!.apply(block)
}

/**
 * The same lookup with the view to search in as the receiver.
 */
fun <T : View> View.findAndApply(@IdRes id: Int, block: T.() -> Unit): T =
    ViewBinder.findAndApply(this, id, block)
