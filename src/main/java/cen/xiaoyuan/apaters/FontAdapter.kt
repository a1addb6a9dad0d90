/*
 * Feeds a RecyclerView with a mixed list of collapsible headers, font file entries and installed
 * app packages. getItemViewType maps each FontListItem subtype to a view type constant,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder casts the item back and
 * hands it the click callbacks given to the constructor. New lists arrive through ListAdapter's
 * submitList, where FontDiffCallback decides which rows are kept, moved or rebound.
 */
package cen.xiaoyuan.apaters

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.drawable.RotateDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cen.xiaoyuan.databinding.ItemFontBinding
import cen.xiaoyuan.databinding.ItemFontHeaderBinding
import cen.xiaoyuan.databinding.ItemPluginBinding

/**
 * Each callback is optional; with a null one the row still gets a click listener, but the click
 * does nothing because holders invoke it with a safe call.
 */
class FontAdapter(
    private val ttfClick: ((Uri) -> Unit)? = null,
    private val packageClick: ((ApplicationInfo) -> Unit)? = null,
    private val packageMore: ((ApplicationInfo, View) -> Unit)? = null,
    private val headerClick:((FontHeaderData) -> Unit)? = null
) : ListAdapter<FontListItem, RecyclerView.ViewHolder>(FontDiffCallback()) {

    /**
     * These constants tie getItemViewType to onCreateViewHolder; if the two disagree, the casts in
     * onBindViewHolder throw ClassCastException.
     */
    companion object{
        const val ITEM_VIEW_TYPE_HEADER = 0
        const val ITEM_VIEW_TYPE_TTF = 1
        const val ITEM_VIEW_TYPE_PACKAGE = 2
    }

    /**
     * Any view type other than the three constants throws, though getItemViewType never returns
     * one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when(viewType){
            ITEM_VIEW_TYPE_HEADER -> HeaderViewHolder.from(parent, parent.context)
            ITEM_VIEW_TYPE_PACKAGE -> PackageViewHolder.from(parent, parent.context)
            ITEM_VIEW_TYPE_TTF -> TTFViewHolder.from(parent, parent.context)
            else -> throw IllegalArgumentException("Unknown viewType $viewType")
        }

    /**
     * The holder's class picks the cast, so the item at a position must be the kind its holder was
     * created for, which the matching view types ensure.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when{
            holder is TTFViewHolder -> {
                holder.bind((getItem(position) as FontListItem.TypeTTF).documentFile, ttfClick)
            }
            holder is HeaderViewHolder -> {
                holder.bind((getItem(position) as FontListItem.TypeHeader).header, headerClick)
            }
            holder is PackageViewHolder -> {
                holder.bind((getItem(position) as FontListItem.TypePackage).applicationInfo, packageClick, packageMore)
            }
        }
    }

    /**
     * The else branch covers TypePackage, the only remaining subclass of the sealed FontListItem.
     */
    override fun getItemViewType(position: Int): Int =
        when(getItem(position)){
            is FontListItem.TypeHeader -> ITEM_VIEW_TYPE_HEADER
            is FontListItem.TypeTTF -> ITEM_VIEW_TYPE_TTF
            else -> ITEM_VIEW_TYPE_PACKAGE
        }

    class TTFViewHolder private constructor(val binding: ItemFontBinding): RecyclerView.ViewHolder(binding.root) {
        companion object{
            fun from(parent: ViewGroup, context: Context): TTFViewHolder =
                TTFViewHolder(ItemFontBinding.inflate(LayoutInflater.from(context), parent, false))
        }

        /**
         * The row shows the file name and its full content URI, and the click passes on only the
         * URI, not the DocumentFile.
         */
        fun bind(documentFile: DocumentFile, ttfClick: ((Uri) -> Unit)? = null){
            binding.fontName.text = documentFile.name
            binding.fontSummary.text = documentFile.uri.toString()
            binding.root.setOnClickListener {
                ttfClick?.invoke(documentFile.uri)
            }
            // Runs pending binding updates now rather than on the next frame, so a recycled row
            // never shows the previous item's data.
            binding.executePendingBindings()
        }
    }

    class PackageViewHolder private constructor(val binding: ItemPluginBinding) : RecyclerView.ViewHolder(binding.root)  {
        companion object{
            fun from(parent: ViewGroup, context: Context): PackageViewHolder =
                    PackageViewHolder(ItemPluginBinding.inflate(LayoutInflater.from(context), parent, false))
        }

        fun bind(applicationInfo: ApplicationInfo, packageClick: ((ApplicationInfo) -> Unit)? = null, packageMore: ((ApplicationInfo, View) -> Unit)? = null){
            // loadLabel resolves the app's display name through the package manager, falling back
            // to the package name when the app has no label.
            binding.pluginName.text = applicationInfo.loadLabel(binding.root.context.packageManager)
            binding.pluginSummary.text = applicationInfo.packageName
            binding.root.setOnClickListener {  packageClick?.invoke(applicationInfo) }
            // The overflow button passes the clicked view along with the app.
            binding.more.setOnClickListener { packageMore?.invoke(applicationInfo, it) }
            binding.executePendingBindings()
        }
    }

    class HeaderViewHolder private constructor(val binding: ItemFontHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        companion object{
            fun from(parent: ViewGroup, context: Context) =
                    HeaderViewHolder(ItemFontHeaderBinding.inflate(LayoutInflater.from(context), parent, false))
        }

        /**
         * The arrow drawable is mutated before its level is set so other rows sharing its state do
         * not rotate too; RotateDrawable levels run from 0 to 10000.
         */
        fun bind(headerData: FontHeaderData, headerClick: ((FontHeaderData) -> Unit)? = null){
            binding.header = headerData
            // Full rotation level when expanded, none when collapsed
            (binding.expanded.drawable as RotateDrawable).mutate().setLevel(if (headerData.expanded) 10000 else 0)
            // The callback receives the same FontHeaderData instance the row displays.
            binding.root.setOnClickListener {
                headerClick?.invoke(headerData)
            }
            binding.executePendingBindings()
        }
    }

    class FontDiffCallback : DiffUtil.ItemCallback<FontListItem>(){
        /**
         * Every header has id Long.MIN_VALUE, so any old header pairs with any new header.
         */
        override fun areItemsTheSame(oldItem: FontListItem, newItem: FontListItem): Boolean = oldItem.id == newItem.id

        /**
         * Relies on the data classes' equals; for headers this compares the FontHeaderData
         * reference, since that class does not override equals.
         */
        override fun areContentsTheSame(oldItem: FontListItem, newItem: FontListItem): Boolean = oldItem == newItem
    }
}
