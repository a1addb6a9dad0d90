/*
 * Turns a color-scheme bitmap into a ColorAdapter. The constructor decodes the image once, copies
 * every pixel into an array and frees the bitmap, so later lookups never touch the bitmap.
 */
package cen.xiaoyuan.picker

import android.content.res.Resources
import android.graphics.BitmapFactory

/**
 * Reads its colors from a scheme image: each column is one position (a hue), each row one shade,
 * light at the top and dark at the bottom.
 */
class BitmapColorAdapter(resources: Resources, id: Int) : ColorAdapter {
    private val width: Int
    private val height: Int
    private val pixels: IntArray

    init {
        // inScaled off keeps one pixel per color whatever the screen density.
        val bitmap = BitmapFactory.decodeResource(resources, id, BitmapFactory.Options().apply { inScaled = false })
            ?: throw IllegalArgumentException("Color scheme is not a bitmap: " + resources.getResourceName(id))
        width = bitmap.width
        height = bitmap.height
        // Row-major order: row shade, column position sits at index shade * width + position.
        pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The pixels are already copied, so the bitmap can be freed right after.
        bitmap.recycle()
    }

    override fun size(): Int = width

    /**
     * All positions share one image height, so every position has the same number of shades.
     */
    override fun shades(position: Int): Int = height

    /**
     * Example: with width 12, color(3, 2) reads pixels[27]. There is no bounds check, so an index
     * outside the image throws.
     */
    override fun color(position: Int, shade: Int): Int = pixels[shade * width + position]
}
