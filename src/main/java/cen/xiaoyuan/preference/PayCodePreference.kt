/*
 * A preference row whose click toggles an image area between shown and hidden. onBindViewHolder
 * copies title and summary into the custom layout and keeps that area for onClick.
 */
package cen.xiaoyuan.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import cen.xiaoyuan.R

class PayCodePreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    private lateinit var imageRoot: LinearLayoutCompat

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.title) as TextView).text = title
        (holder.findViewById(R.id.summary_text) as TextView).text = summary
        // This is reassigned on every bind, so onClick acts on the most recently bound view. A
        // click before any bind throws because the lateinit field is still unset.
        imageRoot = holder.findViewById(R.id.image_root) as LinearLayoutCompat
    }

    override fun onClick() {
        imageRoot.visibility = if (imageRoot.visibility == View.GONE) View.VISIBLE else View.GONE
        notifyChanged()
    }
}
