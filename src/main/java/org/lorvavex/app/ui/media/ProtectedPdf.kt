/*
 * Shows a downloaded document full-screen only after two checks pass. Its name must mark it as a
 * PDF before any download starts, and after the download its first five bytes must satisfy
 * looksLikePdf. ProtectedFileScreen turns the cache's Download flow into four pieces of state
 * (progress, error, refused, file) and picks one of four views from them: refusal text, error
 * text, the pages, or a progress ring. PdfPages opens one PdfRenderer per file and shares one
 * Mutex with every PdfPage, so only one page render runs at a time, and the renderer is closed
 * only after any render in flight ends. Each PdfPage renders its page to a white bitmap on the IO
 * dispatcher and shows a placeholder until the bitmap is ready.
 */
package org.lorvavex.app.ui.media

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.lorvavex.app.R
import org.lorvavex.app.data.Download
import org.lorvavex.app.data.FileCache
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.ProtectedIn
import org.lorvavex.app.data.isPdfName
import org.lorvavex.app.data.looksLikePdf
import org.lorvavex.app.data.protectedFileText
import org.lorvavex.app.design.DarkBackdropSystemBars
import org.lorvavex.app.design.Falcon

/**
 * The protected PDF reader: downloads the file, checks the PDF signature,
 * then renders each page to a bitmap on a white surface.
 */
@Composable
fun ProtectedFileScreen(
    item: MediaItem,
    cache: FileCache,
    onClose: () -> Unit,
    where: ProtectedIn,
) {
    // Only the accent colour is read from c, for the progress ring.
    val c = Falcon.colors
    // Resolved once per document: the name decides before a byte downloads.
    val isPdf = remember(item.id) { isPdfName(item.filename, item.url) }
    // Holds the latest Download.Progress fraction; the label multiplies it by 100 and truncates,
    // so 0.456 reads as 45.
    var progress by remember { mutableFloatStateOf(0f) }
    var error by remember { mutableStateOf<String?>(null) }
    // Files not named as PDFs are refused from the start.
    var refused by remember { mutableStateOf(!isPdf) }
    // Set only once the downloaded bytes pass the signature check; a non-null value switches the
    // view to the rendered pages.
    var file by remember { mutableStateOf<java.io.File?>(null) }

    BackHandler(onBack = onClose)
    DarkBackdropSystemBars()
    ProtectedViewerWindow(true)

    // Only PDFs are downloaded.
    LaunchedEffect(item.id, isPdf) {
        // The effect is keyed on item.id and isPdf, so a different item starts a new download and
        // cancels the old collection.
        if (!isPdf) return@LaunchedEffect
        // Without an accessible URL the file is refused.
        val link = org.lorvavex.app.data.MediaAccess.url(item.url) ?: run {
            // A refusal outranks every other state in the when below, so nothing else is shown for
            // this item.
            refused = true
            return@LaunchedEffect
        }
        // collectLatest cancels the handling of an older emission when a newer one arrives,
        // including a signature check still running for an earlier Done.
        cache.download(link).collectLatest { d ->
            when (d) {
                is Download.Progress -> progress = d.fraction
                is Download.Failed -> error = d.reason
                is Download.Done -> {
                    // A file only becomes a document after its bytes say
                    // so: the extension was advice, the magic is the fact.
                    val ok = withContext(Dispatchers.IO) {
                        // Any open or read failure becomes null, and a null head counts as not a
                        // PDF.
                        val head = runCatching {
                            java.io.FileInputStream(d.file).use { s ->
                                val head = ByteArray(5)
                                // A single read call fills head; if it returns fewer than five
                                // bytes, the rest of the array stays zero and looksLikePdf sees it
                                // as it is.
                                s.read(head)
                                head
                            }
                        }.getOrNull()
                        head != null && looksLikePdf(head)
                    }
                    // Either branch leaves the loading view: file shows the pages, refused shows
                    // the refusal text.
                    if (ok) file = d.file else refused = true
                }
            }
        }
    }

    // Full-bleed surface that swallows touches anywhere in the window.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .blockTouches()
            .semantics { testTagsAsResourceId = true }
            .testTag("protected.file"),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets priority: refused hides any error reported before it, and an error
        // hides a file.
        when {
            refused -> {
                Text(
                    stringResource(protectedFileText(where)),
                    Modifier
                        .padding(horizontal = 32.dp)
                        .testTag("protected.file.refused"),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
            }
            error != null -> {
                Text(error!!, Modifier.padding(horizontal = 32.dp), color = Color.White, textAlign = TextAlign.Center)
            }
            // A file that passed the byte check but that PdfRenderer cannot open still ends in the
            // refusal text, through onBroken.
            file != null -> PdfPages(file!!, onBroken = { refused = true })
            else -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(56.dp),
                        color = c.accent,
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        stringResource(R.string.viewer_downloading, (progress * 100).toInt()),
                        color = Color.White,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // The button is declared after the content, so it draws above the pages, and
        // statusBarsPadding keeps it clear of the status bar.
        IconButton(
            onClick = onClose,
            Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp)
                .clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)),
        ) {
            Icon(Icons.Default.Close, stringResource(R.string.viewer_close), tint = Color.White)
        }
    }
}

