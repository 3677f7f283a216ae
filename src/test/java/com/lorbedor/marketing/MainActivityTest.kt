package com.lorbedor.marketing

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import com.lorbedor.marketing.utils.AIWebInterface
import com.lorbedor.marketing.utils.Utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun select(id: Int): Intent? {
        shadowOf(activity).clickMenuItem(id)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun bridgeShowsShareImageForImageLinks() {
        val bridge = shadowOf(shadowOf(activity).contentView as WebView).getJavascriptInterface("Android") as AIWebInterface
        val item = Utils.menuShare
        assertFalse(item.isVisible)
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
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
            assertEquals(null, select(id))
            assertEquals(activity.getString(error), ShadowToast.getTextOfLatestToast())
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        }
    }

    @Test
    fun termsOpensTosLink() {
        assertEquals(Uri.parse(Utils.tosLink), select(R.id.terms)!!.data)
    }
}
