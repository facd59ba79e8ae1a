package base

import android.app.Application

/**
 * Base of the app's Application class. App overrides onCreate and calls super first.
 */
open class BaseApplication : Application()
