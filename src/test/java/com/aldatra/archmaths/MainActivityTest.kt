/*
 * Drives MainActivity and PdfViewerActivity through the bridge object the activity registers, as
 * the page's script would. The system dialogs they start are answered with shadow results. What
 * reaches the page is read from the WebView's last evaluated script. Saves and downloads finish on
 * other threads, so tests poll with waitFor, idling the main looper until a toast or page status
 * appears. Loopback HTTP and HTTPS servers serve a fixed 4096-byte body. Package archive info and
 * signatures are faked through the shadow package manager, and the init block resets state that
 * survives between tests.
 */
package com.aldatra.archmaths

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

private const val HOME = "file:///android_asset/index.html"
private const val APK_MIME = "application/vnd.android.package-archive"
/**
 * The installer must be handed this FileProvider URI, which names arch-update.apk under the
 * provider's updates root.
 */
private const val ARCHIVE_URI = "content://com.aldatra.archmaths.fileprovider/updates/arch-update.apk"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets a fresh activity, which setup drives through create, start and resume.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.myWebView)!!
    /**
     * This is the bridge object the activity registered on its WebView; tests call its methods
     * directly.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("Android") as PdfBridge
    private val packages = shadowOf(activity.packageManager)
    /**
     * The body is 4096 bytes with values 0 to 255 repeating, and saved copies are compared with it
     * byte for byte.
     */
    private val apk = ByteArray(4096) { it.toByte() }

    init {
        // Both outlive a test here: the permission flag, and FileProvider's roots under the last test's cache directory.
        packages.setCanRequestPackageInstalls(false)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The running app and both parsed archives carry the same single signature, so downloads
        // pass the identity check unless a test re-signs the archives.
        packages.getInternalMutablePackageInfo(activity.packageName).signingInfo = signing("0a0b")
        archive(signing("0a0b"))
    }

    @Test
    fun startsOnBuiltinPage() {
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }

    @Test
    fun onlinePageShowsControlsErrorRetryAndReturn() {
        val controls = activity.findViewById<View>(R.id.onlineNavigationControls)!!
        val status = activity.findViewById<TextView>(R.id.onlineNavigationStatus)!!
        val client = shadowOf(webView).webViewClient
        // An online URL shows the controls. A subframe error then keeps the URL in the status,
        // while a main-frame error replaces it with the error text.
        client.onPageStarted(webView, "https://example.org/", null)
        assertEquals(View.VISIBLE, controls.visibility)
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        client.onReceivedError(webView, request(mainFrame = false), error)
        assertEquals("https://example.org/", status.text.toString())
        client.onReceivedError(webView, request(mainFrame = true), error)
        assertEquals(activity.getString(R.string.online_navigation_error), status.text.toString())
        activity.findViewById<View>(R.id.retryOnlinePage)!!.performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        activity.findViewById<View>(R.id.returnToBuiltinPage)!!.performClick()
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, controls.visibility)
    }

    @Test
    fun clipboardWriteThenRead() {
        bridge.clipboardWrite("π ≈ 3.14")
        assertEquals("π ≈ 3.14", bridge.clipboardRead())
    }

    @Test
    fun requestDownloadSavesServedBody() {
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/table.csv") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
        try {
            bridge.requestDownload("http://127.0.0.1:${server.address.port}/table.csv", "table.csv")
            // The body is written on a worker thread, so the test waits for the success toast
            // before reading the saved bytes.
            val saved = answerSaveDialog(Activity.RESULT_OK, "table.csv")
            waitFor { ShadowToast.getTextOfLatestToast() == "文件已保存" }
            assertArrayEquals(apk, saved.toByteArray())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun downloadFileWritesDecodedBytesAndCancelWritesNothing() {
        val content = Base64.encodeToString("笔记".toByteArray(), Base64.DEFAULT)
        bridge.downloadFile("notes.txt", content, "text/plain")
        assertEquals("text/plain", shadowOf(activity).peekNextStartedActivityForResult().intent.type)
        val saved = answerSaveDialog(Activity.RESULT_OK, "notes.txt")
        waitFor { ShadowToast.getTextOfLatestToast() == "文件已保存" }
        assertEquals("笔记", saved.toString("UTF-8"))
        bridge.downloadFile("notes.txt", content, "text/plain")
        val cancelled = answerSaveDialog(Activity.RESULT_CANCELED, "notes.txt")
        // A cancel posts no toast to wait for; the pause and idle let any queued work run before
        // the test checks that nothing was written.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, cancelled.size())
    }

    @Test
    fun clearAccountCacheRemovesCookiesAndTellsPage() {
        CookieManager.getInstance().setCookie("https://example.org", "session=1")
        assertTrue(bridge.clearAccountCache("r1"))
        // The cookie-removal callback, which clears the rest and reports to the page, is only seen
        // after the main looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(CookieManager.getInstance().getCookie("https://example.org"))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals("window.onAccountCacheCleared(\"r1\", true)", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun previewPdfShowsEveryPage() {
        bridge.previewPdf("test.pdf")
        val intent = shadowOf(activity).nextStartedActivity
        // The viewer is built from the intent that previewPdf started; the bundled test.pdf is
        // expected to yield two page views.
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        val content = viewer.findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals(2, ((content.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout).childCount)
        assertEquals("test.pdf", viewer.title)
    }

    @Test
    fun missingPdfClosesViewer() {
        val intent = Intent().putExtra("pdf_file_name", "missing.pdf")
        // The missing asset finishes the viewer inside onCreate, with a toast naming the file.
        assertTrue(Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get().isFinishing)
        assertEquals("找不到文件：missing.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun installUpdateDownloadsAsksPermissionAndInstalls() {
        // Install permission starts off (see init). The page shows downloading at once, and after
        // the background download the update stops at awaiting_permission and opens the settings
        // screen.
        https(200) { url ->
            assertTrue(bridge.installUpdate(url, "7"))
            assertTrue(page().contains("\"state\":\"downloading\""))
            waitFor { page().contains("awaiting_permission") }
        }
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.aldatra.archmaths", settings.dataString)
        packages.setCanRequestPackageInstalls(true)
        // The settings screen returns RESULT_CANCELED, yet the flow still moves on to the
        // installer once the permission flag is true.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        val installer = installerIntent()
        assertEquals(ARCHIVE_URI, installer.dataString)
        assertTrue(installer.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false))
        // A RESULT_OK from the installer marks the update completed, both in the page callback and
        // in getUpdateStatus.
        shadowOf(activity).receiveResult(installer, Activity.RESULT_OK, null)
        assertTrue(page().contains("\"state\":\"completed\""))
        assertTrue(bridge.getUpdateStatus().contains("\"state\":\"completed\""))
    }

    @Test
    fun legacyArchApkWaitsForResumeThenInstalls() {
        // The activity is paused before the APK arrives, so the update waits at ready until resume
        // starts the installer.
        packages.setCanRequestPackageInstalls(true)
        controller.pause()
        // This file name and APK MIME type, passed to downloadFile, reach the updater; the next
        // started activity is the installer, not a save dialog.
        bridge.downloadFile("Arch-2.apk", Base64.encodeToString(apk, Base64.DEFAULT), APK_MIME)
        waitFor { page().contains("\"state\":\"ready\"") }
        controller.resume()
        assertEquals(ARCHIVE_URI, installerIntent().dataString)
    }

    @Test
    fun installerFailuresReachThePage() {
        // A release of 007 is rejected before any download: the message is on the page without
        // waiting.
        bridge.installUpdate("https://cdn.example/Arch.apk", "007")
        assertTrue(page().contains("更新版本标识无效"))
        https(404) { url ->
            bridge.installUpdate(url, "")
            waitFor { page().contains("\"failed\"") }
        }
        assertTrue(page().contains("HTTP 404"))
        // Re-signing both archives with a different signature makes the downloaded file fail the
        // signature check.
        archive(signing("0c0d"))
        https(200) { url ->
            bridge.installUpdate(url, "8")
            waitFor { page().contains("\"failed\"") }
        }
        assertTrue(page().contains("安装包签名与当前应用不兼容"))
    }

    @Test
    fun updatePolicyRules() {
        // A leading space and the fragment are dropped, and a relative path resolves against the
        // default host. When a base is given, ../Arch.apk from its v1/ folder climbs to the host
        // root.
        assertEquals("https://app.example/files/Arch.apk", ApkUpdatePolicy.resolveUrl(" files/Arch.apk#top"))
        assertEquals("https://cdn.example/Arch.apk", ApkUpdatePolicy.resolveUrl("../Arch.apk", "https://cdn.example/v1/"))
        // Blank input, plain http and a URL with user info are all refused.
        for (bad in listOf(" ", "http://cdn.example/Arch.apk", "https://me@cdn.example/Arch.apk")) {
            assertThrows(IllegalArgumentException::class.java) { ApkUpdatePolicy.resolveUrl(bad) }
        }
        // MAX_APK_BYTES itself is allowed; zero and one byte more are refused.
        ApkUpdatePolicy.checkSize(ApkUpdatePolicy.MAX_APK_BYTES)
        assertThrows(IllegalArgumentException::class.java) { ApkUpdatePolicy.checkSize(0) }
        assertThrows(IllegalArgumentException::class.java) { ApkUpdatePolicy.checkSize(ApkUpdatePolicy.MAX_APK_BYTES + 1) }
        // arch-12.apk with the APK type counts as a legacy update; the octet-stream type or the
        // name Archive.apk does not.
        assertTrue(ApkUpdatePolicy.isLegacyUpdateFile("arch-12.apk", APK_MIME))
        assertFalse(ApkUpdatePolicy.isLegacyUpdateFile("Arch.apk", "application/octet-stream"))
        assertFalse(ApkUpdatePolicy.isLegacyUpdateFile("Archive.apk", APK_MIME))
        // The helper compares the candidate's package, version and signers against p, 2 and {a}.
        // The cases show these outcomes: an equal version passes and version 1 fails, and an empty
        // candidate set fails. A history lacking a fails. With multiple set, {a} passes while {a,
        // b} fails.
        fun check(pkg: String = "p", version: Long = 2, candidate: Set<String> = setOf("b"),
                  history: Set<String> = setOf("a", "b"), multiple: Boolean = false) =
            ApkUpdatePolicy.checkIdentity(pkg, version, "p", 2, setOf("a"), candidate, history, multiple)
        check()
        check(candidate = setOf("a"), multiple = true)
        for ((failure, message) in listOf<Pair<() -> Unit, String>>(
            { check(pkg = "q") } to "安装包不是 Arch 的更新",
            { check(version = 1) } to "安装包版本低于当前版本",
            { check(candidate = emptySet()) } to "安装包签名无法验证",
            { check(history = setOf("b")) } to "安装包签名与当前应用不兼容",
            { check(candidate = setOf("a", "b"), multiple = true) } to "安装包签名与当前应用不兼容"
        )) assertEquals(message, assertThrows(IllegalArgumentException::class.java, failure).message)
    }

    /** Idles the main looper until [done] holds, for work that ends on a background thread. */
    private fun waitFor(done: () -> Boolean) {
        // Background work gets ten seconds; each pass sleeps 10 ms and then runs whatever has been
        // posted to the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * This returns empty rather than null before any script has run, so contains checks simply
     * fail.
     */
    private fun page() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

    private fun answerSaveDialog(resultCode: Int, fileName: String): ByteArrayOutputStream {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals(fileName, request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val document = Uri.parse("content://documents/$fileName")
        val saved = ByteArrayOutputStream()
        // The stream is registered before the result is delivered, because the activity opens the
        // returned URI on its worker thread right after.
        shadowOf(activity.contentResolver).registerOutputStream(document, saved)
        shadowOf(activity).receiveResult(request.intent, resultCode, Intent().setData(document))
        return saved
    }

    /**
     * The client under test reads only isForMainFrame; the other members just satisfy the
     * interface.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://example.org/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun installerIntent(): Intent {
        waitFor { page().contains("\"state\":\"installing\"") }
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        return intent
    }

    private fun signing(signer: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    private fun archive(signingInfo: SigningInfo) {
        for (name in listOf("download.apk", "arch-update.apk")) {
            // Parsed package info is registered for both names under cache/updates, with this
            // app's package name and version code 2; arch-update.apk is the file ARCHIVE_URI
            // names.
            packages.setPackageArchiveInfo(File(activity.cacheDir, "updates/$name").path, PackageInfo().also {
                it.packageName = activity.packageName
                it.longVersionCode = 2
                it.signingInfo = signingInfo
            })
        }
    }

    /** Serves [apk] over HTTPS on the loopback address, with a certificate that only this test trusts. */
    private fun https(status: Int, run: (String) -> Unit) {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        // One PKCS12 file serves as both key store and trust store, so the client trusts the
        // server's own certificate.
        keys.load(javaClass.getResourceAsStream("/loopback.p12"), password)
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/Arch.apk") { exchange ->
            exchange.sendResponseHeaders(status, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The default factory is swapped so HTTPS connections opened during run trust the loopback
        // certificate. It is restored in finally so later tests keep the normal trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        try {
            run("https://127.0.0.1:${server.address.port}/Arch.apk")
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
            server.stop(0)
        }
    }
}
