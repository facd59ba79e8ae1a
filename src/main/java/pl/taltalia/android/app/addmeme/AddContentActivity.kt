/*
 * Fetches a publish token for the stored user and opens the matching add page in a custom browser
 * tab; when started by a redirect intent, it forwards to the waiting-room listing instead. On the
 * token path, onCreate sends the stored credentials to GetPublishToken, and the success callback
 * builds the URL, while any failure shows a message and closes the screen. The finishOnResume flag
 * closes this screen when the user returns from the tab.
 */
package pl.taltalia.android.app.addmeme

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.network.ApiRepository

import app.browser.CustomTabsLauncher

import pl.taltalia.android.R
import pl.taltalia.android.app.AppActivity

import publish.AddTokenItem
import publish.AddTokenParser

class AddContentActivity: AppCompatActivity() {
    companion object {
        private val contentTypeExtra = "CONTENT_TYPE_EXTRA"
        private val redirectAction = "${AddContentActivity::class.java.simpleName}.redirect_url"
        fun createIntent(context: Context, contentType: String): Intent =
            Intent(context, AddContentActivity::class.java)
                .putExtra(contentTypeExtra, contentType)

        fun createRedirectIntent(context: Context): Intent =
            Intent(context, AddContentActivity::class.java)
                .setAction(redirectAction)
    }
    private var contentType: String? = null
    /**
     * Set just before the tab opens, so the next onResume, on return from the tab, closes this
     * activity.
     */
    private var finishOnResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_meme)
        if (AddContentActivity.redirectAction == intent.action) {
            openWaitingRoom()
            return
        }
        // A missing extra becomes an empty string, which buildAddUrl maps to the meme page.
        contentType = intent.extras?.getString(AddContentActivity.contentTypeExtra) ?: ""
        supportActionBar?.setTitle(R.string.add_meme)
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // Missing preferences default to empty strings and are sent as such.
        val token = settings.getString("token", "")
        val userId = settings.getString("userId", "")

        val parameters = mapOf(
                "id_user" to userId,
                "token" to token
        )
        ApiRepository(this, AddTokenParser())
                .fetch("User", "GetPublishToken", parameters,
                        createTokenListener(userId),
                        createErrorListener())
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && AddContentActivity.redirectAction == intent.action) {
            openWaitingRoom()
        }
    }

    override fun onResume() {
        super.onResume()
        if (finishOnResume) {
            finish()
        }
    }

    /**
     * For example, "JOKES" with token "abc" gives the joke URL plus "?pt=abc"; "IMAGES" and any
     * other type share the meme URL.
     */
    private fun buildAddUrl(token: String): String =
            when (contentType) {
                "JOKES" -> resources.getString(R.string.add_joke_url)
                "GAMES" -> resources.getString(R.string.add_games_url)
                "IMAGES" -> resources.getString(R.string.add_meme_url)
                else -> resources.getString(R.string.add_meme_url)
            } + "?pt=$token"

    private fun createErrorListener(): ApiRepository.ErrorCallback =
            ApiRepository.ErrorCallback { showBrowserNotSupported() }

    /**
     * Only the last returned item's token goes into the URL.
     */
    private fun createTokenListener(userId: String?):
            ApiRepository.ListCallback<ArrayList<AddTokenItem>> =
            ApiRepository.ListCallback { items, _ -> openAddPage(buildAddUrl(items!!.last().token)) }

    private fun showBrowserNotSupported() {
        Toast.makeText(this,
                getString(R.string.browser_not_supported),
                Toast.LENGTH_LONG).show()
        finish()
    }

    private fun openAddPage(url: String) {
        finishOnResume = true
        CustomTabsLauncher(this, url, null, null).launch()
    }

    private fun openWaitingRoom() {
        val intent = Intent(this, AppActivity::class.java)
        intent.putExtra("AppActivity.KEY_CONTENT_TYPE", contentType)
        intent.putExtra("AppActivity.KEY_SORT_TYPE", "WAITING_ROOM")
        // CLEAR_TOP removes the activities above an AppActivity already in the task instead of
        // stacking another one on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }
}
