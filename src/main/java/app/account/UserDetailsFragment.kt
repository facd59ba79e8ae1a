/*
 * Shows the signed-in user's greeting, avatar and unread-notification count, and offers logout,
 * notifications and settings buttons. onViewCreated creates two ApiRepository clients, one parsing
 * messages and one parsing counts, then binds the views and fills them from default shared
 * preferences before fetching a fresh count. The count callback updates the badge and writes the
 * count back under "notifications". Separately, onStart launches a coroutine that resolves an
 * external id, either from preferences or from a "User"/"GetInitialData" request, and passes it to
 * SessionManager once notifications are permitted.
 */
package app.account

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.browser.AppUtils
import app.browser.AssetsLoader
import app.network.ApiError
import app.network.ApiRepository
import app.network.RequestParams
import app.notification.CountParser
import app.screens.LogoutDialogFragment
import app.screens.Message
import app.screens.MessageParser
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import pl.taltalia.android.R
import pl.taltalia.android.app.notifications.NotificationActivity
import pl.taltalia.android.start.user.UserSettingsPreferenceActivity
import push.SessionManager
import app.views.findAndApply

class UserDetailsFragment : Fragment() {

    private lateinit var avatarView: ImageView
    private lateinit var loggedAsLabel: TextView
    private lateinit var notificationCountView: TextView
    private lateinit var logoutButton: ImageButton
    private lateinit var notificationsButton: ImageButton
    private lateinit var settingsButton: ImageButton

    /**
     * Filled only by logoutListener, which appends every message returned by a successful logout
     * request.
     */
    private lateinit var logoutMessages: ArrayList<Message>
    private lateinit var logoutClient: ApiRepository
    private lateinit var countClient: ApiRepository

