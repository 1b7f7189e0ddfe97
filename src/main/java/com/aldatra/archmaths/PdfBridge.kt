/*
 * Exposes methods to WebView JavaScript for opening PDFs, saving files, starting and polling app
 * updates, clearing the account cache and using the clipboard. WebView calls these methods on a
 * background thread, so most bodies move to the activity's UI thread with runOnUiThread, where any
 * exception is logged and swallowed. Work that needs the host runs only when the activity is a
 * MainActivity; otherwise it is skipped silently.
 */
package com.aldatra.archmaths

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

/**
 * JavaScript bridge for Android WebView.
 */
class PdfBridge(private val activity: Activity) {

    @JavascriptInterface
    fun previewPdf(fileName: String) {
        activity.runOnUiThread {
            try {
                val intent = Intent(activity, PdfViewerActivity::class.java)
                // The viewer receives only the name, under the pdf_file_name extra, and no file
                // content.
                intent.putExtra("pdf_file_name", fileName)
                activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun requestDownload(url: String, fileName: String) {
        activity.runOnUiThread {
            try {
                (activity as? MainActivity)?.startDownloadWithLocationPicker(url, fileName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun downloadFile(fileName: String, base64Content: String, mimeType: String) {
        activity.runOnUiThread {
            try {
                // Names like Arch.apk that also carry the APK MIME type are treated as an update
                // and installed from the Base64 payload instead of being saved.
                if (ApkUpdatePolicy.isLegacyUpdateFile(fileName, mimeType)) {
                    (activity as? MainActivity)?.installLegacyApk(base64Content)
                } else {
                    (activity as? MainActivity)?.startDownloadWithSystemPicker(
                        fileName, base64Content, mimeType
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun installApk(apkUrl: String): Boolean {
        // Forwards an empty release string, which makes this the same as calling installUpdate
        // with no release.
        return installUpdate(apkUrl, "")
    }

    @JavascriptInterface
    fun installUpdate(apkUrl: String, release: String): Boolean {
        val host = activity as? MainActivity
        // False only means there is no live MainActivity. True, below, means the request was
        // queued, not that the download or install succeeded.
        if (host == null || host.isFinishing || host.isDestroyed) return false
        host.runOnUiThread {
            try {
                host.downloadAndInstallApk(apkUrl, release)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }

    @JavascriptInterface
    fun getUpdateStatus(): String =
        (activity as? MainActivity)?.apkUpdateStatus() ?: "{\"state\":\"idle\"}"

    @JavascriptInterface
    fun clearAccountCache(requestId: String): Boolean {
        val host = activity as? MainActivity
        if (host == null || host.isFinishing || host.isDestroyed) return false
        // Returns true as soon as the clear is queued, and requestId goes to the host unchanged.
        host.runOnUiThread { host.clearAccountCache(requestId) }
        return true
    }

    // ---- Clipboard ----
    @JavascriptInterface
    fun clipboardWrite(text: String) {
        activity.runOnUiThread {
            try {
                val clipboard = activity.getSystemService(
                    Context.CLIPBOARD_SERVICE
                ) as ClipboardManager
                val clip = ClipData.newPlainText("ArchMaths", text)
                clipboard.setPrimaryClip(clip)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun clipboardRead(): String {
        try {
            val clipboard = activity.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                // Only the first clip item is read, and coerceToText turns non-text items such as
                // URIs into text. An empty clipboard or any error yields an empty string, and this
                // method runs on the calling thread rather than the UI thread.
                return clip.getItemAt(0).coerceToText(activity)?.toString() ?: ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
