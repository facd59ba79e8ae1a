/*
 * Sets a text view's typeface to the regular typeface from AssetsLoader, for the main error
 * message.
 */
package app.games

import android.widget.TextView
import app.browser.AssetsLoader

internal object ErrorTextStyler : (TextView) -> Unit {
    override fun invoke(view: TextView) = apply(view)

    private fun apply(view: TextView) {
        view.typeface = AssetsLoader.getRegularTypeface()
    }
}
