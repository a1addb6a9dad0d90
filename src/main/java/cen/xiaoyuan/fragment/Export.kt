/*
 * Names the kinds of export outcome a fragment reacts to.
 */
package cen.xiaoyuan.fragment

/**
 * PDF and PICTURE ask for a folder to save into; ERROR reports a refused save.
 */
enum class Export {
    PDF, PICTURE, DOWNLOAD, ERROR
}
