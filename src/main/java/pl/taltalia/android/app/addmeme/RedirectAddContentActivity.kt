/*
 * Handles a redirect link delivered as intent data. When the link is a recognised success link, it
 * shows a confirmation toast and starts AddContentActivity's redirect intent, which sends the user
 * on to the waiting room.
 */
package pl.taltalia.android.app.addmeme

import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import pl.taltalia.android.R

class RedirectAddContentActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_meme)
        handleRedirectIntent()
    }

    private fun handleRedirectIntent(): Boolean {
        val redirectUrl = intent.data ?: return false
        if (isSuccessUri(redirectUrl)) {
            Toast.makeText(this,
                    getString(R.string.content_added),
                    Toast.LENGTH_LONG).show()
            startActivity(AddContentActivity.createRedirectIntent(this))
            finish()
            return true
        }
        return false
    }

    private fun isSuccessUri(uri: Uri): Boolean {
        val rawUri = uri.toString()
        // Matching is a substring test on the full URI string against four fixed success links, so
        // extra text around them still matches.
        return rawUri.contains("humorapp://memy.humor-es.example/#result=success")
                || rawUri.contains("humorapp://dowcipy.humor-es.example/#result=success")
                || rawUri.contains("humorapp://memy.humor-pl.example/#result=success")
                || rawUri.contains("humorapp://dowcipy.humor-pl.example/#result=success")
    }
}
