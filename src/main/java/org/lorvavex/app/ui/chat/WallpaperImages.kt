package org.lorvavex.app.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ImageBitmaps de wallpaper prontas para a UI. Decodifica reduzido por potências de 2 perto de
 * [DISPLAY_SIDE]px e guarda a base decodificada ([base]) e a última imagem entregue ([shown],
 * já com o blur aplicado) para reuso.
 */
internal object WallpaperImages {
    /** Lado de referência para escolher o inSampleSize da decodificação. */
    private const val DISPLAY_SIDE = 1600

    private var basePath: String? = null
    private var baseModified: Long = 0L
    private var base: Bitmap? = null

    private var shownKey: String? = null
    private var shown: ImageBitmap? = null

    /**
     * The modification time is part of the key, so a file rewritten at the same path misses the
     * cache.
     */
    private fun key(file: File, blur: Int): String =
        "${file.path}|${file.lastModified()}|$blur"

    /** A última imagem carregada, se for deste arquivo com este [blur]. */
    @Synchronized
    fun cached(file: File, blur: Int): ImageBitmap? {
        return if (shownKey == key(file, blur)) shown else null
    }

    /** Decodifica (e borra, se [blur] > 0) no IO; null se o arquivo não der para decodificar. */
    suspend fun load(file: File, blur: Int): ImageBitmap? = withContext(Dispatchers.IO) {
        // A hit returns the already blurred image without touching the decoder.
        cached(file, blur)?.let { return@withContext it }
        val bitmap = baseFor(file) ?: return@withContext null
        val result = if (blur > 0) blurred(bitmap, blur.toFloat()) else bitmap
        val image = result.asImageBitmap()
        // Written under the same object lock that cached() takes, so a reader never sees a key
        // paired with another image.
        synchronized(this@WallpaperImages) {
            shownKey = key(file, blur)
            shown = image
        }
        image
    }

    /** Original reduzido, guardado entre as intensidades de blur do mesmo arquivo. */
    @Synchronized
    private fun baseFor(file: File): Bitmap? {
        if (!file.isFile) return null
        // The base is reused only when both path and modification time match.
        if (basePath == file.path && baseModified == file.lastModified()) {
            base?.let { return it }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // A non-positive width means the bounds pass could not read the file.
        if (bounds.outWidth <= 0) return null
        // Reduz por potências de 2 enquanto o maior lado continuar >= DISPLAY_SIDE.
        var sample = 1
        // Example: a 4000px side gives 4000/2 = 2000 >= 1600, then 4000/4 = 1000 < 1600, so sample
        // stays 2. Sides under 3200 keep sample 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= DISPLAY_SIDE) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(file.path, options) ?: return null
        basePath = file.path
        baseModified = file.lastModified()
        base = decoded
        return decoded
    }
}
