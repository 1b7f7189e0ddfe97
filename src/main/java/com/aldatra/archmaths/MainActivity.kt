/*
 * Hosts a JavaScript-enabled WebView that starts on a bundled page, and offers public methods for
 * the PdfBridge, which is given this activity and registered under the name "Android". Each save
 * stores a writer in pendingSave and opens the create-document picker. onActivityResult then runs
 * that writer on a worker thread against the chosen URI. Updates go to AppUpdateInstaller through
 * three callbacks: the permission screen, the installer and page status. onResume and
 * onActivityResult report back to it. Outcomes reach the page as window function calls through
 * evaluateJavascript.
 */
package com.aldatra.archmaths

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ComponentActivity
import androidx.core.content.FileProvider
import java.io.OutputStream
import java.net.URL
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    private lateinit var controls: View
    private lateinit var updater: AppUpdateInstaller
    /**
     * Only one save can be outstanding: a later pickDocument replaces this writer, and every save
     * result clears it.
     */
    private var pendingSave: ((OutputStream) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.myWebView)!!
        controls = findViewById(R.id.onlineNavigationControls)!!
        val status = findViewById<TextView>(R.id.onlineNavigationStatus)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(PdfBridge(this), "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Any URL but the exact built-in address shows the controls; a null URL also
                // empties the status text.
                controls.visibility = if (url == HOME) View.GONE else View.VISIBLE
                status.text = url
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource errors are ignored, so a failed image or script on a loaded page
                // leaves the URL in the status line.
                if (!request.isForMainFrame) return
                controls.visibility = View.VISIBLE
                status.setText(R.string.online_navigation_error)
            }
        }
        findViewById<View>(R.id.retryOnlinePage)!!.setOnClickListener { webView.reload() }
        findViewById<View>(R.id.returnToBuiltinPage)!!.setOnClickListener {
            webView.loadUrl(HOME)
            controls.visibility = View.GONE
        }
        // The status value at the end is spliced into the script unquoted, so it has to be a
        // JavaScript expression already, such as a JSON object.
        updater = AppUpdateInstaller(this, {
            startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")), PERMISSION_REQUEST)
        }, { file ->
            @Suppress("DEPRECATION")
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE, FileProvider.getUriForFile(this, "com.aldatra.archmaths.fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true)
            // EXTRA_RETURN_RESULT makes the installer send back a result code, which
            // installerReturned receives.
            startActivityForResult(intent, INSTALL_REQUEST)
        }, { webView.evaluateJavascript("window.onAppUpdateStatus($it)", null) })
        webView.loadUrl(HOME)
    }

    override fun onResume() {
        super.onResume()
        // The tests show an install prepared while the activity was paused starting only from
        // here.
        updater.resumePending()
    }

    override fun onDestroy() {
        updater.close()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PERMISSION_REQUEST -> updater.permissionReturned()
            INSTALL_REQUEST -> updater.installerReturned(resultCode)
            SAVE_REQUEST -> {
                val save = pendingSave
                val uri = data?.data
                // The writer is cleared before the result is checked, so a cancelled picker drops
                // it instead of leaving it for a later save.
                pendingSave = null
                if (resultCode != RESULT_OK || save == null || uri == null) return
                // This uses a worker thread because the writer may download from a URL. Any
                // exception, such as a null stream, malformed Base64 or a failed download, ends in
                // the failure toast.
                Thread {
                    val saved = try {
                        contentResolver.openOutputStream(uri)!!.use(save)
                        true
                    } catch (e: Exception) {
                        e.printStackTrace()
                        false
                    }
                    runOnUiThread { Toast.makeText(this, if (saved) "文件已保存" else "文件保存失败", Toast.LENGTH_SHORT).show() }
                }.start()
            }
        }
    }

    /**
     * The URL is opened only after a target is picked, on the worker thread, so cancelling the
     * picker downloads nothing.
     */
    fun startDownloadWithLocationPicker(url: String, fileName: String) =
        pickDocument(fileName, "application/octet-stream") { output -> URL(url).openStream().use { it.copyTo(output) } }

    fun startDownloadWithSystemPicker(fileName: String, base64Content: String, mimeType: String) =
        pickDocument(fileName, mimeType) { it.write(Base64.decode(base64Content, Base64.DEFAULT)) }

    private fun pickDocument(fileName: String, mimeType: String, save: (OutputStream) -> Unit) {
        pendingSave = save
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeType).putExtra(Intent.EXTRA_TITLE, fileName), SAVE_REQUEST)
    }

    fun installLegacyApk(base64Content: String) = updater.startBase64(base64Content)

    fun downloadAndInstallApk(url: String, release: String) = updater.start(url, release)

    fun apkUpdateStatus() = updater.statusJson

    fun clearAccountCache(requestId: String) {
        val cookies = CookieManager.getInstance()
        // Cookie removal is asynchronous, so the rest of the clearing and the report run in its
        // callback. JSONObject.quote turns requestId into a JavaScript string literal, keeping any
        // quotes in it inside the string.
        cookies.removeAllCookies {
            val cleared = try {
                cookies.flush()
                WebStorage.getInstance().deleteAllData()
                webView.clearCache(true)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            webView.evaluateJavascript("window.onAccountCacheCleared(${JSONObject.quote(requestId)}, $cleared)", null)
        }
    }

    private companion object {
        const val HOME = "file:///android_asset/index.html"
        const val PERMISSION_REQUEST = 1
        const val INSTALL_REQUEST = 2
        const val SAVE_REQUEST = 3
    }
}
