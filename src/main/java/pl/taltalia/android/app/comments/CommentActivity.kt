/*
 * Hosts the comment list for one content item. It reads the content type, the id as a decimal
 * string and an optional source marker from the launching intent, then places a
 * CommentListFragment built from them into the container.
 */
package pl.taltalia.android.app.comments

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import pl.taltalia.android.R

class CommentActivity: AppCompatActivity() {

    companion object {
        const val KEY_CONTENT_TYPE = "CommentActivity.KEY_CONTENT_TYPE"
        const val KEY_CONTENT_ID = "CommentActivity.KEY_CONTENT_ID"
        const val KEY_SOURCE = "CommentActivity.KEY_SOURCE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        var contentType = intent.extras?.getString(KEY_CONTENT_TYPE)
        var contentIdStr = intent.extras?.getString(KEY_CONTENT_ID)
        // Without either required extra there is nothing to show, so the activity closes before
        // setting up the action bar.
        if (contentType == null || contentIdStr == null) {
            finish()
            return
        }

        var actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setHomeButtonEnabled(true)
        actionbar?.setTitle(R.string.comments)

        // The id travels as a String and is parsed here; toLong throws NumberFormatException for
        // non-numeric text.
        val contentId = contentIdStr.toLong()
        // Only the presence of KEY_SOURCE matters; its value is never read.
        val source = intent.extras?.containsKey(KEY_SOURCE) == true
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.comment_list_container, CommentListFragment.newInstance(0,
                        contentType,
                        contentId,
                        source))
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar Up button just closes this activity rather than navigating to a parent.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
