/*
 * Returns a callback that sets the preview's isSingle flag to each emitted value.
 */
package cen.xiaoyuan.fragment

internal inline fun SingleModeObserver(fragment: PreviewFragment) = { value: Boolean ->
    fragment.calligraphy.isSingle = value
}
