/*
 * Holds app-wide state and helpers for sharing, rating, opening store or terms pages, and sharing
 * web images. The store, more-apps and terms helpers open ACTION_VIEW intents, and any failure to
 * launch is caught. checkUrl records each URL that the WebView reports and shows or hides
 * menuShare, depending on whether the URL's path matches one of WebViewAppConfig.IMAGE_TYPES.
 * shareImage later reads that shared lastUrl, reloads it through Glide, writes it to a cache file
 * and shares it through FileProvider, so it acts on the URL most recently passed to checkUrl.
 * context must be assigned before checkUrl runs, while menuShare may stay unset.
 */
package com.lorbedor.marketing.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MenuItem
import android.widget.Toast

import androidx.core.content.FileProvider

import com.lorbedor.marketing.R
import com.lorbedor.marketing.WebViewAppConfig
import com.lorbedor.marketing.models.AdsCodes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.load.resource.gif.GifDrawableResource
import com.bumptech.glide.load.resource.transcode.GifDrawableBytesTranscoder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.io.IOException
import java.io.OutputStream

import kotlin.jvm.JvmStatic

import org.jetbrains.anko.runOnUiThread

object Utils {

    /**
     * Used by checkUrl to post work to the main thread; if it is still unassigned, the resulting
     * exception is swallowed by checkUrl's catch and the menu is not updated.
     */
    lateinit var context: Context
    /**
     * Optional: checkUrl tests isInitialized before every access, so the menu only toggles once it
     * has been assigned.
     */
    lateinit var menuShare: MenuItem
    var adsCodes: AdsCodes? = null

    private var dataLoaded = false
    private var splashActivity: Activity? = null
    private var splashLoaded = false
    /**
     * Written by checkUrl and read by shareImage; the full URL is kept, including any query
     * string.
     */
    private var lastUrl = ""


    /**
     * Fixed terms page address, opened by the tosLink(context) function of the same name; Kotlin
     * tells them apart by call syntax.
     */
    val tosLink: String
        get() = "https://apps.example/studio/politicas"