    /**
     * These copies of preference values are reloaded by loadPreferences whenever the view is
     * created; token and userId go into every request this fragment sends.
     */
    private var token: String? = null
    private var userId: String? = null
    private var gender: String? = null
    private var login: String? = null
    private var avatarUrl: String? = null
    private var loggedAsText = ""
    private var hasAvatar = false
    /**
     * Although it starts null, loadPreferences sets this to the stored count (default 0) before
     * the badge first shows it.
     */
    private var unreadCount: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.user_details_fragment, container, false)

    /**
     * The sync runs on every start, so returning to the screen repeats it, but a stored external
     * id spares the network request.
     */
    override fun onStart() {
        super.onStart()
        startNotificationSync()
    }

    /**
     * The order matters: the clients must exist before loadUnreadCount uses countClient, and
     * bindViews must assign the lateinit views before showUserInfo writes to them, or reading them
     * throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logoutMessages = ArrayList()
        logoutClient = ApiRepository(activity, MessageParser())
        countClient = ApiRepository(activity, CountParser())
        bindViews(view)
        showUserInfo()
        setupClickListeners()
        loadUnreadCount()
    }

    /**
     * Each `!!` makes a missing view id fail here at once, and the two labels get their
     * AssetsLoader typefaces as they are found.
     */
    private fun bindViews(view: View) {
        avatarView = view.findViewById(R.id.avatar_view)!!
        logoutButton = view.findViewById(R.id.logout)!!
        notificationsButton = view.findViewById(R.id.notifications)!!
        settingsButton = view.findViewById(R.id.settings)!!
        loggedAsLabel = view.findAndApply<TextView>(R.id.logged_as_label) { typeface = AssetsLoader.getLightTypeface() }
        notificationCountView = view.findAndApply<TextView>(R.id.notification_count) { typeface = AssetsLoader.getRegularTypeface() }
    }

    /**
     * Preferences are read first, so the badge shows the last stored count until loadUnreadCount
     * replaces it.
     */
    private fun showUserInfo() {
        loadPreferences()
        notificationCountView.text = unreadCount.toString()
        notificationCountView.setTextColor(resources.getColor(R.color.white))

        val spannableText = SpannableString(loggedAsText)
        // With dip set to true, characters 0 to 15 of the label are drawn at 14 dp, while the rest
        // keeps the view's own text size.
        spannableText.setSpan(
            AbsoluteSizeSpan(14, true),
            0,
            16,
            0
        )

        loggedAsLabel.text = spannableText
        // FIT_CENTER together with adjustViewBounds keeps the avatar's aspect ratio inside the
        // view.
        avatarView.setImageDrawable(null)
        avatarView.adjustViewBounds = true
        avatarView.scaleType = ImageView.ScaleType.FIT_CENTER
        loadAvatar()
    }

    private fun loadPreferences() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Login falls back to the R.string.user text, and the other strings fall back to empty.
        login = preferences.getString("login", resources.getString(R.string.user))
        token = preferences.getString("token", "")
        gender = preferences.getString("gender", "")
        userId = preferences.getString("userId", "")
        hasAvatar = preferences.getBoolean("avatar", false)
        unreadCount = preferences.getInt("notifications", 0)
        var genderLabel = resources.getString(R.string.logged_him)
        // avatarUrl is read only when the "avatar" flag is true; otherwise it keeps its previous
        // value, which is null on the first load.
        if (hasAvatar) {
            avatarUrl = preferences.getString("avatarUrl", "")
        }
        // Only the exact value "F" selects logged_her; any other value, including empty, keeps
        // logged_him. The chosen label and the login are then formatted into logged_label.
        if (gender == "F") {
            genderLabel = resources.getString(R.string.logged_her)
        }
        loggedAsText = resources.getString(R.string.logged_label, genderLabel, login)
    }

    private fun loadAvatar() {
        // Converts 10 dp to pixels for the corner radius, so a density of 2.0 gives 20 px. Without
        // an activity the radius is 0.
        val pixelSize = activity?.let {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                it.resources.displayMetrics
            ).toInt()
        } ?: 0
        // Glide.with(this) ties the load to the fragment's lifecycle, and the placeholder stands
        // in until an image arrives.
        Glide.with(this)
            .load(avatarUrl)
            .transform(RoundedCorners(pixelSize))
            .placeholder(R.drawable.default_avatar_parent)
            .into(avatarView)
    }

    private fun setupClickListeners() {
        logoutButton.setOnClickListener { onLogoutClick(it) }
        notificationsButton.setOnClickListener { onNotificationsClick(it) }
        settingsButton.setOnClickListener { onSettingsClick(it) }
    }

    private fun onLogoutClick(view: View) {
        showLogoutDialog()
    }

    private fun onNotificationsClick(view: View) {
        openNotifications()
    }

    private fun onSettingsClick(view: View) {
        startActivity(Intent(activity, UserSettingsPreferenceActivity::class.java))
    }

    private fun showLogoutDialog() {
        // Without an activity no dialog is shown, and performLogout is reached only through the
        // dialog's listener.
        val manager = activity?.supportFragmentManager ?: return
        val dialog = LogoutDialogFragment().apply {
            setListener { performLogout() }
        }
        dialog.show(manager, "")
    }

    private fun performLogout() {
        // The logout parameters are built from the userId and token loaded from preferences.
        AppUtils.logout(
            activity,
            logoutClient,
            RequestParams.logoutParams(userId, token),
            logoutListener(),
            logoutErrorListener()
        )
    }

    private fun logoutListener(): ApiRepository.ListCallback<ArrayList<Message>> {
        // Each successful response is appended, so messages from earlier logouts in the same view
        // stay in the list.
        return ApiRepository.ListCallback<ArrayList<Message>> { response, _ ->
            logoutMessages.addAll(response!!)
        }
    }

    private fun logoutErrorListener(): ApiRepository.ErrorCallback {
        return ApiRepository.ErrorCallback { error ->
            onLogoutError(error)
        }
    }

    private fun onLogoutError(error: ApiError) = Unit

    private fun openNotifications() {
        // NotificationActivity receives the same credentials under the extras KEY_USER_ID and
        // KEY_TOKEN.
        val intent = Intent(activity, NotificationActivity::class.java).apply {
            putExtra("KEY_USER_ID", userId)
            putExtra("KEY_TOKEN", token)
        }
        startActivity(intent)
    }

    /**
     * Calls module "Notifications" with action "GetUnreadCnt"; the result arrives through the
     * callbacks below.
     */
    fun loadUnreadCount() {
        countClient.fetch(
            "Notifications",
            "GetUnreadCnt",
            RequestParams.unreadCountParams(userId, token),
            unreadCountListener(),
            unreadErrorListener()
        )
    }

    private fun unreadCountListener(): ApiRepository.ListCallback<ArrayList<Int>> {
        return ApiRepository.ListCallback<ArrayList<Int>> { counts, _ ->
            if (activity == null) return@ListCallback
            // The first element is taken as the count: a response of [3] shows "3" and stores 3
            // under "notifications" for the next showUserInfo.
            unreadCount = counts[0]
            notificationCountView.text = unreadCount.toString()
            notificationCountView.setTextColor(resources.getColor(R.color.white))
            PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putInt("notifications", unreadCount ?: 0)
                .apply()
        }
    }

    private fun unreadErrorListener(): ApiRepository.ErrorCallback {
        return ApiRepository.ErrorCallback { error ->
            onUnreadError(error)
        }
    }

    /**
     * On failure the badge keeps whatever count it already shows.
     */
    private fun onUnreadError(error: ApiError) = Unit

    // Hands the external id to the session manager once notifications are allowed
    private fun startNotificationSync() {
        lifecycleScope.launch {
            // lifecycleScope cancels this coroutine when the fragment is destroyed, and a missing
            // activity ends it at once.
            val context = activity ?: return@launch
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // A stored externalId is used only while AppUtils.isLoggedIn is true. Otherwise the id
            // is requested, and if both give null the sync stops.
            val storedPreferences = if (AppUtils.isLoggedIn(context)) preferences else null
            val externalId = storedPreferences?.getString("externalId", null)
                ?: requestInitialData(context)?.externalId
                ?: return@launch
            val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            // Because of short-circuiting, requestNotificationPermission is called only when
            // notifications are disabled. The id is set only if they are enabled or that call
            // returns true.
            if (notificationsEnabled || SessionManager.requestNotificationPermission()) {
                SessionManager.setExternalId(externalId)
            }
        }
    }

    private suspend fun requestInitialData(context: Context): UserInfo? {
        // Turns the callback-based fetch into a suspending call that resumes with the first
        // UserInfo, or with null on any error.
        return suspendCancellableCoroutine { continuation ->
            val client = ApiRepository(context, UserJsonParser())
            client.fetch(
                "User",
                "GetInitialData",
                buildRequestParams(),
                ExternalIdCallback(continuation, context),
                ExternalIdFailureCallback(continuation)
            )
        }
    }

    /**
     * HardwareIds is suppressed because the map includes Settings.Secure.ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    private fun buildRequestParams(): Map<String, String> {
        // The anonymous HashMap fills itself in its init block, and with no activity the map stays
        // empty.
        return object : HashMap<String, String>() {
            init {
                activity?.let {
                    put("id_user", PreferenceManager.getDefaultSharedPreferences(it).getString("userId", "")!!)
                    put("token", PreferenceManager.getDefaultSharedPreferences(it).getString("token", "")!!)
                    put("android_id", Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID))
                }
            }
        }
    }

    /**
     * Takes only the first item, storing its externalId with commit = true so the write completes
     * before the coroutine resumes. An empty or null response resumes with null.
     */
    private class ExternalIdCallback(
        private val continuation: CancellableContinuation<UserInfo?>,
        private val context: Context
    ) : ApiRepository.ListCallback<ArrayList<UserInfo>> {
        override fun onList(response: ArrayList<UserInfo>?, payload: Any?) {
            val item = response?.getOrNull(0)
            if (item != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit(commit = true) {
                    putString("externalId", item.externalId)
                }
            }
            continuation.resume(item)
        }
    }

    /**
     * Any error resumes with null, so startNotificationSync returns without setting an id.
     */
    private class ExternalIdFailureCallback(
        private val continuation: CancellableContinuation<UserInfo?>
    ) : ApiRepository.ErrorCallback {
        override fun onError(error: ApiError) {
            continuation.resume(null)
        }
    }
}
