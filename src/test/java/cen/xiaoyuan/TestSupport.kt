/*
 * Shared helpers for the Robolectric UI tests: they drain the main looper, reset stored settings
 * to a returning user, launch MainActivity, reach its fragments, stand up a documents provider and
 * answer the folder picker, and click toolbar and popup items. Each helper that triggers work ends
 * with idle() so the caller sees the settled state. skipIntro must run before startMain, so the
 * activity reads the reset settings. docsFolder must run before pickFolder, which answers with
 * that provider's root.
 */
package cen.xiaoyuan

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.DocumentsContract
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.fragment.PreviewFragment
import cen.xiaoyuan.preference.SettingLiveData
import cen.xiaoyuan.preference.Settings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs what the main looper has queued, a few rounds, so flows and layouts settle. */
fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

/** A user who already accepted the privacy policy and saw every tour. Settings' LiveData live as long as
 *  the process (one Application in the app) and Robolectric keeps them across tests, bound to the first
 *  test's preferences: they are pointed at this test's preferences and reloaded. */
fun skipIntro() {
    val app = RuntimeEnvironment.getApplication()
    SpManager.init(app)
    val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    // The field and loadValue are private to SettingLiveData, so they are reached through
    // reflection and made accessible.
    val field = SettingLiveData::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }
    val load = SettingLiveData::class.java.getDeclaredMethod("loadValue").apply { isAccessible = true }
    Settings::class.java.declaredFields.filter { SettingLiveData::class.java.isAssignableFrom(it.type) }.forEach {
        val live = it.apply { isAccessible = true }.get(Settings) as SettingLiveData<*>
        (field.get(live) as SharedPreferences).unregisterOnSharedPreferenceChangeListener(live)
        field.set(live, prefs)
        prefs.registerOnSharedPreferenceChangeListener(live)
        // loadValue re-reads the value from the newly set preferences, so observers see this
        // test's values rather than those of an earlier test.
        load.invoke(live)
    }
    // Setting these keys to false is what later starts show as accepted and finished (TourTest
    // asserts the same keys read false after the tour).
    SpManager.putBoolean("privacy_policy_show_key", false)
    listOf(Config.MAIN_TAP_TARGET, Config.MENU_TAP_TARGET, Config.ARTICLE_TAP_TARGET, Config.PREVIEW_TAP_TARGET,
        Config.FONT_TAP_TARGET).forEach { SpManager.putBoolean(it, false) }
}

/**
 * setup() drives the activity through create, start and resume; the idle() that follows lets the
 * work it queued finish.
 */
fun startMain(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

/** The fragment the nav host shows now. */
fun MainActivity.navFragment(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment!!

/** A documents provider over a fresh directory, as a folder picker would return. */
fun docsFolder(name: String): File {
    // The directory is relative to the working directory and is emptied each time, so every test
    // starts with an empty folder.
    val root = File("target/docs/$name").apply { deleteRecursively(); mkdirs() }
    TestDocsProvider.rootDir = root
    // The provider gets MANAGE_DOCUMENTS read and write permissions and grants URI permissions. It
    // is handed to DocsBridge.inner, and DocsBridge itself is then registered under the same
    // authority.
    DocsBridge.inner = Robolectric.buildContentProvider(TestDocsProvider::class.java).create(ProviderInfo().apply {
        authority = TestDocsProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = Manifest.permission.MANAGE_DOCUMENTS
    }).get()
    Robolectric.buildContentProvider(DocsBridge::class.java).create(TestDocsProvider.AUTHORITY)
    return root
}

/** Answers the folder picker the activity started last with the documents provider's root. */
fun Activity.pickFolder() {
    // nextStartedActivityForResult takes the most recent recorded start, so the result is
    // delivered to that request.
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK,
        Intent().setData(DocumentsContract.buildTreeDocumentUri(TestDocsProvider.AUTHORITY, TestDocsProvider.ROOT_ID)))
    idle()
}

val MainActivity.preview get() = supportFragmentManager.findFragmentById(R.id.preview) as PreviewFragment

/** Clicks the preview toolbar's button for the menu item [id], as a user does. */
fun MainActivity.toolbarButton(id: Int) {
    ((preview.binding.toolbar.menu.findItem(id).actionView as LinearLayoutCompat)[0] as FloatingActionButton).performClick()
    idle()
}

/** Runs the main looper until [done] holds: Room and file work run on other threads. */
fun waitFor(done: () -> Boolean) {
    // Up to 300 rounds of a 20 ms sleep plus idle, about six seconds, before the final assertion
    // fails with "timed out".
    repeat(300) { if (done()) return; Thread.sleep(20); idle() }
    assertTrue("timed out", done())
}

/** Picks [itemId] in the popup menu shown last. */
fun pickPopupItem(itemId: Int) {
    // Depth-first search that returns the first ListView at or below this view group.
    fun ViewGroup.list(): ListView? = this as? ListView ?: children.filterIsInstance<ViewGroup>().firstNotNullOfOrNull { it.list() }
    val menu = (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup).list()!!
    // first throws if no item has itemId, so a missing menu entry fails the test here.
    val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == itemId }
    menu.performItemClick(null, position, 0)
    idle()
}
