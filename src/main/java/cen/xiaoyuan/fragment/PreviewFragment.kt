/*
 * Shows a zoomable preview of the page drawn by the calligraphy factory, with buttons that step
 * through its pages, and exports it as a PDF or a PNG into a document folder the user picks. The
 * measured size of the tmp view flows into both the shared MainViewModel and the factory, and page
 * or zoom changes rewrite the page-and-zoom label on fabNext. A save starts from a popup menu and
 * checks the stored folder on the IO dispatcher. It then either emits that folder straight to
 * _savePdfUri or _savePictureUri, or emits an export state that opens the folder picker and a
 * confirm dialog first. Collectors set up in onViewCreated turn those URIs into a timestamp-named
 * file, and each write reports through a callback that clears the save indicator.
 */
package cen.xiaoyuan.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.core.view.get
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import cen.xiaoyuan.Config
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.databinding.FragmentPreviewBinding
import cen.xiaoyuan.factory.ChinesePinYinCalligraphyFactory
import cen.xiaoyuan.target.TapTarget
import cen.xiaoyuan.target.TapTargetSequence
import cen.xiaoyuan.treeObserver
import cen.xiaoyuan.viewmodel.MainViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.CoroutineScope

@Suppress("UsePropertyAccessSyntax", "UNUSED_EXPRESSION")
@AndroidEntryPoint(BaseFragment::class)
class PreviewFragment : Hilt_PreviewFragment<FragmentPreviewBinding>() {

    override fun setBinding(): FragmentPreviewBinding =
        FragmentPreviewBinding.inflate(layoutInflater)

    /**
     * Scoped to the activity, so this fragment shares one MainViewModel instance, including its
     * save flows and canvas size, with anything else in that activity that asks for it.
     */
    internal val viewModel: MainViewModel by activityViewModels()

    /**
     * Created on first use; requireActivity throws if that first use comes before the fragment is
     * attached.
     */
    internal val calligraphy: ChinesePinYinCalligraphyFactory by lazy {
        ChinesePinYinCalligraphyFactory(requireActivity().application)
    }

    /**
     * Built on the first save tap and reused afterwards, so the menu is inflated and its listener
     * set only once.
     */
    private var saveMenu: PopupMenu? = null

    /**
     * Set by saveAsPdf and read by savePdfToUri, which may only run after the picker and dialog
     * round trip, so the blank-or-filled choice is kept on the fragment between those steps.
     */
    private var pdfIsEmpty = false

