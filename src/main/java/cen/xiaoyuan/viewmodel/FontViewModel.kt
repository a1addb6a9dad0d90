/*
 * Holds the state for the font list screen: TTF files found in a chosen document folder, installed
 * companion font packages, and which font-type sections are expanded. The three flows are combined
 * into one list built by FontListItemCreator. That list is shared while the view is subscribed.
 * load and loadTtfPackage scan on the IO dispatcher, replace their flow's list, and raise
 * isSyncing during the scan. saveTtf copies a package's bundled font into a document tree.
 */
package cen.xiaoyuan.viewmodel

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build

import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cen.xiaoyuan.Config
import cen.xiaoyuan.whileViewSubscribed
import cen.xiaoyuan.apaters.FontHeaderData
import cen.xiaoyuan.data.FontListItemCreator
import cen.xiaoyuan.data.FontType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class FontViewModel : ViewModel() {
    /**
     * Set true when load, loadTtfPackage and saveTtf start, and set back to false at the end of
     * their IO block.
     */
    val isSyncing = MutableStateFlow(false)
    private val fontTtf = MutableStateFlow(mutableListOf<DocumentFile>())
    private val fontApks = MutableStateFlow(mutableListOf<ApplicationInfo>())
    // Every font type starts collapsed
    private val expandedStatesMap = MutableStateFlow(
        FontType.values().associateWith { false }.toMutableMap()
    )

    /**
     * Rebuilt whenever any of the three sources emits. stateIn supplies an empty list until the
     * first combination arrives.
     */
    val fontList = combine(fontTtf, fontApks, expandedStatesMap) { ttfList, apkList, expandedStates ->
        FontListItemCreator(ttfList, apkList, expandedStates).execute()
    }.stateIn(viewModelScope, whileViewSubscribed, emptyList())

    fun ttfIsEmpty() = fontTtf.value.isEmpty()

    fun toggleExpandedState(headerData: FontHeaderData) {
        // A fresh copy is assigned so the StateFlow receives a new, unequal map and emits.
        // Flipping the existing map in place would leave the value equal to itself, and the list
        // would not be rebuilt. A font type missing from the map is left untouched.
        val currentMap = expandedStatesMap.value.toMutableMap()
        currentMap[headerData.fontType]?.let {
            currentMap[headerData.fontType] = !it
            expandedStatesMap.value = currentMap
        }
    }

    suspend fun load(documentFile: DocumentFile) {
        withContext(Dispatchers.IO) {
            isSyncing.value = true
            fontTtf.value = loadDirectory(documentFile)
            isSyncing.value = false
        }
    }

    private fun loadDirectory(dir: DocumentFile): MutableList<DocumentFile> {
        return mutableListOf<DocumentFile>().apply {
            dir.listFiles().filter {
                // Keeps only files whose lowercased name contains "ttf" anywhere, so "Kai.TTF"
                // passes. Subfolders are not searched.
                it.isFile && it.name!!.lowercase().contains("ttf")
            }.forEach { fontFile -> add(fontFile) }
        }
    }

    suspend fun loadTtfPackage(activity: FragmentActivity) {
        withContext(Dispatchers.IO) {  // 强制IO线程
            val applicationInfoList = mutableListOf<ApplicationInfo>()
            isSyncing.value = true
            // Drops apps with the FLAG_SYSTEM bit set before the package-name match is applied.
            applications(activity)
                .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
                .forEach { applicationInfo ->
                    // Font packages are named "<app package>.zitie.*"
                    if (applicationInfo.packageName.contains("${activity.packageName}.zitie.")) {
                        applicationInfoList.add(applicationInfo)
                    }
                }
            // The new list replaces the previous one wholesale, so packages that are no longer
            // installed drop out.
            fontApks.value = applicationInfoList
            isSyncing.value = false
        }
    }

    /**
     * API 33 and later takes the ApplicationInfoFlags overload, and older versions take the int
     * overload. Flag 0 requests no extra metadata.
     */
    private fun applications(activity: FragmentActivity) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.getInstalledApplications(
                PackageManager.ApplicationInfoFlags.of(0)
            )
        } else {
            activity.packageManager.getInstalledApplications(0)
        }

    // Copies the raw "font" resource of a font package into the chosen document tree
    suspend fun saveTtf(context: Context, ttfApp: ApplicationInfo, res: Resources, uri: Uri) {
        isSyncing.value = true
        // These resource lookups run on the caller's thread, before the switch to IO. Names are
        // resolved within ttfApp's package, so res is expected to be that package's resources.
        val resId = res.getIdentifier("font", "raw", ttfApp.packageName)
        val istream = res.openRawResource(resId)
        val nameID = res.getIdentifier("font_name", "string", ttfApp.packageName)
        val nameStr = res.getString(nameID)
        val documentFile = DocumentFile.fromTreeUri(context, uri) ?: return
        withContext(Dispatchers.IO) {
            // Appends the extension only when it is missing: "Kai" becomes "Kai.ttf", and
            // "Kai.TTF" is kept as it is.
            val fileName = if (nameStr.lowercase().contains(".ttf")) {
                nameStr
            } else {
                "$nameStr.ttf"
            }
            val newFile = documentFile.createFile(Config.TTF_MIMETYPE, fileName)
            if (newFile != null) {
                try {
                    // The whole font is read into memory with readBytes and written in one call.
                    // use closes the output stream even when the write throws.
                    context.contentResolver.openOutputStream(newFile.uri).use { ostream ->
                        ostream?.write(istream.readBytes())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // No partial font file is left behind.
                    newFile.delete()
                }
            }
            istream.close()
            isSyncing.value = false
            newFile
        }
    }
}
