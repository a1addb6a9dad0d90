package cen.xiaoyuan

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.DocumentsContract
import androidx.fragment.app.Fragment
import cen.xiaoyuan.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs what the main looper has queued, a few rounds, so flows and layouts settle. */
fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

/** A user who already accepted the privacy policy and saw every tour. */
fun skipIntro() {
    SpManager.init(RuntimeEnvironment.getApplication())
    SpManager.putBoolean("privacy_policy_show_key", false)
    listOf(Config.MAIN_TAP_TARGET, Config.MENU_TAP_TARGET, Config.ARTICLE_TAP_TARGET, Config.PREVIEW_TAP_TARGET,
        Config.FONT_TAP_TARGET).forEach { SpManager.putBoolean(it, false) }
}

fun startMain(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

/** The fragment the nav host shows now. */
fun MainActivity.navFragment(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment!!

/** A documents provider over a fresh directory, as a folder picker would return. */
fun docsFolder(name: String): File {
    val root = File("target/docs/$name").apply { deleteRecursively(); mkdirs() }
    TestDocsProvider.rootDir = root
    Robolectric.buildContentProvider(TestDocsProvider::class.java).create(ProviderInfo().apply {
        authority = TestDocsProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
    })
    return root
}

/** Answers the folder picker the activity started last with the documents provider's root. */
fun Activity.pickFolder() {
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK,
        Intent().setData(DocumentsContract.buildTreeDocumentUri(TestDocsProvider.AUTHORITY, TestDocsProvider.ROOT_ID)))
    idle()
}
