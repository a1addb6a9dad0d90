/*
 * Returns a callback that sets the preview's pinyinCopy flag to each emitted value.
 */
package cen.xiaoyuan.fragment

internal inline fun PinyinCopyObserver(fragment: PreviewFragment) =
    { value: Boolean ->
        fragment.calligraphy.pinyinCopy = value
    }
