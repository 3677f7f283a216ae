/*
 * Gson wrapper pairing a status string with the AdsCodes held under the JSON key response.
 */
package com.lorbedor.marketing.models

import com.google.gson.annotations.SerializedName

data class AdsCodesResponse(
    @SerializedName("status")
    var status: String,

    @SerializedName("response")
    var codes: AdsCodes
)
