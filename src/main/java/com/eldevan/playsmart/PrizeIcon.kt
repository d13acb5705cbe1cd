package com.eldevan.playsmart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File
import java.util.HashMap

/**
 * Render a prize icon: real image (loaded off the app's points/img store) if
 * one is set, else the emoji. We decode with inSampleSize so a large photo
 * doesn't blow memory, and cache decoded bitmaps so repeated refreshes don't
 * re-decode.
 */
object PrizeIcon {
    /**
     * Never evicted, so each distinct img@maxPx bitmap stays in memory for the life of the
     * process. The key includes maxPx so different sizes of one image don't collide.
     */
    private val cache = HashMap<String, Bitmap>()

    /** decode points/img/<img>, sampled down to ~maxPx on its long edge */
    fun bitmap(ctx: Context, img: String, maxPx: Int = 256): Bitmap? {
        if (img.isEmpty()) return null
        val key = "$img@$maxPx"
        cache[key]?.let { return it }
        val f = File(File(ctx.getDir("points", Context.MODE_PRIVATE), "img"), img)
        if (!f.exists()) return null
        return try {
            var sample = 1
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            // Doubles while the next halving would still be at least maxPx, so the long edge stays
            // at or above maxPx. For example, 1000x800 at 256 gives sample 2 (500x400). If the
            // bounds can't be read, outWidth is -1 and sample stays 1.
            while (bounds.outWidth / (sample * 2) >= maxPx || bounds.outHeight / (sample * 2) >= maxPx) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // A failed decode yields null and is not cached, so the next call tries again.
            BitmapFactory.decodeFile(f.absolutePath, opts)?.also { cache[key] = it }
        } catch (e: Exception) { null }
    }

    /**
     * Build a View showing this prize. emoji + img are the prize fields;
     * sizeDp is the square edge in dp; emojiSp the emoji text size in sp.
     */
    fun view(ctx: Context, emoji: String, img: String, sizeDp: Int, density: Float, emojiSp: Float): View {
        val bmp = bitmap(ctx, img)
        return if (bmp != null) {
            ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    (sizeDp * density).toInt(), (sizeDp * density).toInt()
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bmp)
            }
        } else {
            TextView(ctx).apply {
                // Used when there is no img, its file is missing or it won't decode.
                text = emoji.ifEmpty { "🎁" }
                textSize = emojiSp
                gravity = Gravity.CENTER
            }
        }
    }
}
