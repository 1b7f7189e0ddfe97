// Stand-in for the host's APK parser, which returns nothing under Robolectric on SDK 35: an archive's
// package info is what Robolectric's package manager was given for that path (setPackageArchiveInfo).
package com.aldatra.archmaths

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageManager

@Implements(PackageManager::class)
class ShadowArchivePackageManager : ShadowPackageManager() {
    companion object {
        @JvmStatic
        @Implementation
        @Suppress("DEPRECATION")
        fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo? =
            RuntimeEnvironment.getApplication().packageManager.getPackageArchiveInfo(path, flags.value.toInt())
    }
}
