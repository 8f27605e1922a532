package org.lorvavex.app.ui.stories.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lorvavex.app.media.StoryFiles

/**
 * Turns the shooter's grid photos into finished story photos: one piece
 * per cell, then all pieces flattened into a single 1080×1920 JPEG.
 */
object StoryCollageComposer {

    /**
     * JPEG quality on the 0–100 scale used for the flattened story photo.
     */
    private const val QUALITY = 90

    /**
     * One grid cell of [file], sized to the cell's pixel rect.
     *
     * Camera pieces are cut out of the aspect-fill of the whole
     * 1080×1920 frame, offset by the cell's position, so the piece is a
     * window onto the full-frame crop. Library pieces are the picked photo
     * cropped aspect-fill into the cell itself.
     *
     * Returns null when the index is out of range, the cell is empty, the
     * file can't be decoded or anything fails.
     */
    suspend fun piece(
        file: File,
        source: StoryCollageSource,
        layout: StoryCollageLayout,
        index: Int,
    ): Bitmap? = withContext(Dispatchers.IO) {
        // runCatching catches every Throwable, so decode or allocation failures come back as null
        // rather than propagating.
        runCatching {
            val cells = layout.cells
            if (index !in cells.indices) return@runCatching null
            val widthPx = StoryCollageGeometry.pixelRect(cells[index])
            val cellW = widthPx.width.roundToInt()
            val cellH = widthPx.height.roundToInt()
            // Rounding can leave a collapsed sliver cell zero pixels wide or tall, and
            // createBitmap rejects that size.
            if (cellW < 1 || cellH < 1) return@runCatching null

            // Longest side to decode at: camera shots cover the whole
            // frame, library picks only need to cover their cell.
            val srcLong = when (source) {
                StoryCollageSource.Camera -> 1920
                StoryCollageSource.Library -> maxOf(cellW, cellH)
            }
            val decoded = StoryShotDecoder.upright(file, srcLong) ?: return@runCatching null

            // The caller owns the returned piece and must recycle it. composeToFile skips pieces
            // that are already recycled.
            val out = Bitmap.createBitmap(cellW, cellH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // Fill with the gutter color first so no uncovered edge stays
            // transparent.
            canvas.drawColor(StoryCollageGeometry.GAP_COLOR)

            val dst = when (source) {
                StoryCollageSource.Camera -> {
                    // Same geometry as the full frame, shifted to this
                    // cell's share of the 1080×1920 sector.
                    val fill = StoryCollageGeometry.aspectFill(
                        decoded.width.toFloat(), decoded.height.toFloat(),
                        StoryRect(0f, 0f, 1080f, 1920f),
                    )
                    // Shifting by the cell's origin keeps the piece aligned with the full frame.
                    // Example: a 1440×1920 decode fills 1080×1920 at scale 1, giving left −180.
                    // For a cell at (542, 962) the destination is (−722, −962, 718, 958).
                    StoryRect(
                        fill.left - widthPx.left,
                        fill.top - widthPx.top,
                        fill.right - widthPx.left,
                        fill.bottom - widthPx.top,
                    )
                }
                StoryCollageSource.Library ->
                    StoryCollageGeometry.aspectFill(
                        decoded.width.toFloat(), decoded.height.toFloat(),
                        StoryRect(0f, 0f, cellW.toFloat(), cellH.toFloat()),
                    )
            }
            canvas.drawBitmap(
                decoded, null,
                RectF(dst.left, dst.top, dst.right, dst.bottom),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            // The decode is only needed until it has been drawn. Only the cell-sized piece
            // outlives this call.
            decoded.recycle()

            out
        }.getOrNull()
    }

    /**
     * The finished story photo: every cell's piece drawn at its pixel
     * rect, flattened into one 1080×1920 JPEG. Returns null on failure or
     * when the written file is empty.
     */
    suspend fun composeToFile(
        context: Context,
        pieces: List<Bitmap>,
        layout: StoryCollageLayout,
    ): File? = withContext(Dispatchers.IO) {
        runCatching {
            val cells = layout.cells
            val out = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            canvas.drawColor(StoryCollageGeometry.GAP_COLOR)

            pieces.forEachIndexed { i, piece ->
                if (i !in cells.indices || piece.isRecycled) return@forEachIndexed
                val r = StoryCollageGeometry.pixelRect(cells[i])
                canvas.drawBitmap(
                    piece, null,
                    RectF(r.left, r.top, r.right, r.bottom),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
            }

            val file = StoryFiles.new(context, "jpg")
            FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            // The composite is released before the size check, so it is freed on both the success
            // and empty-file paths.
            out.recycle()
            // An empty file means compress wrote nothing. It is removed so no zero-byte story file
            // is left behind.
            if (file.length() == 0L) { file.delete(); null } else file
        }.getOrNull()
    }
}
