/*
 * Holds constants shared across the app: tap-target ids, intent and preference keys, MIME types,
 * and the file names and folders used when saving.
 */
package cen.xiaoyuan

object Config {

    const val MARKET = "com.coolapk.market"

    const val MAIN_TAP_TARGET = "MAIN_TAP_TARGET"
    const val MENU_TAP_TARGET = "MENU_TAP_TARGET"
    const val ARTICLE_TAP_TARGET = "ARTICLE_TAP_TARGET"
    const val PREVIEW_TAP_TARGET = "PREVIEW_TAP_TARGET"
    const val FONT_TAP_TARGET = "FONT_TAP_TARGET"

    const val FONT_KEY = "FONT_FILE"
    const val TEXT_KEY = "TEXT_CONTENT"

    /**
     * A generic binary type is used here for TTF files, not a font-specific MIME type.
     */
    const val TTF_MIMETYPE = "application/octet-stream"

    const val TEMP_FONT_FILE = "temp.ttf"

    /**
     * Saved file names join this prefix with either the picture suffix or the PDF suffix below.
     */
    const val SAVE_FILE_PREFIX = "字帖_"
    const val SAVE_PICTURE_FILE_SUFFIX = ".png"
    const val SAVE_PDF_FILE_SUFFIX = ".pdf"

    const val IMAGE_MIMETYPE = "image/png"
    const val IMAGE_PATH = "Pictures/Calligraphy"

    const val PDF_MIMETYPE = "application/pdf"
    const val PDF_PATH = "Download/Calligraphy"

    const val DATA_BASE_CREATE = "DATA_BASE_CREATE"

    const val OPEN_DOCUMENT_TREE_FONT_KEY = "OPEN_DOCUMENT_TREE_FONT_KEY"
    /**
     * Each of these defaults is the literal text "null", not a Kotlin null, so a stored value has
     * to be compared against this string.
     */
    const val OPEN_DOCUMENT_TREE_FONT_DEF = "null"

    const val OPEN_DOCUMENT_TREE_PICTURE_FOLDER_KEY = "OPEN_DOCUMENT_TREE_PICTURE_FOLDER_KEY"
    const val OPEN_DOCUMENT_TREE_PICTURE_FOLDER_DEF = "null"

    const val OPEN_DOCUMENT_TREE_PDF_FOLDER_KEY = "OPEN_DOCUMENT_TREE_PDF_FOLDER_KEY"
    const val OPEN_DOCUMENT_TREE_PDF_FOLDER_DEF = "null"

    const val PRIVACY_POLICY_SHOW_KEY = "privacy_policy_show_key"
    /**
     * Default for the preference stored under the key above.
     */
    const val PRIVACY_POLICY_SHOW_VALUE = true

}
