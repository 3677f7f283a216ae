package com.lorbedor.marketing

/**
 * The URLs are var so a test can point them at a mock server.
 */
object WebViewAppConfig {

    // The page the app opens; -Dwebview.url points a run at another address
    var URL: String = System.getProperty("webview.url", "https://apps.example/studio/marketing")

    // The ad codes' JSON; -Dads.url points a run at another address
    var ADS_URL: String = System.getProperty("ads.url", "https://apps.example/studio/marketing/ads.json")

    // A link is an image when, without its query, it matches one of these
    val IMAGE_TYPES = listOf(".*\\.jpg", ".*\\.jpeg", ".*\\.png", ".*\\.gif", ".*\\.webp")
}
