/*
 * Shows a single AdView as the whole content and requests an ad as soon as the activity is
 * created.
 */
package ml.umng.emfdetector2.features

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/** A full-screen ad. */
class RnsnAdActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AdView(this).apply { loadAd(AdRequest.Builder().build()) })
    }
}
