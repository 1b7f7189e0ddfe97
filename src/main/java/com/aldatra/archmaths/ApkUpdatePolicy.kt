/*
 * Validates self-update inputs: it recognizes legacy APK file names, turns update links into
 * absolute HTTPS URLs, bounds download sizes, decides when a cached download can be reused, and
 * checks that a candidate package may replace the installed app. Each check returns a Boolean or
 * throws IllegalArgumentException through require.
 */
package com.aldatra.archmaths

import java.net.URI

object ApkUpdatePolicy {
    /**
     * 256 MiB, which is 268,435,456 bytes.
     */
    const val MAX_APK_BYTES = 256L * 1024L * 1024L

    /**
     * The match covers the whole name and ignores case, so Arch.apk and ARCH-12.apk pass, while
     * MyArch.apk and Arch-.apk fail.
     */
    fun isLegacyUpdateFile(name: String, mime: String): Boolean =
        mime.equals("application/vnd.android.package-archive", true) &&
            Regex("""Arch(?:-\d+)?\.apk""", RegexOption.IGNORE_CASE).matches(name)

    fun resolveUrl(value: String, base: String = "https://app.example/"): String {
        require(value.isNotBlank()) { "更新地址不能为空" }
        val uri = URI(base).resolve(value.trim()).normalize()
        require(uri.scheme.equals("https", true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null) { "更新地址必须使用有效的 HTTPS 链接" }
        return uri.toASCIIString().substringBefore('#')
    }

    fun checkSize(bytes: Long) =
        require(bytes in 1..MAX_APK_BYTES) { "安装包为空或超过大小限制" }

    /**
     * A blank release never allows reuse, even when both URLs and both releases match.
     */
    fun canReuseCachedApk(
        url: String,
        release: String,
        cachedUrl: String?,
        cachedRelease: String?
    ) = release.isNotBlank() && url == cachedUrl && release == cachedRelease

    fun checkIdentity(
        candidatePackage: String,
        candidateVersion: Long,
        installedPackage: String,
        installedVersion: Long,
        installedSigners: Set<String>,
        candidateSigners: Set<String>,
        candidateHistory: Set<String>,
        multipleSigners: Boolean
    ) {
        require(candidatePackage == installedPackage) { "安装包不是 Arch 的更新" }
        require(candidateVersion >= installedVersion) { "安装包版本低于当前版本" }
        require(installedSigners.isNotEmpty() && candidateSigners.isNotEmpty()) { "安装包签名无法验证" }
        // Multi-signer apps need identical signer sets. Single-signer apps accept a rotated key
        // when the candidate's signing history contains the installed signer.
        val compatible = if (multipleSigners) {
            candidateSigners == installedSigners
        } else {
            installedSigners.size == 1 &&
                candidateSigners.size == 1 &&
                candidateHistory.containsAll(installedSigners)
        }
        require(compatible) { "安装包签名与当前应用不兼容" }
    }
}
