/*
 * Shows a long-duration toast for a string resource in the given activity.
 */
package app.browser

import android.app.Activity
import android.widget.Toast

class ToastPresenter {

    fun showToast(resId: Int, activity: Activity?) {
        val toast = Toast.makeText(activity, resId, Toast.LENGTH_LONG)
        toast.show()
    }
}
