package androidx.biometric.internal.ui

import android.app.Activity

/** The fingerprint dialog's activity; its theme is set in AndroidManifest.xml. */
class FingerprintDialogActivity : Activity()
