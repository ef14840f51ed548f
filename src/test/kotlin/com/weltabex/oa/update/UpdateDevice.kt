package com.weltabex.oa.update

import android.app.Application
import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.weltabex.oa.AppRule
import java.io.File
import java.util.jar.JarFile
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The device's part of the in-app update, played through Robolectric's shadows: the installed app
 * signed with the release key (target/update/release.cer, the key the stand-in's APK is signed
 * with), the "install unknown apps" permission, coming back from another screen, a killed process.
 */
class UpdateDevice(private val signed: Boolean = true) : ExternalResource() {
    private val packages get() = shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)

    override fun before() {
        // AndroidViewModelFactory keeps the first Application it is given and FileProvider the first
        // files root: a process has one Application, but under Robolectric each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Not yet allowed to install apps; Robolectric's reset leaves an earlier test's answer here.
        packages.setCanRequestPackageInstalls(false)
        if (signed) packages.getInternalMutablePackageInfo("com.weltabex.oa").signingInfo = signingInfo(listOf(File("target/update/release.cer").readBytes()))
    }

    fun allowInstall() = packages.setCanRequestPackageInstalls(true)

    /** The user leaves for another screen (the settings, the installer) and comes back. */
    fun comeBack(app: AppRule) {
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
    }

    /** The process is killed and the app starts again: a new ViewModel, the same files and preferences. */
    fun restart(app: AppRule) {
        app.compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }.recreate()
    }
}

private fun signingInfo(certificates: List<ByteArray>) =
    SigningInfo().also { info -> shadowOf(info).setSignatures(certificates.map(::Signature).toTypedArray()) }

/**
 * Robolectric parses an APK's manifest but cannot read its v1 signature (StrictJarFile's native zip
 * reader is missing), so the JDK's jar verifier reads the signers of the same file.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ApkSigners : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, 0)?.apply {
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) signingInfo = signingInfo(signers(File(archiveFilePath)))
        }

    private fun signers(apk: File): List<ByteArray> = JarFile(apk).use { jar ->
        val entry = jar.getJarEntry("AndroidManifest.xml")
        jar.getInputStream(entry).use { it.readBytes() }
        entry.codeSigners.orEmpty().map { it.signerCertPath.certificates.first().encoded }
    }
}