    /**
     * Both launchers are created as properties because registerForActivityResult must be called
     * before the fragment is created. A cancelled picker returns null, so nothing is saved and the
     * save indicator is cleared.
     */
    private val createPdfDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
            it?.saveUri(false) ?: viewModel.saveIndicator(false)
        }

    private val createPictureDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
            it?.saveUri(true) ?: viewModel.saveIndicator(false)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model and the factory each keep their own copy of the drawing size, so both are
        // written from the same measurement.
        binding.tmp.treeObserver {
            viewModel.canvasWidth.value = it.measuredWidth
            viewModel.canvasHeight.value = it.measuredHeight
            calligraphy.measuredHeight = it.measuredHeight
            calligraphy.measuredWidth = it.measuredWidth
            viewModel.modified.value = true
        }
        // The label keeps the current zoom, so only its page part changes here; the third argument
        // is ignored.
        calligraphy.pageCallback = { pageNumber, pageCount, _ ->
            displayPageAndZoom(pageNumber, pageCount, binding.zoom.zoom)
            viewModel.modified.value = true
        }
        // Only zoom changes are handled here; the page part of the label is read back from the
        // factory.
        binding.zoom.listener(
            zoom = { zoom, _, _ -> displayPageAndZoom(calligraphy.pageNumber, calligraphy.pageCount, zoom) }
        )
        binding.zoom.maxZoom = 4f
        binding.zoom.isEnableZoom(true)
        binding.zoom.isEnableGestureZoom(true)
        // Shows page 1 of 1 until the factory reports real page numbers.
        displayPageAndZoom(1, 1, binding.zoom.zoom)
        binding.slidingPaneClick.setOnClickListener {
            viewModel.slidingPaneStatusChange()
            binding.zoom.setDefaultZoomSize()
        }
        binding.lifecycleOwner = this
        binding.model = viewModel
        repeatWithViewLifecycle {
            // PDF and PICTURE are what saveAsPdf and saveAsPicture emit when no usable folder is
            // stored, so they open the picker with no starting folder; ERROR comes from an
            // empty-text PDF save and only clears the indicator.
            launchCollect(viewModel.exportState) { state ->
                when (state) {
                    Export.PDF -> createPdfDocument.launch(null)
                    Export.PICTURE -> createPictureDocument.launch(null)
                    Export.ERROR -> viewModel.saveIndicator(false)
                    else -> Unit
                }
            }
            // The collect block is not a suspend lambda, so each save starts in its own coroutine
            // in the same scope, and the collector is free for the next URI while a write runs.
            launchCollect(viewModel._savePdfUri) { launch { savePdfToUri(it) } }
            launchCollect(viewModel._savePictureUri) { launch { savePictureToUri(it) } }
        }
        viewLifecycleOwner.lifecycleScope.launch { repeatWithViewLifecycle(this@PreviewFragment, Lifecycle.State.STARTED) }
        binding.executePendingBindings()
        bind(binding.toolbar)
        // 18dp converted to pixels with rounding, e.g. density 2.625 gives 18 × 2.625 + 0.5 =
        // 47.75, truncated to 47 px.
        binding.fab.setMaxImageSize(
            (18 * resources.displayMetrics.density + 0.5f).toInt())
        // A tap moves one page and a long press jumps to the end: fab goes backwards and fabNext
        // forwards.
        binding.fab.clickModified {
            calligraphy.previousPage()
        }
        binding.fab.longClickModified {
            calligraphy.firstPage()
        }
        binding.fabNext.clickModified {
            calligraphy.nextPage()
        }
        binding.fabNext.longClickModified {
            calligraphy.lastPage()
        }
    }

    /**
     * Returning true consumes the long press, so no click fires after it.
     */
    private fun View.longClickModified(block: () -> Unit) {
        setOnLongClickListener {
            block()
            true
        }
    }

    private fun View.clickModified(block: () -> Unit) {
        setOnClickListener {
            block()
        }
    }

    /**
     * Starts one coroutine per flow, so several flows can be collected side by side in one scope;
     * values reach block in order until the scope is cancelled or the flow completes.
     */
    internal fun <T> CoroutineScope.launchCollect(
        flow: Flow<T>, block: (T) -> Unit
    ) {
        launch {
            flow.collect {
                block(it)
            }
        }
    }

    /**
     * Like launchCollect but goes through collectModified, and clears the save indicator after
     * each value even when block throws.
     */
    internal fun <T> CoroutineScope.launchCollectModified(
        flow: Flow<T>, block: (T) -> Unit
    ) {
        launch {
            collectModified(flow) {
                try {
                    block(it)
                } finally {
                    viewModel.saveIndicator(false)
                }
            }
        }
    }

    /**
     * The stored flag defaults to true, so the five-step tour of the page buttons and toolbar
     * items shows until it has finished once. After it finishes, or straight away if it already
     * has, the one-step menu tour is offered.
     */
    internal fun tapTarget() {
        if (!SpManager.getBoolean(
                Config.PREVIEW_TAP_TARGET,
                true
            )
        ) {
            menuTapTarget()
            return
        }
        TapTargetSequence(requireActivity()).targets(
            TapTarget.forView(
                binding.fab,
                getString(R.string.tap_target_preview_fab)
            ).tintTarget(false),
            TapTarget.forView(
                binding.fabNext,
                getString(R.string.tap_target_preview_fab_next)
            ).tintTarget(false),
            TapTarget.forToolbarMenuItem(
                binding.toolbar,
                R.id.action_article,
                getString(R.string.tap_target_preview_article)
            ).tintTarget(false),
            TapTarget.forToolbarMenuItem(
                binding.toolbar,
                R.id.action_select_font,
                getString(R.string.tap_target_preview_font)
            ).tintTarget(false),
            TapTarget.forToolbarMenuItem(
                binding.toolbar,
                R.id.action_edit,
                getString(R.string.tap_target_preview_edit)
            ).tintTarget(false)
        ).listener(object : TapTargetSequence.Listener {
            // The flag is cleared only here, so a sequence that never reaches its finish is
            // offered again on the next call.
            override fun onSequenceFinish() {
                SpManager.putBoolean(
                    Config.PREVIEW_TAP_TARGET,
                    false
                )
                menuTapTarget()
            }

            override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {
            }

            override fun onSequenceCanceled(lastTarget: TapTarget?) {
            }
        }).continueOnCancel(true).start()
    }

    /**
     * Shows the one-step hint for the sliding pane button, and stops showing it once that sequence
     * has finished.
     */
    internal fun menuTapTarget() {
        if (!SpManager.getBoolean(
                Config.MENU_TAP_TARGET,
                true
            )
        ) {
            return
        }
        TapTargetSequence(requireActivity()).targets(
            TapTarget.forView(
                binding.slidingPaneClick,
                getString(R.string.tap_target_menu)
            ).tintTarget(false)
        ).listener(object : TapTargetSequence.Listener {
            override fun onSequenceFinish() {
                SpManager.putBoolean(
                    Config.MENU_TAP_TARGET,
                    false
                )
            }

            override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {
            }

            override fun onSequenceCanceled(lastTarget: TapTarget?) {
            }
        }).continueOnCancel(true).start()
    }

    /**
     * Example: zoom 1.5 gives 150, and the label gets page number, page count and "150%"; the
     * value is truncated, not rounded, so 1.259 shows as 125%.
     */
    private fun displayPageAndZoom(pageNumber: Int, pageSum: Int, zoom: Float) {
        var percent = (zoom * 100).toInt()
        // The maximum zoom of 4x can round down to 399
        if (percent == 399) {
            percent = 400
        }
        binding.fabNext.text = getString(R.string.zoom_hint, pageNumber, pageSum, "$percent%")
    }

    /**
     * Each toolbar item must have a LinearLayoutCompat action view whose first child is a
     * FloatingActionButton, or the casts throw. That button takes the item's icon and the same
     * 18dp image size as fab.
     */
    private fun bind(toolbar: Toolbar) {
        val menu = toolbar.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val fab =
                (item.actionView as LinearLayoutCompat)[0] as FloatingActionButton
            fab.setMaxImageSize(
                (18 * resources.displayMetrics.density + 0.5f).toInt())
            fab.setImageDrawable(item.icon)
            // The save item opens the save popup anchored at this button; every other item goes to
            // MainActivity as if chosen from the options menu.
            fab.setOnClickListener {
                if (item.itemId == R.id.action_save)
                    save(fab)
                else
                    (requireActivity() as MainActivity).onOptionsItemSelected(item)
            }
            fab.setOnLongClickListener {
                // Passes the long press on to the enclosing action view, so long-press handling
                // set on that view also applies to the button.
                item.actionView?.performLongClick()
                return@setOnLongClickListener true
            }
        }
    }

    @SuppressLint("PrivateApi", "SoonBlockedPrivateApi", "RestrictedApi")
    private fun save(view: View) {
        if (saveMenu == null) {
            saveMenu = PopupMenu(view.context, view, Gravity.TOP or Gravity.END)
            saveMenu!!.inflate(R.menu.menu_save)
            saveMenu!!.setOnMenuItemClickListener { item ->
                saveAs(item.itemId)
                true
            }
        }
        saveMenu?.let {
            // PopupMenu does not expose an offset, so show its helper directly
            val mPopup = it.javaClass.getDeclaredField("mPopup")
            mPopup.isAccessible = true
            val menuPopupHelper =
                mPopup.get(it) as MenuPopupHelper
            val displayMetrics = view.context.resources.displayMetrics
            val margin =
                (2 * resources.displayMetrics.density + 0.5f).toInt()
            // tryShow takes x and y offsets from the anchor. With density 3, a 168 px button and a
            // 1080 × 2400 screen, margin is 6, x = 168 − 2400 × 6 / 1080 = 168 − 13 = 155 and y =
            // −168 − 6 = −174, which lifts the popup above the button. Its boolean result is
            // ignored.
            menuPopupHelper.tryShow(
                view.measuredWidth - displayMetrics.heightPixels * margin / displayMetrics.widthPixels,
                -view.measuredHeight - margin
            )
        }
    }

    private fun saveAs(id: Int) {
        // launch is needed because the save helpers suspend while the menu listener does not.
        launch {
            when (id) {
                R.id.action_save_pdf -> {
                    saveAsPdf(calligraphy)
                }
                R.id.action_save_picture -> {
                    saveAsPicture(calligraphy)
                }
                else -> {
                    // Any item other than PDF or picture saves a blank practice PDF.
                    saveAsPdf(calligraphy, true)
                }
            }
        }
    }

    /**
     * The scale factor is the stored quality setting plus 3 unless def is given. A setting of 1
     * gives 4, so a 1080 × 1600 canvas becomes a 4320 × 6400 ARGB_8888 bitmap of about 110 MB. A
     * non-numeric setting makes parseInt throw, and a zero measured size makes createBitmap throw,
     * so the size from onViewCreated must be in place first.
     */
    internal fun convertViewToBitmap(
        calligraphy: ChinesePinYinCalligraphyFactory, def: Int = -1
    ): Bitmap {
        val basis = if (def == -1) {
            Integer.parseInt(
                SpManager.getString(
                    getString(R.string.set_key_save_picture_quality),
                    getString(R.string.set_save_picture_def_value)
                )
            ) + 3
        } else def
        val bitmap = Bitmap.createBitmap(
            calligraphy.measuredWidth * basis,
            calligraphy.measuredHeight * basis,
            Bitmap.Config.ARGB_8888
        )
        calligraphy.beginTransactionPrintPicture(basis.toFloat(), FactoryDrawAction(calligraphy, bitmap))
        return bitmap
    }

    /**
     * Turns the indicator on before any work. With the default folder value, or when uriPermission
     * is false, it puts the folder into _tmpUri and emits PICTURE so the collector opens the
     * picker. Otherwise the stored folder goes straight to the picture collector. Unlike
     * saveAsPdf, empty text is not checked.
     */
    private suspend fun saveAsPicture(calligraphy: ChinesePinYinCalligraphyFactory) {
        viewModel.saveIndicator(true)
        withContext(Dispatchers.IO) picture@{
            val pictureFolder = SpManager.getString(
                Config.OPEN_DOCUMENT_TREE_PICTURE_FOLDER_KEY,
                Config.OPEN_DOCUMENT_TREE_PICTURE_FOLDER_DEF
            )
            if (pictureFolder == Config.OPEN_DOCUMENT_TREE_PICTURE_FOLDER_DEF ||
                !pictureFolder.uriPermission
            ) {
                viewModel._tmpUri.emit(pictureFolder.toUri())
                viewModel.exportState.emit(Export.PICTURE)
                return@picture
            }
            viewModel._savePictureUri.emit(pictureFolder.toUri())
        }
    }

    private suspend fun saveAsPdf(
        calligraphy: ChinesePinYinCalligraphyFactory, isEmpty: Boolean = false
    ) {
        viewModel.saveIndicator(true)
        // Set before the folder check, so it is in place whichever path later leads to
        // savePdfToUri.
        pdfIsEmpty = isEmpty
        withContext(Dispatchers.IO) pdf@{
            // A blank save skips this check; a normal save with empty text emits ERROR, and no
            // picker or file follows.
            if (!isEmpty && viewModel.str.value.isEmpty()) {
                viewModel.exportState.emit(Export.ERROR)
                return@pdf
            }
            // The stored value "null" means no folder has been chosen yet.
            val pdfFolder = SpManager.getString(
                Config.OPEN_DOCUMENT_TREE_PDF_FOLDER_KEY,
                Config.OPEN_DOCUMENT_TREE_PDF_FOLDER_DEF
            )
            if (pdfFolder == Config.OPEN_DOCUMENT_TREE_PDF_FOLDER_DEF ||
                !pdfFolder.uriPermission
            ) {
                pdfFolder.toUri().let {
                    viewModel._tmpUri.emit(it)
                    viewModel.exportState.emit(Export.PDF)
                }
                return@pdf
            }
            viewModel._savePdfUri.emit(pdfFolder.toUri())
        }
    }

    /**
     * The positive button keeps a persistable read and write grant, stores the folder for next
     * time and then saves. The negative button saves once without storing anything. Dismissing
     * the dialog only clears the save indicator, and nothing is written.
     */
    private fun Uri.saveUri(isPicture: Boolean) {
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.save_folder_uri)
            setMessage(
                if (isPicture)
                    R.string.save_picture_folder_uri
                else R.string.save_pdf_folder_uri
            )
            setPositiveButton(
                R.string.save_folder_uri_sure
            ) { _, _ ->
                requireContext().contentResolver.takePersistableUriPermission(
                    this@saveUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                SpManager.putString(
                    if (isPicture)
                        Config.OPEN_DOCUMENT_TREE_PICTURE_FOLDER_KEY
                    else Config.OPEN_DOCUMENT_TREE_PDF_FOLDER_KEY,
                    this@saveUri.toString()
                )
                // emit suspends and the button callback does not, so the emission runs in a new
                // coroutine; the collector from onViewCreated then writes the file.
                launch {
                    if (isPicture) {
                        viewModel._savePictureUri.emit(this@saveUri)
                    } else {
                        viewModel._savePdfUri.emit(this@saveUri)
                    }

                }
            }
            setNegativeButton(
                R.string.save_folder_uri_cancel
            ) { _, _ ->
                launch {
                    if (isPicture) viewModel._savePictureUri.emit(this@saveUri)
                    else viewModel._savePdfUri.emit(this@saveUri)
                }
            }
            setOnCancelListener {
                viewModel.saveIndicator(false)
            }
            show()
        }
    }

    internal suspend fun savePdfToUri(uri: Uri) {
        val folder = DocumentFile.fromTreeUri(requireContext(), uri) ?: return
        // The millisecond timestamp gives each save a new file name. If the file cannot be created,
        // nothing is written and the save indicator is cleared.
        val fileName = "${Config.SAVE_FILE_PREFIX}${System.currentTimeMillis()}${Config.SAVE_PDF_FILE_SUFFIX}"
        val newFile = folder.createFile(Config.PDF_MIMETYPE, fileName)
        newFile?.let {
            // The callback clears the indicator first on both outcomes, then shows a toast only on
            // success, started in a new coroutine because the callback is a plain function.
            savePdfToDownloads(calligraphy, pdfIsEmpty, requireContext(), newFile.uri) { success: Boolean, uri: Uri? ->
                viewModel.saveIndicator(false)
                if (success) {
                    launch {
                        requireContext().toastReturn(fileName, uri)
                    }
                }
            }
        } ?: viewModel.saveIndicator(false)
    }

    /**
     * No def is passed, so the scale comes from the stored quality setting.
     */
    private fun getBitmap(): Bitmap {
        return convertViewToBitmap(calligraphy)
    }

    internal suspend fun savePictureToUri(uri: Uri) {
        val folder = DocumentFile.fromTreeUri(requireContext(), uri) ?: return
        val fileName = "${Config.SAVE_FILE_PREFIX}${System.currentTimeMillis()}${Config.SAVE_PICTURE_FILE_SUFFIX}"
        val newFile = folder.createFile(Config.IMAGE_MIMETYPE, fileName)
        newFile?.let {
            // The bitmap is rendered only after the file was created, so a failed createFile skips
            // the rendering as well.
            saveBitmapToPicture(requireContext(), getBitmap(), newFile.uri) { success, uri ->
                viewModel.saveIndicator(false)
                if (success) {
                    launch {
                        requireContext().toastReturn(fileName, uri)
                    }
                }
            }
        } ?: viewModel.saveIndicator(false)
    }

    /**
     * Page drawing runs in beginTransactionPrintPdf before the try, so only writing and closing
     * fall under the catch. On failure, both the stream and the document are closed and block gets
     * false with a null URI.
     */
    private fun savePdfToDownloads(
        calligraphy: ChinesePinYinCalligraphyFactory,
        isEmpty: Boolean,
        context: Context,
        uri: Uri,
        block: (success: Boolean, uri: Uri?) -> Unit,
    ) {
        val stream = context.contentResolver.openOutputStream(uri)
        val document = PdfDocument()
        calligraphy.beginTransactionPrintPdf(PdfPageDrawer(isEmpty, calligraphy, document))
        try {
            document.writeTo(stream)
            stream?.close()
            document.close()
            block(true, uri)
        } catch (e: Exception) {
            stream?.close()
            document.close()
            block(false, null)
        }
    }

    /**
     * PNG is lossless, so the quality of 100 does not change the output. use closes the stream
     * even if compress throws, and any exception, including one from opening the stream, reports
     * false with a null URI.
     */
    private fun saveBitmapToPicture(
        context: Context,
        bitmap: Bitmap,
        uri: Uri,
        block: (success: Boolean, uri: Uri?) -> Unit,
    ) {
        try {
            context.contentResolver.openOutputStream(uri).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            block(true, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            block(false, null)
        }
    }
}
