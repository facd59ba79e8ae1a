/*
 * Application class that, at startup, initialises SessionManager and AssetsLoader with itself,
 * then gets the Firebase Analytics instance used by trackScreen.
 */
package pl.taltalia.android

import android.app.Activity
import base.BaseApplication
import app.browser.AssetsLoader
import com.google.firebase.analytics.FirebaseAnalytics
import push.SessionManager

class App : BaseApplication() {

    private var analytics: FirebaseAnalytics? = null

    private fun initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this)
    }

    /**
     * Relies on onCreate having set analytics; a null analytics or a null activity throws a
     * NullPointerException through the !! operators.
     */
    fun trackScreen(activity: Activity?, screenName: String?, screenClass: String?) {
        analytics!!.setCurrentScreen(activity!!, screenName, screenClass)
    }

    override fun onCreate() {
        super.onCreate()
        SessionManager.init(this)
        AssetsLoader.init(this)
        initAnalytics()
    }
}
