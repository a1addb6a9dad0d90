/*
 * Returns a callback that sets the preview's pinyin display flag to each emitted value.
 */
package cen.xiaoyuan.fragment

internal inline fun DisplayPinyinObserver(fragment: PreviewFragment) =
    { value: Boolean ->
        fragment.calligraphy.displayPinyin = value
    }
