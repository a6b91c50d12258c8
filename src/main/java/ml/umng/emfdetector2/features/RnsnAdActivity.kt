package ml.umng.emfdetector2.features

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/** A full-screen ad; Back returns to the detector. */
class RnsnAdActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adView = AdView(this)
        setContentView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }
}
