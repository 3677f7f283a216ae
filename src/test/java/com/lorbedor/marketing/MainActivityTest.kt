/*
 * Drives MainActivity under Robolectric: each test builds a fresh activity and reaches the
 * AIWebInterface registered on its WebView. It checks the menu and the bridge through the intents
 * the activity starts, the toasts it shows and the values left in Utils. Image sharing and the ad
 * fetch run against MockWebServer, and their work finishes on other threads. The helpers therefore
 * sleep and idle the main looper in bounded loops before they read results.
 */
package com.lorbedor.marketing

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.webkit.WebView

import com.lorbedor.marketing.models.AdsCodes
import com.lorbedor.marketing.utils.AIWebInterface
import com.lorbedor.marketing.utils.Utils

import java.io.ByteArrayOutputStream
import java.io.File

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs the lifecycle through onCreate, so the WebView, the bridge, the menu and the
     * first ad fetch exist before any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The content view is the WebView built in onCreate; its shadow returns the object registered
     * under Android.
     */
    private val bridge = shadowOf(shadowOf(activity).contentView as WebView).getJavascriptInterface("Android") as AIWebInterface

    /**
     * Clicking goes through onOptionsItemSelected; the result is the next started intent, or null
     * when nothing was started.
     */
    private fun select(id: Int): Intent? {
        shadowOf(activity).clickMenuItem(id)
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * These bytes are served as the GIF image and later compared byte for byte with the shared
     * file.
     */
    private val gif = Base64.decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==", 0)

    // Serves the image, shares it through the menu and answers the chooser, if one starts
    private fun shareServed(path: String, image: ByteArray): Intent? {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(Buffer().write(image)))
        bridge.mosaicImagesAction(server.url(path).toString())
        var chooser = select(R.id.share_image)
        // Polls up to 100 times at 50 ms, about five seconds, because the download finishes off
        // the main thread and the chooser starts only once queued main-looper work runs.
        for (i in 1..100) {
            if (chooser != null) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            chooser = shadowOf(activity).nextStartedActivity
        }
        server.shutdown()
        return chooser
    }

    // Shares the served image and answers the file that the chooser's SEND streams
    private fun sharedFile(path: String, image: ByteArray, type: String): File {
        // The chooser wraps the SEND intent in EXTRA_INTENT; its type and stream show what was
        // shared.
        val send = shareServed(path, image)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(type, send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must come from the app's file provider, and its last path segment names the
        // file in cacheDir.
        assertEquals("content://com.lorbedor.marketing.fileprovider", "${stream.scheme}://${stream.authority}")
        return File(activity.cacheDir, stream.lastPathSegment!!)
    }

    @Test
    fun shareImageSharesServedPngAndGif() {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        // The path carries ?v=1, yet the type is still image/png, so the query is ignored;
        // decoding checks that the 7 by 5 size survived.
        val shared = BitmapFactory.decodeFile(sharedFile("/a.png?v=1", png.toByteArray(), "image/png").path)
        assertEquals(7 to 5, shared.width to shared.height)
        assertArrayEquals(gif, sharedFile("/b.gif", gif, "image/gif").readBytes())
    }

    @Test
    fun shareImageSharesNothingWhenTheCacheFileCannotBeWritten() {
        for (name in listOf("image.png", "image.gif")) {
            // A directory now sits at the cache file's name, so writing fails and no chooser may
            // start.
            File(activity.cacheDir, name).mkdirs()
            assertNull(shareServed("/" + name, gif))
        }
    }

    @Test
    fun bridgeShowsShareImageForImageLinks() {
        val item = Utils.menuShare
        assertFalse(item.isVisible)
        // The query after .jpg does not stop the link from counting as an image, while the .html
        // link hides the item again.
        bridge.mosaicImagesAction("https://apps.example/a.jpg?w=1")
        assertTrue(item.isVisible)
        bridge.mosaicImagesAction("https://apps.example/page.html")
        assertFalse(item.isVisible)
    }

    @Test
    fun shareAppStartsChooser() {
        val chooser = select(R.id.share_app)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.share_app_choose_title), chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.lorbedor.marketing"))
    }

    @Test
    fun rateAndMoreAppsOpenLinksOrToast() {
        for ((id, error) in listOf(R.id.rate_app to R.string.error_rate_app_title, R.id.more_apps to R.string.error_more_apps_title)) {
            assertEquals(Intent.ACTION_VIEW, select(id)!!.action)
            // With checking on, starting an intent that nothing resolves throws, so select returns
            // null and the error toast is expected.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
            assertNull(select(id))
            assertEquals(activity.getString(error), ShadowToast.getTextOfLatestToast())
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        }
    }

    @Test
    fun adsCodesAreKeptOnlyFromAnAnswer() {
        val server = MockWebServer()
        // The first answer is a 404, which must leave adsCodes null; the second is parsed into
        // AdsCodes("b1", "i2", "n3", "p4").
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("""{"status":"ok","response":{"banner":"b1","interstitial":"i2","native":"n3","pub":"p4"}}"""))
        WebViewAppConfig.ADS_URL = server.url("/ads.json").toString()
        for (expected in listOf(null, AdsCodes("b1", "i2", "n3", "p4"))) {
            val started = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Blocks until this activity's fetch reaches the server, so each activity takes the
            // next queued answer.
            server.takeRequest()
            // About half a second of looper idling lets the Retrofit callback run on the main
            // thread before the check.
            for (i in 1..25) {
                Thread.sleep(20)
                ShadowLooper.idleMainLooper()
            }
            assertFalse(started.isFinishing)
            assertEquals(expected, Utils.adsCodes)
        }
        server.shutdown()
    }

    @Test
    fun termsOpensTosLink() {
        // The started intent's data must equal the parsed Utils.tosLink.
        assertEquals(Uri.parse(Utils.tosLink), select(R.id.terms)!!.data)
    }
}
