/*
 * Shows a mixed list of header rows and article rows in a RecyclerView. For each item it picks a
 * view type, inflates a matching holder and binds the item's data. Submitted ListItem lists are
 * diffed by ArticleDiffCallback, first by id and then by equality. Clicks leave through the three
 * optional constructor callbacks: header rows call headerClick directly, while article rows open a
 * popup menu whose choice decides which article callback runs.
 */
package cen.xiaoyuan.apaters

import android.content.Context
import android.graphics.drawable.RotateDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cen.xiaoyuan.R
import cen.xiaoyuan.data.Article
import cen.xiaoyuan.databinding.ItemArticleBinding
import cen.xiaoyuan.databinding.ItemHeaderBinding

/**
 * Each callback may be null; the matching click then does nothing.
 */
class ArticleAdapter(
    private val articleLongClick: ((Article) -> Unit)? = null,
    private val articleClick: ((Article) -> Unit)? = null,
    private val headerClick: ((HeaderData) -> Unit)? = null,
) : ListAdapter<ListItem, RecyclerView.ViewHolder>(ArticleDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            RecyclerView.ViewHolder {
        // The view type comes from getItemViewType, so these branches must match its constants;
        // any other value throws.
        return when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> HeaderViewHolder.from(parent, parent.context)
            ITEM_VIEW_TYPE_ARTICLE -> ArticleViewHolder.from(parent, parent.context)
            else -> throw IllegalArgumentException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ArticleViewHolder -> {
                // The cast relies on getItemViewType: any item that is not a TypeHeader reaches
                // this holder and fails here unless it is a TypeArticle.
                val data = getItem(position) as ListItem.TypeArticle
                holder.bind(data.article, articleLongClick, articleClick)
            }
            is HeaderViewHolder -> {
                val data = getItem(position) as ListItem.TypeHeader
                holder.bind(data.header, headerClick)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every item that is not a TypeHeader is reported as an article row.
        return when (getItem(position)) {
            is ListItem.TypeHeader -> ITEM_VIEW_TYPE_HEADER
            else -> ITEM_VIEW_TYPE_ARTICLE
        }
    }

    companion object {
        const val ITEM_VIEW_TYPE_HEADER = 0
        const val ITEM_VIEW_TYPE_ARTICLE = 1
    }

    class ArticleViewHolder private constructor(val binding: ItemArticleBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            article: Article,
            longClickBlock: ((Article) -> Unit)?,
            clickBlock: ((Article) -> Unit)?,
        ) {
            binding.article = article
            with(binding.articleAuthor) {
                // Passes the author and the content's character count as format arguments, so a
                // 1200-character article supplies 1200.
                text = binding.root.context.getString(
                    R.string.article_author,
                    article.author,
                    article.content.length
                )
            }
            // A plain tap, not a long press, opens the menu, and the menu is rebuilt on every tap.
            binding.root.setOnClickListener { view ->
                PopupMenu(view.context, view).apply {
                    inflate(R.menu.menu_article)
                    setOnMenuItemClickListener {
                        // The append item calls the long-click callback and every other item calls
                        // the click callback; returning true marks the menu click as handled.
                        if (it.itemId == R.id.article_append) {
                            longClickBlock?.invoke(article)
                        } else {
                            clickBlock?.invoke(article)
                        }
                        return@setOnMenuItemClickListener true
                    }
                }.show()
            }
            // Applies the binding at once, so a recycled row does not show the previous item's
            // data for a frame.
            binding.executePendingBindings()
        }

        companion object {
            fun from(parent: ViewGroup, context: Context): ArticleViewHolder {
                val layoutInflater = LayoutInflater.from(context)
                return ArticleViewHolder(
                    ItemArticleBinding.inflate(layoutInflater, parent, false)
                )
            }
        }
    }

    class HeaderViewHolder private constructor(val binding: ItemHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(header: HeaderData, block: ((HeaderData) -> Unit)?) {
            binding.header = header
            (binding.expanded.drawable as RotateDrawable).mutate().apply {
                // RotateDrawable levels run from 0 to 10000, so an expanded header shows the end
                // angle and a collapsed one shows the start angle.
                level = if (header.expanded) {
                    10000
                } else {
                    0
                }
            }
            binding.root.setOnClickListener { block?.invoke(header) }
            binding.executePendingBindings()
        }

        companion object {
            fun from(parent: ViewGroup, context: Context): HeaderViewHolder {
                val layoutInflater = LayoutInflater.from(context)
                return HeaderViewHolder(
                    ItemHeaderBinding.inflate(layoutInflater, parent, false)
                )
            }
        }
    }

    class ArticleDiffCallback : DiffUtil.ItemCallback<ListItem>() {
        /**
         * Rows are matched by id alone; the equality check below then decides whether a matched
         * row must be rebound.
         */
        override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean =
            oldItem == newItem
    }
}
