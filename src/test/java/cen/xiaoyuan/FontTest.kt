/*
 * Tests font selection under Robolectric: TTF files read from a picked documents folder, font
 * plugin packages installed into the shadow package manager, keeping the choice across restarts,
 * resetting it, and the list builder on its own. The helpers open the font screen, read the
 * adapter's current list, build header labels from the same resources the app uses, and click rows
 * after a manual layout. A chosen font is checked three ways: the view model's typeface, the copy
 * in temp.ttf, and the FONT_FILE preference.
 */
package cen.xiaoyuan

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import org.robolectric.Robolectric
import android.content.pm.PackageInfo
import android.graphics.Typeface
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import android.view.View
import androidx.core.view.get
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.apaters.FontAdapter
import cen.xiaoyuan.apaters.FontListItem
import cen.xiaoyuan.data.FontListItemCreator
import cen.xiaoyuan.data.FontType
import cen.xiaoyuan.fragment.FontFragment
import cen.xiaoyuan.fragment.PreviewFragment
import cen.xiaoyuan.viewmodel.MainViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Fonts: TTF files from a chosen folder, font plugin apps, keeping the choice, resetting it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class FontTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dejavu = File("/usr/share/fonts/truetype/dejavu")   // fonts-dejavu-core, installed by .ci/run


    private fun MainActivity.model() = ViewModelProvider(this)[MainViewModel::class.java]

    private fun MainActivity.openFonts(): FontFragment {
        toolbarButton(R.id.action_select_font)
        return navFragment() as FontFragment
    }

    private val FontFragment.list get() = requireView().findViewById<RecyclerView>(R.id.font_list)
    private val FontFragment.items get() = (list.adapter as FontAdapter).currentList
    private fun FontFragment.label(type: FontType) =
        items.filterIsInstance<FontListItem.TypeHeader>().single { it.header.fontType == type }.header.label(app)
    /**
     * Builds the expected header label from the same string resource; for example
     * count(FontType.TTF, 2) is the TTF header showing 2.
     */
    private fun count(type: FontType, n: Int) =
        app.getString(R.string.header_label_with_count, app.getString(type.stringId), n)

    private fun FontFragment.clickRow(position: Int) {
        list.scrollToPosition(position)
        // A manual measure and layout at the current size binds the holder at the scrolled-to
        // position without waiting for a frame.
        list.measure(0, 0); list.layout(0, 0, list.width, list.height)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun FontFragment.menu(id: Int) {
        requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    @Test
    fun pickFolderUseFontKeepAndReset() {
        skipIntro()
        // Two font files and one text file go into the folder; only the two .ttf files are
        // expected in the count.
        val folder = docsFolder("fonts")
        listOf("DejaVuSans.ttf", "DejaVuSerif.ttf").forEach { File(dejavu, it).copyTo(File(folder, it)) }
        File(folder, "notes.txt").writeText("not a font")
        var activity = startMain()
        var fonts = activity.openFonts()
        fonts.menu(R.id.action_font_folder)
        activity.pickFolder()
        waitFor { fonts.label(FontType.TTF) == count(FontType.TTF, 2) }
        // Row 0 is the TTF header. Expanding it brings the list to 4 items, and the two files are
        // among them.
        fonts.clickRow(0)
        waitFor { fonts.items.size == 4 }
        val files = fonts.items.filterIsInstance<FontListItem.TypeTTF>()
        assertEquals(listOf("DejaVuSans.ttf", "DejaVuSerif.ttf"), files.map { it.documentFile.name })
        // Choosing the second file loads it as the typeface, copies it byte for byte in length to
        // temp.ttf, and stores its lower-cased name.
        fonts.clickRow(fonts.items.indexOf(files[1]))
        assertNotEquals(Typeface.DEFAULT, activity.model().typeface.value)
        assertEquals(File(folder, "DejaVuSerif.ttf").length(), File(app.filesDir, "temp.ttf").length())
        assertEquals("dejavuserif.ttf", SpManager.getString("FONT_FILE", ""))

        activity = startMain()   // the font and the folder are kept
        assertNotEquals(Typeface.DEFAULT, activity.model().typeface.value)
        assertEquals("dejavuserif.ttf", activity.model().fontName.value)
        fonts = activity.openFonts()
        waitFor { fonts.label(FontType.TTF) == count(FontType.TTF, 2) }

        // Reset brings back Typeface.DEFAULT and stores the default font_name string, shows a
        // dialog, and the default typeface still holds after a restart.
        fonts.menu(R.id.action_font_reset)
        assertEquals(Typeface.DEFAULT, activity.model().typeface.value)
        assertEquals(app.getString(R.string.font_name), SpManager.getString("FONT_FILE", ""))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        activity = startMain()
        assertEquals(Typeface.DEFAULT, activity.model().typeface.value)
    }

    /** A font plugin app, built here with aapt: raw/font and string/font_name in package "<app>.zitie.*". */
    private fun pluginApk(name: String): File {
        // The build directory is wiped first, so every run starts from an empty resource tree.
        val dir = File("target/plugin").apply { deleteRecursively(); File(this, "res/raw").mkdirs(); File(this, "res/values").mkdirs() }
        File(dejavu, "DejaVuSans.ttf").copyTo(File(dir, "res/raw/font.ttf"))
        File(dir, "res/values/strings.xml").writeText("<resources><string name=\"font_name\">$name</string></resources>")
        // The package name is fixed whatever name is passed; only the font_name string changes.
        File(dir, "AndroidManifest.xml").writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" " +
            "package=\"cen.xiaoyuan.zitie.kai\"><application android:label=\"Kai\"/></manifest>")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "kai.apk").directory(dir).inheritIO().start()
        // aapt's exit code must be 0 before kai.apk is used.
        assertEquals(0, aapt.waitFor())
        return File(dir, "kai.apk")
    }

    /** A font plugin app ("<package>.zitie.*") is listed under the plugin header, other apps are not;
     *  tapping it loads its font, its menu exports the font or opens the app's details. */
    @Test
    fun plugin() {
        skipIntro()
        val apk = pluginApk("楷体插件")
        // Both installs point at the same apk, so only the package name decides whether an app is
        // listed as a plugin.
        fun install(name: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; sourceDir = apk.absolutePath }
        })
        install("cen.xiaoyuan.zitie.kai")
        install("org.example.other")
        val activity = startMain()
        val fonts = activity.openFonts()
        // Only the package matching the plugin prefix is counted: 1 of the 2 installed.
        waitFor { fonts.label(FontType.PACKAGE) == count(FontType.PACKAGE, 1) }
        fonts.clickRow(fonts.items.indexOfFirst { it is FontListItem.TypeHeader && it.header.fontType == FontType.PACKAGE })
        waitFor { fonts.items.any { it is FontListItem.TypePackage } }
        val plugins = fonts.items.filterIsInstance<FontListItem.TypePackage>()
        assertEquals(listOf("cen.xiaoyuan.zitie.kai"), plugins.map { it.applicationInfo.packageName })
        fonts.clickRow(fonts.items.indexOf(plugins[0]))
        assertNotEquals(Typeface.DEFAULT, activity.model().typeface.value)
        // For a plugin, FONT_FILE holds its font_name string rather than a file name.
        assertEquals("楷体插件", SpManager.getString("FONT_FILE", ""))
        // The loaded font's size is compared with the raw font resource that was packed into the
        // apk.
        val font = File(apk.parentFile, "res/raw/font.ttf").length()
        assertEquals(font, File(app.filesDir, "temp.ttf").length())

        // "more": export the font into a picked folder, and the system's app-details screen
        val folder = docsFolder("export")
        // Opens the plugin row's overflow menu through its "more" view and picks one item from the
        // popup.
        fun more(item: Int) {
            fonts.list.findViewHolderForAdapterPosition(fonts.items.indexOf(plugins[0]))!!.itemView
                .findViewById<View>(R.id.more).performClick()
            idle()
            pickPopupItem(item)
        }
        more(R.id.action_font_plugin_ttf)
        activity.pickFolder()
        // The exported file is named after the plugin's font_name with a .ttf suffix.
        waitFor { File(folder, "楷体插件.ttf").length() == font }
        more(R.id.action_font_plugin_detail)
        // generateSequence drains every recorded start until null, so the details intent is found
        // even if other activities were started before it.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }
            .any { it.action == android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
    }

    /** Files whose names contain "ttf" (any case) are listed; directories and other files are not. Headers
     *  come in map order, rows only under expanded headers. */
    @Test
    fun folderFilterAndGrouping() {
        skipIntro()
        val folder = docsFolder("filter")
        // Matching ignores case and looks anywhere in the name. Upper.TTF, ttf-readme.txt and
        // nottf count; font.otf and the directory dir.ttf do not, which gives 3.
        File(dejavu, "DejaVuSans.ttf").copyTo(File(folder, "Upper.TTF"))
        listOf("ttf-readme.txt", "font.otf", "nottf").forEach { File(folder, it).writeText("x") }
        File(folder, "dir.ttf").mkdirs()
        val activity = startMain()
        val fonts = activity.openFonts()
        fonts.menu(R.id.action_font_folder)
        activity.pickFolder()
        waitFor { fonts.label(FontType.TTF) != count(FontType.TTF, 0) }
        // The sleep and idle let any later update land, so the count checked is the final one.
        Thread.sleep(100); idle()
        assertEquals(count(FontType.TTF, 3), fonts.label(FontType.TTF))

        val ttf = listOf(DocumentFile.fromFile(File(folder, "a.ttf")), DocumentFile.fromFile(File(folder, "b.ttf")))
        val apks = List(3) { ApplicationInfo().apply { packageName = "p$it" } }
        // With TTF expanded and PACKAGE collapsed the list is header, two file rows, header, and
        // the collapsed header still counts all 3 packages.
        val items = FontListItemCreator(ttf, apks, mutableMapOf(FontType.TTF to true, FontType.PACKAGE to false)).execute()
        assertEquals(listOf(FontListItem.TypeHeader::class, FontListItem.TypeTTF::class, FontListItem.TypeTTF::class,
            FontListItem.TypeHeader::class), items.map { it::class })
        assertEquals(count(FontType.PACKAGE, 3), (items[3] as FontListItem.TypeHeader).header.label(app))
        // With the flags flipped, the list starts with the TTF header showing 2, then the PACKAGE
        // header, then the three packages in input order.
        val other = FontListItemCreator(ttf, apks, mutableMapOf(FontType.TTF to false, FontType.PACKAGE to true)).execute()
        assertEquals(apks, other.drop(2).map { (it as FontListItem.TypePackage).applicationInfo })
        assertEquals(count(FontType.TTF, 2), (other[0] as FontListItem.TypeHeader).header.label(app))
    }
}
