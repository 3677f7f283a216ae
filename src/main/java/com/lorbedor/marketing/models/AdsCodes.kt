/*
 * Gson model for the ad unit identifiers, mapping the JSON keys banner, interstitial, native and
 * pub.
 */
package com.lorbedor.marketing.models

import com.google.gson.annotations.SerializedName

data class AdsCodes(
    @SerializedName("banner")
    var bannerId: String,

    @SerializedName("interstitial")
    var interstitialId: String,

    @SerializedName("native")
    var nativeId: String,

    @SerializedName("pub")
    var pub: String
)
