// Stand-in for the StartApp ad service (not rebuilt here): shows no ad.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppAd {
    fun onBackPressed(context: Context) {}
}
