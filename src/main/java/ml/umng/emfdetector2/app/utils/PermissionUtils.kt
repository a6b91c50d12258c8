/*
 * Requests runtime permissions for an activity and turns the system's answer into one of the
 * activity's PermissionResultCallback outcomes. checkPermission asks only for permissions not yet
 * held. The activity then has to pass its onRequestPermissionsResult on to this class's method so
 * that the answer reaches the callback.
 */
package ml.umng.emfdetector2.app.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog

/** Asks for permissions; the activity is also the callback. */
class PermissionUtils(private val activity: Activity) {
    /**
     * The cast throws a ClassCastException at construction when the activity does not implement
     * PermissionResultCallback.
     */
    private val callback = activity as PermissionResultCallback

    fun checkPermission(permissions: ArrayList<String>, dialogContent: String, requestCode: Int) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        // When nothing is missing, the callback fires at once and no dialog or system request is
        // made.
        if (missing.isEmpty()) return callback.PermissionGranted(requestCode)
        // Held permissions are left out of the request, so the result arrays cover only the
        // missing ones.
        val request = { ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode) }
        // A permission denied before is explained first; OK then asks.
        if (missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
            AlertDialog.Builder(activity).setMessage(dialogContent).setPositiveButton(android.R.string.ok) { _, _ -> request() }.show()
        else
            request()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // grantResults is read by the same index as permissions, so it must be at least as long.
        // For example, granted and then denied results give a list of only the first name.
        val granted = ArrayList(permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED })
        when {
            permissions.isEmpty() -> {} // an interrupted request
            // Every name granted gives the full callback, even if some were already held before
            // the request.
            granted.size == permissions.size -> callback.PermissionGranted(requestCode)
            // Some but not all are granted, and only the granted names are passed on.
            granted.isNotEmpty() -> callback.PartialPermissionGranted(requestCode, granted)
            // No rationale after a denial means never ask again.
            permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } -> callback.PermissionDenied(requestCode)
            else -> callback.NeverAskAgain(requestCode)
        }
    }
}
