/*
 * Exposes mosaicImagesAction to WebView JavaScript, passing each reported URL on to
 * Utils.checkUrl.
 */
package com.lorbedor.marketing.utils

import android.content.Context
import android.webkit.JavascriptInterface

class AIWebInterface(private val mContext: Context) {

    @JavascriptInterface
    fun mosaicImagesAction(url: String) {
        Utils.checkUrl(url)
    }

}
