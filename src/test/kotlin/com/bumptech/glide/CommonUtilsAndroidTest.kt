/*
 * Runs under Robolectric the CommonUtils jobs that need Android: theme colours, the fingerprint
 * feature, opening a file by intent, exclusion counts, key creation and client building.
 * Activities come from FingerprintDialogActivity so they carry its manifest theme. Features are
 * set on the shadow package manager, and the key test registers the stub key store provider first.
 */
package com.bumptech.glide

import a8.ConnectionListener
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.biometric.internal.ui.FingerprintDialogActivity
import b8.ClientConnection
import b8.ClientSettings
import i2.TimedSource
import java.io.File
import java.security.KeyStore
import java.security.Security
import javax.crypto.SecretKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import z7.ConnectionCallbacks
import z7.ConnectionFailedListener

@RunWith(RobolectricTestRunner::class)
class CommonUtilsAndroidTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * setup takes the activity through create, start and resume, so the activity is themed and can
     * start other activities.
     */
    private fun activity() = Robolectric.buildActivity(FingerprintDialogActivity::class.java).setup().get()

    @Test
    fun resolveThemeColorOfActivityTheme() {
        val activity = activity()
        // toInt keeps the ARGB bits as a negative Int because the alpha byte is FF; the Long
        // literal on its own would not equal an Int result.
        assertEquals(0xFF3F51B5.toInt(), CommonUtils.resolveThemeColor(activity, android.R.attr.colorAccent))
        // The test expects 0 for textColor, so for this attribute in this theme resolveThemeColor
        // gives 0 rather than throwing.
        assertEquals(0, CommonUtils.resolveThemeColor(activity, android.R.attr.textColor))
    }

    @Test
    fun hasFingerprintFeature() {
        // Robolectric reports no system feature until a test adds one, so the first call gives
        // false.
        assertFalse(CommonUtils.hasFingerprintFeature(context))
        shadowOf(context.packageManager).setSystemFeature("android.hardware.fingerprint", true)
        assertTrue(CommonUtils.hasFingerprintFeature(context))
        assertFalse(CommonUtils.hasFingerprintFeature(null))
    }

    @Test
    fun openFileWithIntentThroughFileProvider() {
        val activity = activity()
        val file = File(activity.filesDir, "report.txt").apply { writeText("hi") }
        assertTrue(CommonUtils.openFileWithIntent(activity, file.path, "text/plain"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("text/plain", intent.type)
        // Only the part after the authority comes from the file: filesDir maps to a files root, so
        // report.txt becomes files/report.txt.
        assertEquals(Uri.parse("content://com.bumptech.glide.com.bbflight.background_downloader.fileprovider/files/report.txt"), intent.data)
        // The grant flag lets the app that handles the intent read the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(CommonUtils.openFileWithIntent(activity, "content://other/file", "text/plain"))
        assertEquals(Uri.parse("content://other/file"), shadowOf(activity).nextStartedActivity.data)
        // A path outside every provider root gives false rather than an exception.
        assertFalse(CommonUtils.openFileWithIntent(activity, "/outside/the/roots.txt", "text/plain"))
    }

    @Test
    fun computeStatsCountsEntriesExcludedNow() {
        // Index 1 stays excluded for one more second. The zeros lie in the past, so those entries
        // are not excluded.
        val excludedUntil = longArrayOf(0, SystemClock.elapsedRealtime() + 1000, 0)
        val stats = CommonUtils.computeStats(object : TimedSource {
            override fun length() = excludedUntil.size
            override fun isExcluded(index: Int, nowMs: Long) = excludedUntil[index] > nowMs
        })
        // The test expects one location with none excluded, and three entries of which one, index
        // 1, is excluded.
        assertEquals(listOf(1, 0, 3, 1), listOf(stats.numberOfLocations, stats.numberOfExcludedLocations,
            stats.numberOfEntries, stats.numberOfExcludedEntries))
    }

    @Test
    fun createAesGcmKeyInAndroidKeyStore() {
        // The JVM has no AndroidKeyStore provider, so the stub is added before createAesGcmKey
        // asks for an AES KeyGenerator of that name.
        Security.addProvider(AndroidKeyStoreProvider())
        CommonUtils.createAesGcmKey("session-key")
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = keyStore.getKey("session-key", null) as SecretKey
        assertEquals("AES", key.algorithm)
        assertEquals(32, key.encoded.size)
    }

    /**
     * Utils supplies isInitialized and findViewById and leaves buildClient as CommonUtils has it,
     * which the last assertion relies on.
     */
    private open class Utils : CommonUtils() {
        override val isInitialized = true
        override fun findViewById(id: Int): View? = null
    }

    /**
     * One object fills every listener role, so the test can see the same instance reach both
     * parameters.
     */
    private class Listener : ConnectionCallbacks, ConnectionFailedListener, ConnectionListener

    @Test
    fun buildClientFromOptionsHandsListenersOn() {
        val connection = object : ClientConnection {}
        val settings = object : ClientSettings {}
        val listener = Listener()
        val received = mutableListOf<Any?>()
        val utils = object : Utils() {
            override fun buildClient(context: Context, looper: Looper, clientSettings: ClientSettings, options: Any?,
                callbacks: ConnectionListener, failedListener: ConnectionListener): ClientConnection {
                received.addAll(listOf(clientSettings, options, callbacks, failedListener))
                return connection
            }
        }
        val looper = Looper.getMainLooper()
        assertSame(connection, utils.buildClientFromOptions(context, looper, settings, "options", listener, listener))
        assertEquals(listOf(settings, "options", listener, listener), received)
        // The base buildClient throws UnsupportedOperationException, and buildClientFromOptions
        // lets it through, here with null options.
        assertThrows(UnsupportedOperationException::class.java) {
            Utils().buildClientFromOptions(context, looper, settings, null, listener, listener)
        }
    }
}