    /**
     * Opens a chooser for a plain-text share; any exception, including no activity being found, is
     * printed and ignored.
     */
    fun shareApplication(context: Context) {
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(R.string.app_name)
            )
            // The store link is appended directly to the description string, so any spacing before
            // it must come from the string resource.
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                context.getString(R.string.share_app_description) + "https://play.google.com/store/apps/details?id=com.lorbedor.marketing"
            )
            context.startActivity(
                Intent.createChooser(
                    sendIntent,
                    context.getString(R.string.share_app_choose_title)
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * If no app can handle the store link, a toast shows the rate-app error instead.
     */
    fun rateApplication(context: Context) {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.lorbedor.marketing")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(goToMarket)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, R.string.error_rate_app_title, Toast.LENGTH_LONG).show()
            ex.printStackTrace()
        }

    }

    fun moreApplications(context: Context) {
        val uri = Uri.parse("https://apps.example/studio")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(goToMarket)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, R.string.error_more_apps_title, Toast.LENGTH_LONG).show()
            ex.printStackTrace()
        }

    }

    /**
     * Unlike rateApplication and moreApplications, a failure here only prints the stack trace and
     * shows no toast.
     */
    fun tosLink(context: Context) {
        val uri = Uri.parse(tosLink)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(goToMarket)
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }

    }

    /**
     * JvmStatic lets Java callers invoke it as a static method; AIWebInterface calls it from the
     * JavaScript bridge, which runs off the main thread.
     */
    @JvmStatic
    fun checkUrl(url: String) {

        // Any exception, such as an unassigned context, is swallowed, so the menu state is then
        // simply left unchanged.
        try {
            // Stored synchronously, before the UI block runs, so shareImage sees the new URL even
            // if the menu update is still pending.
            lastUrl = url
            var checkUrl = url

            // Drop the query part before matching against the image patterns
            if (url.contains('?')) {
                // Only the part before the first '?' is kept, e.g. "a.png?w=2" becomes "a.png", so
                // query strings cannot defeat the pattern match.
                checkUrl = url.split('?').get(0)
            }

            context.runOnUiThread {
                // Each pattern must match the whole path because matches is a full match; the
                // first hit shows the menu and returns from the lambda, which skips the hide step
                // below.
                WebViewAppConfig.IMAGE_TYPES.forEach {
                    if (checkUrl.matches(it.toRegex()) && Utils::menuShare.isInitialized) {
                        menuShare.isVisible = true
                        return@runOnUiThread
                    }
                }

                // Reached only when no pattern matched, so a non-image page hides the share item.
                if (Utils::menuShare.isInitialized) {
                    menuShare.isVisible = false
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Asynchronous: the method returns after starting the Glide load, and the chooser opens later
     * in onResourceReady; activity also supplies the content resolver and cache directory.
     */
    @JvmStatic
    fun shareImage(activity: Activity) {

        val share = Intent(Intent.ACTION_SEND)
        val contentResolver = activity.contentResolver
        var stream: OutputStream? = null
        var sharedStream: Uri? = null
        // The query-stripped copy is used only to pick the format; Glide still loads lastUrl with
        // its query.
        var tempLastUrl = lastUrl

        if (tempLastUrl.contains('?')) {
            tempLastUrl = tempLastUrl.split('?').get(0)
        }

        // The test is case-sensitive: "x.gif?v=1" takes the GIF path, but "x.GIF" falls through to
        // the PNG path.
        if (tempLastUrl.endsWith(".gif")) {
            Glide.with(activity).asGif().load(lastUrl).into(object : CustomTarget<GifDrawable>() {
                override fun onResourceReady(
                    gifDrawable: GifDrawable,
                    transition: Transition<in GifDrawable>?
                ) {

                    try {
                        // A fixed name means each share overwrites the previous cached GIF.
                        val file = File(activity.cacheDir, "image.gif")
                        // The file is only marked for deletion when the process's VM exits, so it
                        // stays in the cache until then.
                        file.deleteOnExit()
                        stream = contentResolver.openOutputStream(Uri.fromFile(file))
                        if (stream == null) {
                            Toast.makeText(
                                activity,
                                R.string.error_share_image_title,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // Re-encodes the loaded GifDrawable into its raw GIF bytes so they can be
                        // written out unchanged.
                        val resource = GifDrawableBytesTranscoder().transcode(
                            GifDrawableResource(gifDrawable),
                            Options()
                        )!!
                        // If stream is null, the write, flush and close calls are skipped after
                        // the toast above.
                        stream?.write(resource.get())
                        stream?.flush()
                        stream?.close()
                        // Receiving apps get a content URI from FileProvider rather than a file
                        // path; the authority must match a provider configured as packageName plus
                        // ".fileprovider".
                        sharedStream = FileProvider.getUriForFile(
                            activity,
                            activity.packageName + ".fileprovider", file
                        )
                        share.putExtra(Intent.EXTRA_STREAM, sharedStream)
                        share.type = "image/gif"
                        activity.startActivity(
                            Intent.createChooser(
                                share,
                                activity.getString(R.string.share_app_choose_title)
                            )
                        )
                    } catch (e: IOException) {
                        // A URI is only present here if the failure happened after getUriForFile.
                        sharedStream?.let { contentResolver.delete(it, null, null) }
                    } finally {
                        // Closes the stream on paths that skipped the earlier close; errors from
                        // closing are ignored.
                        if (stream != null) {
                            try {
                                stream!!.close()
                            } catch (e: Exception) {
                            }

                        }
                    }
                }

                // Nothing to release, because the drawable is used only inside onResourceReady.
                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
        } else {
            // Every non-GIF URL is decoded as a bitmap and re-encoded as PNG, whatever its
            // original format.
            Glide.with(activity).asBitmap().load(lastUrl).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {

                    try {
                        val file = File(activity.cacheDir, "image.png")
                        file.deleteOnExit()
                        stream = contentResolver.openOutputStream(Uri.fromFile(file))
                        if (stream == null) {
                            Toast.makeText(
                                activity,
                                R.string.error_share_image_title,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // PNG is lossless, so the quality value of 100 has no effect; when
                        // compress returns false, a toast is shown and nothing is shared.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            Toast.makeText(
                                activity,
                                R.string.error_share_image_title,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            share.type = "image/png"
                            sharedStream = FileProvider.getUriForFile(
                                activity,
                                activity.packageName + ".fileprovider", file
                            )
                            share.putExtra(Intent.EXTRA_STREAM, sharedStream)
                            activity.startActivity(
                                Intent.createChooser(
                                    share,
                                    activity.getString(R.string.share_app_choose_title)
                                )
                            )
                        }

                    } catch (e: IOException) {
                        // As in the GIF path, the content URI is removed only if it had already
                        // been created.
                        sharedStream?.let { contentResolver.delete(it, null, null) }
                    } finally {
                        if (stream != null) {
                            try {
                                stream!!.close()
                            } catch (e: Exception) {
                            }

                        }
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
        }
    }
}
