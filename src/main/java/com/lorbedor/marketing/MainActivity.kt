/*
 * Hosts one JavaScript-enabled WebView that shows the configured page and exposes an
 * AIWebInterface to its scripts under the name Android. onCreate stores the activity in
 * Utils.context first, then loads the page and starts an asynchronous ad-code fetch whose parsed
 * answer lands in Utils.adsCodes. The options menu keeps its share_image item in Utils.menuShare
 * so the bridge can show or hide it, and five menu ids are passed to Utils helpers.
 */
package com.lorbedor.marketing

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView

import com.lorbedor.marketing.models.AdsCodesResponse
import com.lorbedor.marketing.utils.AIWebInterface
import com.lorbedor.marketing.utils.APIService
import com.lorbedor.marketing.utils.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before the WebView, bridge and fetch are set up, so anything they start already
        // finds this activity in Utils.context.
        Utils.context = this

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Registered before loadUrl because a WebView injects interfaces only on a later page
        // load.
        webView.addJavascriptInterface(AIWebInterface(this), "Android")
        setContentView(webView)
        webView.loadUrl(WebViewAppConfig.URL)

        fetchAdsCodes()
    }

    /**
     * A new Retrofit is built on each call; the full ADS_URL goes to getAdsCodes, so changing
     * WebViewAppConfig.ADS_URL redirects the fetch.
     */
    private fun fetchAdsCodes() {
        Retrofit.Builder()
            .baseUrl("https://apps.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(APIService::class.java)
            .getAdsCodes(WebViewAppConfig.ADS_URL)
            .enqueue(object : Callback<AdsCodesResponse> {
                override fun onResponse(call: Call<AdsCodesResponse>, response: Response<AdsCodesResponse>) {
                    // A 404 gives a null body, so Utils.adsCodes keeps its earlier value; only a
                    // parsed answer replaces it.
                    response.body()?.let { Utils.adsCodes = it.codes }
                }

                override fun onFailure(call: Call<AdsCodesResponse>, t: Throwable) {
                    // A network failure is only logged; the activity keeps running and adsCodes is
                    // left as it was.
                    t.printStackTrace()
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        Utils.menuShare = menu.findItem(R.id.share_image)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share_image -> Utils.shareImage(this)
            R.id.share_app -> Utils.shareApplication(this)
            R.id.rate_app -> Utils.rateApplication(this)
            R.id.more_apps -> Utils.moreApplications(this)
            R.id.terms -> Utils.tosLink(this)
            else -> return super.onOptionsItemSelected(item)
        }
        // true marks the five handled ids as consumed; any other id goes to super.
        return true
    }
}
