/*
 * Gets a replacement Android package for this app, either by downloading it from a URL or by
 * decoding Base64 text, and checks it against the installed app before handing it to the system
 * installer. Each stage is reported as a JSON status string through sendToPage. Network and disk
 * work runs on one background thread, and results come back to the UI thread through onUi. The
 * busy flag, activeUrl and activeRelease describe the one update in progress. The preference keys
 * cached-url, cached-release and pending keep a verified package usable after the activity is
 * left, so resumePending can continue it later.
 */
package com.aldatra.archmaths

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The four callbacks are this class's only outputs: permission request, installer launch with the
 * verified file, and status delivery to the page.
 */
internal class AppUpdateInstaller(private val activity: Activity, private val requestPermission: () -> Unit,
private val launchInstaller: (File) -> Unit, private val sendToPage: (String) -> Unit) {
 /**
  * A single thread means downloads and validations never overlap, so download.apk and
  * arch-update.apk are never written by two jobs at once.
  */
 private val executor = Executors.newSingleThreadExecutor(); private val preferences: SharedPreferences = activity.getSharedPreferences("app-update", Context.MODE_PRIVATE)
 private val directory = File(activity.cacheDir, "updates"); private val archive = File(directory, "arch-update.apk")
 private var busy = false; private var activeUrl = ""; private var activeRelease = ""
 /**
  * This is volatile because publish can run on the executor thread during a download and write it
  * there while other threads read it.
  */
 @Volatile var statusJson = """{"state":"idle","message":""}"""; private set
 fun start(rawUrl: String, release: String = "") {
  val url = try {
   // A non-empty release must be 1 to 16 digits with no leading zero. For example, "42" passes,
   // while "0" and "042" fail.
   if (release.isNotEmpty() && !Regex("[1-9][0-9]{0,15}").matches(release)) throw IllegalArgumentException("更新版本标识无效")
   ApkUpdatePolicy.resolveUrl(rawUrl)
  }
  catch (error: Exception) { return publish("failed", error.message ?: "更新地址无效", rawUrl, release = release) }
  if (busy) {
   // An identical repeated request only re-sends the current status. A different request fails
   // with remember = false, so the status of the running update is not overwritten.
   if (url == activeUrl && release == activeRelease) return sendToPage(statusJson)
   return publish("failed", "已有更新正在处理，请稍候重试", url, remember = false, release = release)
  }
  activeUrl = url; activeRelease = release; busy = true
  // A cached archive for the same URL and release skips the download but is still validated again.
  if (archive.isFile && ApkUpdatePolicy.canReuseCachedApk(url, release, preferences.getString("cached-url", null),
   preferences.getString("cached-release", null))) return validateAndContinue(url)
  // Pending is cleared before the old archive can be replaced, so resumePending will not act on a
  // half-finished download.
  preferences.edit().putBoolean("pending", false).apply()
  publish("downloading", "正在下载安装包…", url, 0)
  executor.execute {
   val temporary = File(directory, "download.apk")
   try {
    if (!directory.isDirectory && !directory.mkdirs()) error("无法创建更新缓存")
    download(url, temporary); validate(temporary)
    // The rename happens only after validation, so arch-update.apk only ever holds a package that
    // passed validate(). After a successful rename, the finally block finds no temporary file to
    // delete.
    if (!temporary.renameTo(archive)) error("无法保存安装包")
    preferences.edit().putString("cached-url", url).putString("cached-release", release).putBoolean("pending", true).apply()
    onUi { continueInstallation(url) }
   } catch (error: Exception) { onUi { busy = false; publish("failed", error.message ?: "更新下载失败，请重试", url) } }
   finally { temporary.delete() }
  }
 }
 fun startBase64(content: String) {
  if (busy) return sendToPage(statusJson)
  // The literal "legacy-apk" stands in the URL fields. The release is empty, so only the same
  // marker can match the cache later.
  busy = true; activeUrl = "legacy-apk"; activeRelease = ""; preferences.edit().putBoolean("pending", false).apply()
  publish("validating", "正在准备安装包…", activeUrl)
  executor.execute {
   val temporary = File(directory, "download.apk")
   try {
    // Longer Base64 text would decode to more than the allowed package size
    if (content.length > 357913957) throw IllegalArgumentException("安装包超过大小限制")
    if (!directory.isDirectory && !directory.mkdirs()) error("无法创建更新缓存")
    FileOutputStream(temporary).use { it.write(Base64.decode(content, Base64.DEFAULT)) }
    validate(temporary); if (!temporary.renameTo(archive)) error("无法保存安装包")
    preferences.edit().putString("cached-url", activeUrl).putString("cached-release", "").putBoolean("pending", true).apply()
    onUi { continueInstallation(activeUrl) }
   } catch (error: Exception) { onUi { busy = false; publish("failed", error.message ?: "安装包无法读取", activeUrl) } }
   finally { temporary.delete() }
  }
 }
 /**
  * Follows redirects by hand, at most 6 requests in total. Redirects on attempts 0 to 4 are
  * resolved against the current URL, and a sixth redirect fails.
  */
 private fun download(initial: String, target: File) {
  var current = initial
  repeat(6) {
   val connection = (URL(current).openConnection() as HttpURLConnection).apply {
    // Identity encoding keeps Content-Length equal to the bytes written to disk, which the
    // completeness check at the end relies on.
    connectTimeout = 15_000; readTimeout = 60_000; instanceFollowRedirects = false; setRequestProperty("Accept-Encoding", "identity")
   }
   try {
    val code = connection.responseCode
    if (code in setOf(301, 302, 303, 307, 308)) {
     if (it >= 5) error("更新地址重定向次数过多")
     current = ApkUpdatePolicy.resolveUrl(connection.getHeaderField("Location") ?: error("更新地址缺少重定向目标"), current); return@repeat
    }
    if (code != HttpURLConnection.HTTP_OK) error("安装包下载失败（HTTP $code），请重试")
    // The value is -1 when the server sends no length. In that case only the running byte count
    // enforces MAX_APK_BYTES, and no percentage is shown.
    val expected = connection.contentLengthLong
    if (expected > ApkUpdatePolicy.MAX_APK_BYTES) throw IllegalArgumentException("安装包超过大小限制")
    var downloaded = 0L; var reported = 0L
    connection.inputStream.use { input -> FileOutputStream(target).use { output ->
     val buffer = ByteArray(64 * 1024); var completed = false
     // The loop watches for thread interruption, which close() causes through shutdownNow. If it
     // exits without reaching end of stream, completed stays false and the download fails.
     while (!Thread.currentThread().isInterrupted) {
      val read = input.read(buffer); if (read < 0) { output.fd.sync(); completed = true; break }
      downloaded += read; if (downloaded > ApkUpdatePolicy.MAX_APK_BYTES) throw IllegalArgumentException("安装包超过大小限制")
      output.write(buffer, 0, read); val now = System.currentTimeMillis()
      // Progress is sent at most every 250 ms. Because reported starts at 0, the first chunk
      // always reports. For example, 3 MB of 12 MB gives 25%.
      if (now - reported >= 250) {
       reported = now; val percent = if (expected > 0) (downloaded * 100 / expected).toInt() else null
       publish("downloading", if (percent == null) "正在下载安装包…" else "正在下载安装包… $percent%", initial, percent)
      }
     }
     if (!completed) throw InterruptedIOException("更新下载已中断")
    } }
    ApkUpdatePolicy.checkSize(downloaded); if (expected >= 0 && expected != downloaded) error("安装包下载不完整，请重试")
    // Statuses keep the caller's original URL, not the redirect target, so they match activeUrl.
    publish("validating", "正在校验安装包…", initial, 100); return
   } finally { connection.disconnect() }
  }
 }
 @Suppress("DEPRECATION")
 private fun validate(file: File) {
  ApkUpdatePolicy.checkSize(file.length()); val manager = activity.packageManager
  val archiveInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) manager.getPackageArchiveInfo(file.path,
   PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
  else manager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
  if (archiveInfo == null) throw IllegalArgumentException("安装包格式无效或下载不完整")
  val installedInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) manager.getPackageInfo(activity.packageName,
   PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
  else manager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
  // Each certificate becomes a lowercase SHA-256 hex string. The archive's signing history and
  // both packages' content signers are compared as sets by checkIdentity.
  val history = archiveInfo.signingInfo?.signingCertificateHistory.orEmpty().map {
   MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } }.toSet()
  fun signers(info: PackageInfo) = info.signingInfo?.apkContentsSigners.orEmpty().map {
   MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } }.toSet()
  val multiple = installedInfo.signingInfo?.hasMultipleSigners() == true || archiveInfo.signingInfo?.hasMultipleSigners() == true
  ApkUpdatePolicy.checkIdentity(archiveInfo.packageName, archiveInfo.longVersionCode, installedInfo.packageName,
   installedInfo.longVersionCode, signers(installedInfo), signers(archiveInfo), history, multiple)
 }
 /**
  * On failure, the cached archive and all three preference keys are removed, so a rejected package
  * is never offered again.
  */
 private fun validateAndContinue(url: String) = executor.execute {
  try { validate(archive); onUi { continueInstallation(url) } }
  catch (error: Exception) { archive.delete(); preferences.edit().remove("cached-url").remove("cached-release").remove("pending").apply()
   onUi { busy = false; publish("failed", error.message ?: "安装包校验失败，请重试", url) } }
 }
 /**
  * Pending is set first so that a stop for lifecycle or permission reasons leaves the archive
  * resumable. It is cleared just before the installer opens, so returning from it does not
  * relaunch it.
  */
 private fun continueInstallation(url: String) {
  preferences.edit().putBoolean("pending", true).apply()
  val lifecycle = (activity as? LifecycleOwner)?.lifecycle
  // If the activity is not resumed, or is not a LifecycleOwner, busy is released and the state
  // becomes ready, waiting for resumePending.
  if (lifecycle == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
   busy = false; return publish("ready", "安装包已下载，返回 Arch 后将自动继续安装", url)
  }
  if (!activity.packageManager.canRequestPackageInstalls()) {
   publish("awaiting_permission", "请允许 Arch 安装应用，返回后将自动继续安装", url)
   // Busy stays true while the permission page is open, until permissionReturned clears it.
   try { requestPermission() } catch (_: Exception) { busy = false; publish("failed", "无法打开安装授权页面，请在系统设置中允许 Arch 安装应用", url) }
   return
  }
  try { preferences.edit().putBoolean("pending", false).apply(); publish("installing", "已打开系统安装确认界面，请确认更新", url); launchInstaller(archive) }
  catch (_: Exception) { busy = false; publish("failed", "无法打开系统安装器，请重试", url) }
 }
 fun permissionReturned() {
  // Busy must be cleared first, because resumePending returns immediately while busy is set.
  busy = false
  if (activity.packageManager.canRequestPackageInstalls()) resumePending()
  else publish("permission_denied", "尚未允许安装应用，可点击更新重新授权", activeUrl)
 }
 /**
  * Does nothing when busy or when nothing is pending. It also returns silently if the install
  * permission is still missing, leaving pending set.
  */
 fun resumePending() {
  if (busy || !preferences.getBoolean("pending", false)) return
  if (!archive.isFile) {
   // If the archive file is gone, for example because the cache was cleared, the saved keys are
   // dropped and the user is asked to download again.
   val url = activeUrl.ifEmpty { preferences.getString("cached-url", "").orEmpty() }
   preferences.edit().remove("pending").remove("cached-url").remove("cached-release").apply()
   return publish("failed", "安装缓存已清理，请重新下载更新", url)
  }
  if (!activity.packageManager.canRequestPackageInstalls()) return
  // The URL and release are restored from preferences, so statuses after a restart still name the
  // cached update.
  activeUrl = preferences.getString("cached-url", "").orEmpty(); activeRelease = preferences.getString("cached-release", "").orEmpty()
  busy = true; validateAndContinue(activeUrl)
 }
 fun installerReturned(resultCode: Int) {
  busy = false
  publish(if (resultCode == Activity.RESULT_OK) "completed" else "cancelled",
   if (resultCode == Activity.RESULT_OK) "系统安装流程已完成" else "安装已取消，可点击更新再次安装", activeUrl)
 }
 /**
  * Actions posted after the activity is destroyed are dropped, including their busy resets and
  * page messages.
  */
 private fun onUi(action: () -> Unit) = activity.runOnUiThread { if (!activity.isDestroyed) action() }
 /**
  * An example payload is {"state":"downloading","message":…,"url":…,"release":"","progress":0}.
  * The release default reads activeRelease at the moment of the call.
  */
 private fun publish(state: String, message: String, url: String, progress: Int? = null, remember: Boolean = true,
 release: String = activeRelease) {
  val payload = JSONObject().put("state", state).put("message", message).put("url", url).put("release", release)
   .also { if (progress != null) it.put("progress", progress) }.toString()
  if (remember) statusJson = payload; onUi { sendToPage(payload) }
 }
 /**
  * shutdownNow interrupts a running download, which the read loop notices and then fails.
  */
 fun close() { executor.shutdownNow() }
}
