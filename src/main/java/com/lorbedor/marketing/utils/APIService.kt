/*
 * Retrofit interface that fetches an AdsCodesResponse by GET from a full URL supplied per call.
 */
package com.lorbedor.marketing.utils

import com.lorbedor.marketing.models.AdsCodesResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface APIService {

    @GET
    fun getAdsCodes(@Url url: String): Call<AdsCodesResponse>

}
