/*
 * Lets the user pick the app's font, either from a ttf file in a chosen document folder or from an
 * installed font plugin app, and lets them export a plugin's font to a folder. Taps in the adapter
 * lead to a copy of the font bytes into one fixed file in the app's files directory. That file is
 * then handed to MainViewModel, and its name is stored under Config.FONT_KEY. The chosen folder
 * Uri is kept in SpManager with a persistable read grant, so it can be reloaded on a later visit.
 * ttfApp carries the plugin chosen for export from the moment the folder picker opens until its
 * result arrives.
 */
package cen.xiaoyuan.fragment

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cen.xiaoyuan.Config
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.apaters.FontAdapter
import cen.xiaoyuan.databinding.FragmentFontBinding
import cen.xiaoyuan.target.TapTarget
import cen.xiaoyuan.target.TapTargetSequence
import cen.xiaoyuan.viewmodel.FontViewModel
import cen.xiaoyuan.viewmodel.MainViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.launch

class FontFragment : BaseFragment<FragmentFontBinding>() {

    private val fontViewModel by activityViewModels<FontViewModel>()
    private val viewModel by activityViewModels<MainViewModel>()
    /**
     * Set by ttf() just before the export picker opens and read by saveTtf() when the result comes
     * back; while it is null, saveTtf() does nothing.
     */
    private var ttfApp: ApplicationInfo? = null

