package app.browser

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession
import pl.taltalia.android.R

/**
 * Обёртка для открытия [androidx.browser.customtabs.CustomTabsIntent]
 */
class CustomTabsLauncher(
    private val context: Context?,
    private val url: String?,
    private val headers: Bundle?,
    private val session: CustomTabsSession?,
) {
    // Cache the results of CustomTabsService lookups.
    private var cachedPackage: String? = null

    companion object {
        private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"
    }

    /**
     * Whether an activity resolving [intent] declares data authorities and paths in its intent filter.
     */
    private fun hasDataHandler(context: Context, intent: Intent): Boolean {
        try {
            val resolveInfoList = context.packageManager.queryIntentActivities(
                intent, PackageManager.GET_RESOLVED_FILTER
            )
            if (resolveInfoList.size == 0) {
                return false
            }
            for (info in resolveInfoList) {
                val filter = info.filter
                // Only activities whose filter names both authorities and paths count. Generic
                // browsers usually declare neither, so they do not stop the default-handler
                // choice.
                if (filter == null || filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) {
                    continue
                }
                if (info.activityInfo == null) {
                    continue
                }
                return true
            }
        } catch (ignored: RuntimeException) {
            return false
        }
        return false
    }

    /**
     * Open CustomTabs Intent.
     */
    fun launch() {
        if (url == null || context == null) {
            return
        }
        val uri = Uri.parse(url) ?: return
        // Once a package is found it is reused on later launches; a null result is looked up again
        // each time.
        cachedPackage = resolveCustomTabsPackage(context, url)
        val toolbarColor = context.resources.getColor(R.color.navy_blue)
        val customTabsIntent = CustomTabsIntent.Builder(session)
            .setShowTitle(true)
            .setToolbarColor(toolbarColor)
            .build()
        // A null package leaves the intent unpinned, so any app that handles the URL may open it.
        customTabsIntent.intent.setPackage(cachedPackage)
        // Null headers still add the extra, with no value.
        customTabsIntent.intent.putExtra("com.android.browser.headers", headers)
        // Together these reuse an activity already on top instead of stacking a new one.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        customTabsIntent.launchUrl(context, uri)
    }

    /**
     * Goes through all apps that handle VIEW intents and have a warmup service. Picks
     * the one chosen by the user if there is one, otherwise makes a best effort to return a
     * valid package name.
     *
     * This is **not** threadsafe.
     *
     * @param context [Context] to use for accessing [PackageManager]
     * @param url URL to get a package to handle it, if present.
     * @return The package name recommended to use for connecting to custom tabs related components.
     */
    private fun resolveCustomTabsPackage(context: Context, url: String?): String? {
        // Only a non-null result short-circuits; a null package repeats the full scan.
        if (cachedPackage != null) {
            return cachedPackage
        }
        val pm = context.packageManager
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        // Get default VIEW intent handler.
        val defaultViewHandlerInfo = pm.resolveActivity(browserIntent, 0)
        var defaultViewHandlerPackageName: String? = null
        if (defaultViewHandlerInfo != null) {
            // When no default is chosen this is usually the system chooser, which the contains
            // check below drops.
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName
        }

        // Get all apps that can handle VIEW intents.
        val resolvedActivityList = pm.queryIntentActivities(browserIntent, 0)
        val packagesSupportingCustomTabs: MutableList<String?> = ArrayList()
        for (info in resolvedActivityList!!) {
            val serviceIntent = Intent()
            serviceIntent.action = ACTION_CUSTOM_TABS_CONNECTION
            serviceIntent.setPackage(info.activityInfo.packageName)
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName)
            }
        }

        // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
        // and service calls.
        if (packagesSupportingCustomTabs.isEmpty()) {
            // No package supports custom tabs; launch then leaves the intent unpinned.
            cachedPackage = null
        } else if (packagesSupportingCustomTabs.size == 1) {
            cachedPackage = packagesSupportingCustomTabs[0]
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
            && !hasDataHandler(context, browserIntent)
            && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)
        ) {
            // The user's default wins only if it supports custom tabs and no specialised app
            // claims the URL.
            cachedPackage = defaultViewHandlerPackageName
        } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
            // Fallback order: stable, beta, dev, then the older package name.
            cachedPackage = "com.android.chrome"
        } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
            cachedPackage = "com.chrome.beta"
        } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
            cachedPackage = "com.chrome.dev"
        } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
            cachedPackage = "com.google.android.apps.chrome"
        }
        // Several candidates with none of the known names leaves the result null.
        return cachedPackage
    }

}
