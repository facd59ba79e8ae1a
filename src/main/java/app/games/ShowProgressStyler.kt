/*
 * Makes a progress bar visible; GamesFragment applies it before loading each next page.
 */
package app.games

import android.view.View
import android.widget.ProgressBar

internal object ShowProgressStyler : (ProgressBar) -> Unit {
    override fun invoke(progressBar: ProgressBar) = apply(progressBar)

    private fun apply(progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
    }
}