    /**
     * The four callbacks are, in order: a tapped font file Uri, a plugin to use, a plugin menu
     * anchored on the given view, and an expand toggle for a list entry.
     */
    private val fontAdapter = FontAdapter({
        applyFont(it, requireContext())
    }, {
        use(it)
    }, { app, anchor ->
        val popupMenu = PopupMenu(anchor.context, anchor)
        popupMenu.inflate(R.menu.menu_font_plugin)
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_font_plugin_detail -> detail(app)
                R.id.action_font_plugin_ttf -> ttf(app)
            }
            // Every item is reported as handled, including ids that match neither branch.
            return@setOnMenuItemClickListener true
        }
        popupMenu.show()
    }, {
        fontViewModel.toggleExpandedState(it)
    })

    /**
     * The read grant is made persistable so the Uri string saved here still opens after a restart;
     * onViewCreated reloads from it.
     */
    private val documentTree =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
            if (it != null) {
                launch { load(it) }
                requireContext().contentResolver.takePersistableUriPermission(
                    it, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                SpManager.putString(Config.OPEN_DOCUMENT_TREE_FONT_KEY, it.toString())
            }
        }

    /**
     * The user picks a directory here, not a single file; the tree Uri is where saveTtf() has the
     * view model write the font.
     */
    private val createTtfDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
            if (it != null) {
                saveTtf(it)
            }
        }


    override fun setBinding(): FragmentFontBinding = FragmentFontBinding.inflate(layoutInflater)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.fontList.adapter = fontAdapter
        binding.lifecycleOwner = this
        binding.model = fontViewModel
        // Applies the binding to the model at once rather than on the next frame.
        binding.executePendingBindings()

        binding.toolbar.bind()

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns, so
            // the adapter only gets lists while the view is visible.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    fontViewModel.fontList.collect {
                        fontAdapter.submitList(it)
                    }
                }
            }
        }

        launch {
            fontViewModel.loadTtfPackage(requireActivity())
        }

        val fontFolder = SpManager.getString(Config.OPEN_DOCUMENT_TREE_FONT_KEY, Config.OPEN_DOCUMENT_TREE_FONT_DEF)
        // Reloads only when a folder has been saved and the activity-scoped view model holds no
        // ttf entries. This avoids a second load when the view is recreated while the model still
        // has its list.
        if (fontFolder != Config.OPEN_DOCUMENT_TREE_FONT_DEF && fontViewModel.ttfIsEmpty()) {
            launch { load(Uri.parse(fontFolder)) }
        }

        tapTarget()
    }

    private fun Toolbar.bind() {
        setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_font_folder -> {
                    documentTree.launch(null)
                }
                else -> {
                    viewModel.typeface.value = Typeface.DEFAULT
                    SpManager.putString(Config.FONT_KEY, getString(R.string.font_name))
                    showDialog(null, getString(R.string.set_font_reset_result))
                }
            }
            return@setOnMenuItemClickListener true
        }
    }

    /**
     * With a null message the dialog shows only its title and an OK button.
     */
    private fun showDialog(message: String?, title: String) {
        MaterialAlertDialogBuilder(requireContext()).apply {
            setMessage(message)
            setTitle(title)
            setPositiveButton(R.string.ok, null)
            show()
        }
    }

    private fun tapTarget() {
        // The default of true shows the hint on first use; the flag is cleared only when the
        // sequence finishes.
        if (!SpManager.getBoolean(Config.FONT_TAP_TARGET, true)) return
        TapTargetSequence(requireActivity()).targets(
            TapTarget.forToolbarMenuItem(
                binding.toolbar,
                R.id.action_font_folder,
                getString(R.string.tap_target_font_folder)
            ).tintTarget(false)
        ).listener(object : TapTargetSequence.Listener {
            override fun onSequenceFinish() {
                SpManager.putBoolean(Config.FONT_TAP_TARGET, false)
            }

            override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {
            }

            override fun onSequenceCanceled(lastTarget: TapTarget?) {
            }
        }).continueOnCancel(true).start()
    }

    private fun load(uri: Uri) {
        // fromTreeUri can return null, and then nothing is loaded.
        DocumentFile.fromTreeUri(requireContext(), uri)?.let {
            launch {
                fontViewModel.load(it)
            }
        }
    }

    private fun applyFont(uri: Uri, context: Context) {
        var fileName = DocumentFile.fromSingleUri(context, uri)?.name ?: ""
        // Lowercasing with Locale.ROOT keeps the check independent of the device locale. For
        // example, "MyFont.TTF" becomes "myfont.ttf" and passes; the match is on "ttf" anywhere in
        // the name.
        fileName = fileName.lowercase(Locale.ROOT)
        if (fileName.contains("ttf")) {
            // Keeps the text after the last separator: "fonts/a.ttf" gives "a.ttf". With no
            // separator, lastIndexOf gives -1, so the start is 0 and the whole name is kept.
            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length)
            // Every applied font goes to this same file, replacing the font used before.
            val file = File(context.filesDir, Config.TEMP_FONT_FILE)
            copyFileUriToInnerStorage(context, uri, file) {
                if (it) {
                    viewModel.setFontFile(file, fileName)
                    SpManager.putString(Config.FONT_KEY, fileName)
                }
            }
        }
    }

    /**
     * Streams the Uri into destFile in 4 KiB chunks until read returns -1. An exception reports
     * false. The finally block flushes, syncs the file descriptor to disk and closes both streams,
     * and the true result is reported only after that.
     */
    private fun copyFileUriToInnerStorage(context: Context, uri: Uri, destFile: File, onSuccess: (Boolean) -> Unit) {
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(uri)
            if (destFile.exists())
                destFile.delete()
            fileOutputStream = FileOutputStream(destFile)
            val buffer = ByteArray(4 * 1024)
            var read: Int
            if (inputStream != null) {
                while (inputStream.read(buffer).also { read = it } >= 0) {
                    fileOutputStream.write(buffer, 0, read)
                }
            }
        } catch (e: Exception) {
            onSuccess(false)
            return
        } finally {
            fileOutputStream?.flush()
            fileOutputStream?.fd?.sync()
            fileOutputStream?.close()
            inputStream?.close()
        }
        onSuccess(true)
    }

    private fun detail(app: ApplicationInfo) {
        // Opens the system app-details screen for the plugin package; context is null-checked, so
        // a detached fragment opens nothing.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("package:" + app.packageName)
        context?.startActivity(intent)
    }

    private fun ttf(app: ApplicationInfo) {
        ttfApp = app
        // ttfApp must be set before the picker opens, because the result callback only receives
        // the tree Uri.
        createTtfDocument.launch(null)
    }

    private fun saveTtf(uri: Uri) {
        if (ttfApp == null) return
        val context = requireContext()
        // Builds Resources from the plugin's APK path; if no AssetManager can be made, nothing is
        // exported.
        getBundleResource(context, ttfApp!!.sourceDir)?.let {
            launch {
                fontViewModel.saveTtf(requireContext(), ttfApp!!, it, uri)
            }
        }
    }

    private fun use(app: ApplicationInfo) {
        val context = requireContext()
        // Copies the plugin's raw font into the same fixed file used by applyFont(). On success,
        // the plugin's own font_name string becomes the stored font name.
        getBundleResource(context, app.sourceDir)?.copyFontToInnerStorage(app.packageName) { it, name, success ->
            if (success && it != null) {
                viewModel.setFontFile(it, name)
                SpManager.putString(Config.FONT_KEY, name)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun getBundleResource(context: Context, apkPath: String): Resources? {
        val assetManager = createAssetManager(apkPath)
        if (assetManager == null) {
            return null
        }
        // Uses the host's display metrics and configuration, so plugin resources resolve against
        // the device's current settings.
        return Resources(assetManager, context.resources.displayMetrics, context.resources.configuration)
    }

    // Loads the plugin APK through the hidden AssetManager.addAssetPath API.
    @Suppress("DEPRECATION")
    private fun createAssetManager(apkPath: String): AssetManager? {
        // Any Throwable from creating the AssetManager or the reflective call is logged and turned
        // into null, which callers treat as "no plugin resources".
        return try {
            val assetManager = AssetManager::class.java.newInstance()
            val addAssetPathMethod = AssetManager::class.java.getDeclaredMethod("addAssetPath", String::class.java)
            addAssetPathMethod.invoke(assetManager, apkPath)
            assetManager
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun Resources.copyFontToInnerStorage(packageName: String, onSuccess: (file: File?, fontName: String, success: Boolean) -> Unit) {
        // A plugin must ship a raw resource named "font" and a string named "font_name" in its own
        // package; both are looked up by name through getIdentifier.
        val inputStream = this.openRawResource(this.getIdentifier("font", "raw", packageName))
        val fontName = this.getString(this.getIdentifier("font_name", "string", packageName))
        val file = File(requireContext().filesDir, Config.TEMP_FONT_FILE)
        if (file.exists())
            file.delete()
        val fileOutputStream = FileOutputStream(file)
        try {
            val buffer = ByteArray(4 * 1024)
            var read: Int
            // Same chunked copy as copyFileUriToInnerStorage; on failure the callback gets a null
            // file and an empty name.
            while (inputStream.read(buffer).also { read = it } >= 0) {
                fileOutputStream.write(buffer, 0, read)
            }
        } catch (e: Exception) {
            onSuccess(null, "", false)
            return
        } finally {
            fileOutputStream.flush()
            fileOutputStream.fd?.sync()
            fileOutputStream.close()
            inputStream.close()
        }
        onSuccess(file, fontName, true)
    }

}
