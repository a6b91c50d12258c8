/*
 * Outcomes PermissionUtils reports for a permission request, at most one per result, with its
 * request code.
 */
package ml.umng.emfdetector2.app.utils

interface PermissionResultCallback {
    fun PermissionGranted(request_code: Int)
    fun PartialPermissionGranted(request_code: Int, granted_permissions: ArrayList<String>)
    fun PermissionDenied(request_code: Int)
    fun NeverAskAgain(request_code: Int)
}
