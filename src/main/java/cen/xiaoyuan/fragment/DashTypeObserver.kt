/*
 * Returns a callback that sets the preview's dash type to each emitted value.
 */
package cen.xiaoyuan.fragment

import cen.xiaoyuan.views.DashType

internal inline fun DashTypeObserver(fragment: PreviewFragment) =
    fun(dashType: DashType) {
        fragment.calligraphy.dashType = dashType
    }
