package com.eldevan.playsmart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Player profile: display name + avatar photo.
 *
 *  - name  -> SharedPreferences "profile" ("name")
 *  - avatar -> a downscaled 128px JPEG in filesDir/avatar.jpg (we decode with
 *    inSampleSize so a large photo never allocates the full bitmap).
 */
object Profile {
    // ── name ─────────────────────────────────────────────────────────────
    fun name(ctx: Context): String =
        ctx.getSharedPreferences("profile", Context.MODE_PRIVATE)
            .getString("name", "") ?: ""

    fun setName(ctx: Context, v: String) {
        // Trimmed, then cut to 12 characters before storing.
        ctx.getSharedPreferences("profile", Context.MODE_PRIVATE)
            .edit().putString("name", v.trim().take(12)).apply()
    }

    // ── avatar ───────────────────────────────────────────────────────────
    private fun avatarFile(ctx: Context): File = File(ctx.filesDir, "avatar.jpg")

    fun hasAvatar(ctx: Context): Boolean = avatarFile(ctx).exists()

    /** Avatar as a Bitmap, or null if there is none. */
    fun avatarBitmap(ctx: Context): Bitmap? = try {
        // Decoded at full size with no sampling; this relies on saveAvatar having already shrunk
        // it to 128px.
        if (hasAvatar(ctx)) BitmapFactory.decodeFile(avatarFile(ctx).absolutePath) else null
    } catch (e: Exception) { null }

    /**
     * data:image/jpeg;base64,... so a WebView can render the uploaded photo.
     */
    fun avatarDataUrl(ctx: Context): String? = try {
        val f = avatarFile(ctx)
        // The whole file is inlined as base64. The 128px cap keeps this string small.
        if (f.exists())
            "data:image/jpeg;base64," +
                Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
        else null
    } catch (e: Exception) { null }

    /**
     * Save a photo from a URI as the avatar:
     *   1) probe the real size without allocating pixels
     *   2) decode with a power-of-2 inSampleSize
     *   3) scale the rest of the way to 128px
     *   4) re-encode as a JPEG and write it to the avatar file
     * Returns true if an avatar was saved.
     */
    fun saveAvatar(ctx: Context, uri: Uri): Boolean {
        var rough: Bitmap? = null
        return try {
            // 1) probe bounds
            val ins = ctx.contentResolver.openInputStream(uri) ?: return false
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only fills outWidth/outHeight. The stream has been read through, so a second stream
            // is opened for the real decode.
            BitmapFactory.decodeStream(ins, null, probe)
            ins.close()
            // 2) sample down by powers of two
            var sample = 1
            // For example, 3000x2000 gives sample 16 (about 187x125). The loop stops before the
            // long edge drops under 128.
            while (maxOf(probe.outWidth, probe.outHeight) / (sample * 2) >= 128) sample *= 2
            val ins2 = ctx.contentResolver.openInputStream(uri) ?: return false
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // 3) decode the sampled bitmap then scale to 128 (long edge)
            rough = BitmapFactory.decodeStream(ins2, null, opts)
            ins2.close()
            val src = rough ?: return false
            val maxEdge = maxOf(src.width, src.height)
            val out = if (maxEdge > 128) {
                // Integer math keeps the aspect ratio with a long edge of exactly 128. For
                // example, 187x125 becomes 128x85.
                Bitmap.createScaledBitmap(src, src.width * 128 / maxEdge, src.height * 128 / maxEdge, true)
            } else src
            // 4) encode and write
            val bos = ByteArrayOutputStream()
            // Quality 80. The format must stay JPEG to match the image/jpeg prefix in
            // avatarDataUrl.
            out.compress(Bitmap.CompressFormat.JPEG, 80, bos)
            avatarFile(ctx).writeBytes(bos.toByteArray())
            true
        } catch (e: Exception) {
            // Any failure (unreadable URI, bad image, write error) reports false.
            false
        } finally {
            // When no scaling happened, out is this same bitmap. Recycling waits until after
            // compress and write have finished with it.
            rough?.recycle()
        }
    }
}