/**
 * Opens the renderer, owns its closing, and lists one lazily composed PdfPage per page.
 */
@Composable
private fun PdfPages(file: java.io.File, onBroken: () -> Unit) {
    // One renderer per document; PdfRenderer allows a single open page at a
    // time, so every page render below goes through this mutex.
    val mutex = remember(file) { Mutex() }
    val renderer = remember(file) {
        runCatching {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // If the PdfRenderer constructor throws, the descriptor is closed here, and getOrThrow
            // passes the error to the outer runCatching, which yields null.
            runCatching { PdfRenderer(fd) }.onFailure { runCatching { fd.close() } }.getOrThrow()
        }.getOrNull()
    }
    // Keyed on renderer, so disposal runs when this leaves the composition or a new file produces
    // a new renderer.
    DisposableEffect(renderer) {
        onDispose {
            // Closing happens off the main thread in a scope that outlives
            // the composition.
            if (renderer != null) {
                // GlobalScope lets the close run even after the composition that launched it is
                // gone.
                GlobalScope.launch(Dispatchers.IO) {
                    // The same mutex the renders hold: a page still open
                    // finishes before the renderer closes.
                    mutex.withLock { runCatching { renderer.close() } }
                }
            }
        }
    }
    // Returning only after the DisposableEffect is registered keeps the disposal path for a
    // non-null renderer. Calling onBroken from LaunchedEffect avoids changing the caller's state
    // during composition.
    if (renderer == null) {
        // A file PdfRenderer can't open is reported as broken.
        LaunchedEffect(Unit) { onBroken() }
        return
    }
    val density = LocalDensity.current
    // Screen width in pixels, for example 360 dp at density 3 gives 1080 px; every page bitmap
    // uses this width.
    val widthPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }
    // If pageCount throws, the count falls back to 0 and the list stays empty.
    val count = remember(renderer) { runCatching { renderer.pageCount }.getOrDefault(0) }

    LazyColumn(
        Modifier.fillMaxSize().testTag("protected.pdf"),
        contentPadding = PaddingValues(top = 64.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // LazyColumn composes only visible items, so pages render as they scroll into view.
        items(count) { index ->
            PdfPage(renderer, mutex, index, widthPx)
        }
    }
}

/**
 * Renders one page into a bitmap held in state and shows it at full width.
 */
@Composable
private fun PdfPage(renderer: PdfRenderer, mutex: Mutex, index: Int, widthPx: Int) {
    // null until rendered; a faint placeholder with a paper-like aspect
    // stands in meanwhile.
    val shape = remember(index) { mutableStateOf<Bitmap?>(null) }
    // A change in widthPx, for example on rotation, relaunches the effect and renders the page
    // again at the new width.
    LaunchedEffect(index, widthPx) {
        shape.value = withContext(Dispatchers.IO) {
            mutex.withLock {
                runCatching {
                    renderer.openPage(index).use { page ->
                        // Render at screen width, with the height capped at
                        // four times the width.
                        val w = widthPx
                        // maxOf guards against a zero page width. For a 612×792 page at 1080 px
                        // the scale is about 1.765, giving h = 1397; a very tall page is cut at
                        // 4320.
                        val scale = w.toFloat() / maxOf(page.width, 1)
                        val h = (page.height * scale)
                            .toInt().coerceIn(1, w * 4)
                        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                            // Filling the bitmap with white first gives the page a white
                            // background wherever the page draws nothing.
                            eraseColor(android.graphics.Color.WHITE)
                            // With no clip and no transform, PdfRenderer scales the page to fill
                            // the whole bitmap.
                            page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                }.getOrNull()
            }
        }
    }
    val bmp = shape.value
    if (bmp == null) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.707f).background(Color.White.copy(alpha = 0.08f)),
        )
    } else {
        // The aspect ratio comes from the bitmap itself, so the image height matches the rendered
        // height, capped pages included.
        Image(
            bmp.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height),
            contentScale = ContentScale.FillWidth,
        )
    }
}
