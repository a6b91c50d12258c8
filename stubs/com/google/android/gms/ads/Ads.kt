// Stand-in for the Google Mobile Ads SDK, an ad service: it loads no ads; an AdView shows a grey "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView

object MobileAds {
    /**
     * Does nothing here, unlike the real SDK, which sets itself up.
     */
    fun initialize(context: Context, applicationCode: String) {
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    fun loadAd(request: AdRequest) {
        text = "Ad"
        setBackgroundColor(Color.LTGRAY)
    }
}
