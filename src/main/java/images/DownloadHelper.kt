/*
 * Queues file downloads through the system DownloadManager and shows toasts when there is no
 * network, when a download is queued and when a download-complete broadcast arrives. Construction
 * creates a low-importance notification channel and registers the completion receiver on the
 * activity. The owner must call release later to unregister that receiver. downloadFile names the
 * saved file after the URL's last path segment, and canWriteExternalStorage reports whether
 * writing to shared storage is allowed.
 */
package images

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import app.browser.AppUtils
import app.browser.ImageEncoder
import app.browser.ToastPresenter
import pl.taltalia.android.R

class DownloadHelper(private val activity: Activity?, private val imageEncoder: ImageEncoder) {

	private val toaster = ToastPresenter()

	/**
	 * The receiver does not check the download ID, so it shows a toast for every completion
	 * broadcast it receives, including ones for downloads this class did not queue.
	 */
	private val onDownloadComplete = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			toaster.showToast(R.string.download_finished, activity)
		}
	}

	init {
		createNotificationChannel()
		// The registerReceiver overload that takes an export flag exists only from API 33
		// (Tiramisu); older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity?.registerReceiver(
				onDownloadComplete,
				IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
				Context.RECEIVER_EXPORTED
			)
		} else {
			activity?.registerReceiver(
				onDownloadComplete,
				IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
			)
		}
	}

	private fun createNotificationChannel() {
		// Uses activity!!, so construction needs a non-null activity, even though the other
		// members tolerate null.
		val manager: NotificationManager =
			activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val downloadChannel =
			NotificationChannel(
				"pl.taltalia.android.download_manager",
				"Pobrane obrazki",
				NotificationManager.IMPORTANCE_LOW
			)
		downloadChannel.enableLights(false)
		manager.createNotificationChannel(downloadChannel)
	}

	/** Unregisters the receiver registered at construction; the owner calls it once its view or screen is destroyed. */
	fun release() {
		activity?.unregisterReceiver(onDownloadComplete)
	}

	fun downloadFile(url: String) {
		// With no activity, the method returns without showing any toast.
		val act = activity ?: return
		if (!AppUtils.isNetworkAvailable(act)) {
			toaster.showToast(R.string.no_connection, act)
			return
		}
		// The safe cast yields null if the service is unavailable, and then the run block is
		// skipped and no toast is shown.
		val downloadManager = act.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
		downloadManager?.run {
			val split = url.split("/")
			// drop the query part of the last path segment
			val filename = split.last().split("?")[0]
			val request = DownloadManager.Request(Uri.parse(url))
				.setTitle(filename)
				.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
				.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, filename
				)
			// enqueue puts the download request in the queue.
			enqueue(request)
			// This toast confirms only that the download was queued; the finish toast comes from
			// onDownloadComplete.
			toaster.showToast(R.string.download_started, act)
		}
	}

	fun canWriteExternalStorage(context: Context): Boolean {
		// On Android 11 (R) and later, this returns true without checking any permission. Earlier
		// versions need WRITE_EXTERNAL_STORAGE granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
				ContextCompat.checkSelfPermission(
					context,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				) == PackageManager.PERMISSION_GRANTED
	}

}
