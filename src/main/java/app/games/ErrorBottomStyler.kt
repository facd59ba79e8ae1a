/*
 * Sets a text view's typeface to the regular typeface supplied by AssetsLoader, for error footer
 * text.
 */
package app.games

import android.widget.TextView
import app.browser.AssetsLoader

internal object ErrorBottomStyler : (TextView) -> Unit {
    override fun invoke(view: TextView) = apply(view)

    private fun apply(view: TextView) {
        view.typeface = AssetsLoader.getRegularTypeface()
    }
}
