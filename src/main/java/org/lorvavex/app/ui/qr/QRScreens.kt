/*
 * Shows QR codes for a profile link in bottom sheets and reads QR codes from the back camera.
 * MyQRCodeSheet and LinkQRCodeSheet both build their layout from SheetBar and CodeCard, and
 * CodeCard draws the bitmap returned by QRCode.bitmap at a whole-number pixel scale.
 * QRScannerSheet first asks for camera permission and then hosts CameraReader. CameraReader binds
 * a CameraX preview and an image analysis use case, decodes frames with ZXing on one background
 * thread, and posts each newly read text to the main thread, where the sheet accepts it through
 * ScannedLink.from or shows a short notice. The CameraBinding shared by the sheet and the reader
 * holds the bound camera for the torch, plus a closed flag that stops late callbacks once the
 * reader is disposed.
 */
package org.lorvavex.app.ui.qr

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import kotlin.math.floor
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.CenteredScroll
import org.lorvavex.app.ui.settings.CapsuleButton
import org.lorvavex.app.ui.settings.CapsuleStyle

/**
 * Upper bound on the code's side length; CodeCard picks the largest whole multiple of the bitmap
 * width that stays at or under this value, except when even one pixel per bitmap pixel is too big.
 */
private val CodeMaxSide = 260.dp

@Composable
fun MyQRCodeSheet(username: String, displayName: String, onScan: () -> Unit, onClose: () -> Unit) {
    val t = Falcon.colors
    val context = LocalContext.current
    val host = "social.example/@$username"
    val link = "https://$host"
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = t.surface,
    ) {
        Column(Modifier.fillMaxSize()) {
            SheetBar(stringResource(R.string.qr_title), onClose)
            // The weight gives this area all the height left between the bar and the button
            // column, so the buttons stay pinned at the bottom.
            CenteredScroll(Modifier.weight(1f).padding(horizontal = 24.dp)) {
                // isBlank treats both an empty username and a whitespace-only username as having
                // no username.
                if (username.isBlank()) NoUsername()
                else {
                    CodeCard(link = link, label = "@$username", address = host)
                    Spacer(Modifier.height(22.dp))
                    // SelectionContainer lets the user long-press and copy the plain address
                    // beneath the card.
                    SelectionContainer {
                        Text(
                            host,
                            color = t.textSecondary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp)
                    .padding(top = 22.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Sharing needs a username, because the link would otherwise end in a bare "@".
                if (username.isNotBlank()) {
                    CapsuleButton(
                        stringResource(R.string.qr_share),
                        { shareMyLink(context, displayName, username, link) },
                        CapsuleStyle.Primary,
                        Modifier.testTag("qr.share"),
                        Icons.Outlined.IosShare,
                    )
                }
                CapsuleButton(
                    stringResource(R.string.qr_scan),
                    onScan,
                    CapsuleStyle.Secondary,
                    Modifier.testTag("qr.scan"),
                    Icons.Outlined.QrCodeScanner,
                )
            }
        }
    }
}

/** The shared card shell: a crisp code on a white card + a label beneath. */
@Composable
private fun CodeCard(link: String, label: String, address: String, caption: String? = null) {
    // The bitmap is rebuilt only when the link changes. If QRCode.bitmap returns null, the early
    // return means the card draws nothing, including no label or caption.
    val bitmap = remember(link) { QRCode.bitmap(link) } ?: return
    val density = LocalDensity.current
    // Crisp and whole: render at the largest *integer* multiple of the pixel grid
    // that still fits, so the modules never land on a fractional pixel.
    val imageSize = remember(bitmap.width, density.density) {
        val capPx = with(density) { CodeMaxSide.toPx() }
        // Worked example: 260dp at density 2.625 is 682.5px; with a bitmap 33 pixels wide,
        // floor(682.5 / 33) = 20, so the image is 660px, about 251.4dp. coerceAtLeast(1f) keeps at
        // least one screen pixel per bitmap pixel, so a bitmap wider than the cap is drawn larger
        // than 260dp.
        val cell = floor(capPx / bitmap.width).coerceAtLeast(1f)
        with(density) { (bitmap.width * cell).toDp() }
    }
    // The spoken description carries the address, so screen readers announce where the code leads
    // instead of just "image".
    val a11y = stringResource(R.string.qr_image_a11y, address)
    Column(
        Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White)
            .padding(26.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null here because the description is attached through the
        // semantics modifier. FilterQuality.None samples nearest-neighbour, so module edges are
        // not blurred when the bitmap is scaled up.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(imageSize).semantics { contentDescription = a11y },
            filterQuality = FilterQuality.None,
        )
        Text(
            label,
            color = Color.Black,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        // The caption row is added only for a non-null, non-blank caption; otherwise the card
        // holds just the code and the label.
        if (!caption.isNullOrBlank()) {
            Text(
                caption,
                color = Color.Black.copy(alpha = 0.6f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

/** Another member's code: the same white card + a single Share. */
@Composable
fun LinkQRCodeSheet(
    link: String,
    label: String,
    title: String,
    onShare: () -> Unit,
    onClose: () -> Unit,
    caption: String? = null,
) {
    val t = Falcon.colors
    val stripped = link.removePrefix("https://")
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = t.surface,
    ) {
        Column(Modifier.fillMaxSize()) {
            // The caller supplies the title, and the trailing slot of the bar stays empty.
            SheetBar(title, onClose)
            CenteredScroll(Modifier.weight(1f).padding(horizontal = 24.dp)) {
                CodeCard(link = link, label = label, address = stripped, caption = caption)
                Spacer(Modifier.height(22.dp))
                SelectionContainer {
                    Text(
                        stripped,
                        color = t.textSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp)
                    .padding(top = 22.dp, bottom = 24.dp),
            ) {
                // Unlike MyQRCodeSheet, this sheet builds no share intent itself; tapping Share
                // only calls the caller's onShare.
                CapsuleButton(
                    stringResource(R.string.qr_share),
                    onShare,
                    CapsuleStyle.Primary,
                    Modifier.testTag("qr.share"),
                    Icons.Outlined.IosShare,
                )
            }
        }
    }
}

@Composable
private fun NoUsername() {
    val t = Falcon.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = t.textTertiary,
        )
        Text(
            stringResource(R.string.qr_no_username_title),
            color = t.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(R.string.qr_no_username_text),
            color = t.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The shared sheet toolbar: the close action (accent) and a centred title, with
 * [trailing] holding whatever sits on the far right.
 */
@Composable
private fun SheetBar(
    title: String,
    onClose: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    val t = Falcon.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).heightIn(min = 52.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.qr_close),
            color = t.accent,
            fontSize = 17.sp,
            modifier = Modifier.clickable(onClick = onClose).testTag("qr.close"),
        )
        Text(
            title,
            color = t.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            maxLines = 1,
        )
        // The trailing box always takes 64dp, even when nothing is passed, so the weighted title
        // gets the same width in every use.
        Box(modifier = Modifier.width(64.dp), contentAlignment = Alignment.CenterEnd) {
            trailing?.invoke()
        }
    }
}

/** The address travels as plain text (the system share sheet), never as an image. */
private fun shareMyLink(context: Context, displayName: String, username: String, link: String) {
    // Builds a plain-text ACTION_SEND. The subject falls back to the username when the display
    // name is blank, and the body is the localized share message, a newline, then the link.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, displayName.ifBlank { username })
        putExtra(
            Intent.EXTRA_TEXT,
            context.getString(R.string.settings_share_message) + "\n" + link,
        )
    }
    // Wrapping the intent in createChooser makes the system picker appear every time rather than
    // going straight to a default app; a null title leaves the picker's own heading.
    context.startActivity(Intent.createChooser(send, null))
}

// -----------------------------------------------------------------------------
// Scanner
// -----------------------------------------------------------------------------

@Composable
fun QRScannerSheet(onLink: (ScannedLink) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val feedback = rememberHaptics()
    // The permission is read once when the sheet enters composition; afterwards only the launcher
    // result below updates it, and every camera-related part of the layout switches on this flag.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    var notice by remember { mutableStateOf<String?>(null) }
    var torch by remember { mutableStateOf(false) }
    val binding = remember { CameraBinding() }
    // A denial sets granted to false, so the viewfinder area shows NoCamera with its link to app
    // settings.
    val asker = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted = it }
    // Keyed on Unit, this runs once per entry into composition and asks for permission only when
    // it is missing.
    LaunchedEffect(Unit) {
        if (!granted) asker.launch(android.Manifest.permission.CAMERA)
    }
    // The string is resolved here because the decode callback is not composable and cannot call
    // stringResource itself.
    val transient = stringResource(R.string.scanner_not_ours)
    // Keyed on notice, so setting a notice starts a 2000 ms timer that then clears it. Because the
    // callback sets a notice only while none is showing, unaccepted codes trigger at most one
    // warning and haptic per display period.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(2000)
            notice = null
        }
    }
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Black,
        contentColor = Color.White,
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            if (granted) {
                // The camera view is the first child of the Box, so the bar, hint, frame and
                // controls that follow are drawn over the preview. The callback runs on the main
                // thread and only for text that differs from the previous delivery; accepted codes
                // go to onLink, and anything else gets the warning.
                CameraReader(binding) { text ->
                    val scanned = ScannedLink.from(text)
                    if (scanned != null) {
                        onLink(scanned)
                    } else if (notice == null) {
                        FalconHaptics.warning(feedback)
                        notice = transient
                    }
                }
            }
            Column(Modifier.fillMaxSize()) {
                ScannerBar(onClose)
                if (granted) {
                    // The hint sits as a compact capsule near the top; the
                    // viewfinder is centred below it.
                    Text(
                        stringResource(R.string.scanner_hint),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                    )
                }
                Box(
                    Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    if (granted) {
                        // The 250dp frame is only drawn for the user to aim with; decode reads the
                        // whole camera frame, so a code outside the frame is still read.
                        Box(
                            Modifier
                                .size(250.dp)
                                .border(3.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(24.dp)),
                        )
                    } else {
                        NoCamera(onSettings = { openAppSettings(context) })
                    }
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The notice sits above the torch button and is removed when the timer above
                    // sets it back to null.
                    notice?.let { text ->
                        Text(
                            text,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.Black.copy(alpha = 0.65f))
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                        )
                    }
                    if (granted) {
                        // The torch is the only secondary control here, so it's
                        // a 54dp round glyph.
                        Box(
                            Modifier
                                .size(54.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.18f))
                                .clickable {
                                    FalconHaptics.tap(feedback)
                                    torch = !torch
                                    // binding.camera is set only after CameraReader finishes
                                    // binding, so a tap before then flips the icon state while the
                                    // ?. chain sends nothing to the camera.
                                    binding.camera?.cameraControl?.enableTorch(torch)
                                }
                                .testTag("scanner.torch"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                if (torch) Icons.Filled.FlashlightOn
                                else Icons.Filled.FlashlightOff,
                                contentDescription = stringResource(R.string.scanner_torch),
                                modifier = Modifier.size(20.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ScannerBar(onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp).heightIn(min = 52.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.qr_close),
            color = Color.White,
            fontSize = 17.sp,
            modifier = Modifier.clickable(onClick = onClose).testTag("scanner.close"),
        )
        Text(
            stringResource(R.string.scanner_title),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            maxLines = 1,
        )
        Spacer(Modifier.width(64.dp))
    }
}

@Composable
private fun NoCamera(onSettings: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.scanner_camera_title),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(R.string.scanner_camera_text),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.scanner_camera_settings),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.18f))
                .clickable(onClick = onSettings)
                .padding(horizontal = 16.dp, vertical = 9.dp),
        )
    }
}

private fun openAppSettings(context: Context) {
    // runCatching drops any failure to start the settings screen, so the tap then does nothing.
    // FLAG_ACTIVITY_NEW_TASK allows the start when the context is not an Activity.
    runCatching {
        context.startActivity(
            Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * The live preview + analysis; a [DisposableEffect] releases the CameraX binding
 * and its analyzer executor when it leaves the composition.
 */
@Composable
private fun CameraReader(binding: CameraBinding, onCode: (String) -> Unit) {
    val owner = LocalLifecycleOwner.current
    // One worker thread means frames are analysed one at a time and off the main thread; it is
    // remembered so the same executor survives recomposition until onDispose shuts it down.
    val analyzer = remember { Executors.newSingleThreadExecutor() }
    // The analyzer closure is created only once, in the factory, so it reads the callback through
    // this state to always call the latest onCode.
    val deliver by rememberUpdatedState(onCode)
    // Holds the last text delivered. The same code seen in later frames is dropped, and it can be
    // delivered again only after a different text or after this reader leaves composition.
    var last by remember { mutableStateOf<String?>(null) }
    DisposableEffect(Unit) {
        onDispose {
            // The flag is set first so that main-thread posts still queued and a provider listener
            // that has not yet run both see it and stop. provider is null if binding never
            // completed, and the ?. then skips unbindAll.
            binding.closed = true
            binding.provider?.unbindAll()
            analyzer.shutdown()
        }
    }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            val view = PreviewView(context)
            val mainExecutor = ContextCompat.getMainExecutor(context)
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                val provider = runCatching { providerFuture.get() }.getOrNull()
                // Stops here if the provider could not be obtained or the reader was already
                // disposed, so no use cases are bound.
                if (provider == null || binding.closed) return@addListener
                val preview = Preview.Builder().build().apply {
                    surfaceProvider = view.surfaceProvider
                }
                // KEEP_ONLY_LATEST drops frames that arrive while a decode is still running, so
                // the analyzer always works on the newest frame rather than a backlog.
                val sink = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                sink.setAnalyzer(analyzer) { image ->
                    val text = decode(image)
                    // Each frame is closed right after decoding; CameraX delivers no further
                    // frames until it is, and decode catches its own exceptions, so this line is
                    // always reached.
                    image.close()
                    if (text != null) {
                        // The result is passed back to the main thread because last and deliver
                        // belong to the composition, and closed is checked again because disposal
                        // may happen after the post.
                        mainExecutor.execute {
                            if (!binding.closed && text != last) {
                                last = text
                                deliver(text)
                            }
                        }
                    }
                }
                // A failed bind, for example when there is no back camera, is swallowed and leaves
                // the binding fields unset; unbindAll first clears any use cases already bound on
                // this provider.
                runCatching {
                    provider.unbindAll()
                    // Binding to the lifecycle owner makes CameraX start and stop the camera as
                    // that owner's lifecycle moves.
                    val camera = provider.bindToLifecycle(
                        owner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        sink,
                    )
                    // The fields are written only after bindToLifecycle returns, so the torch
                    // button sees a camera only once binding has succeeded.
                    binding.camera = camera
                    binding.provider = provider
                    binding.preview = preview
                    binding.analysis = sink
                }
            }, ContextCompat.getMainExecutor(context))
            view
        },
    )
}

/**
 * Reads only plane 0, the luminance plane of the YUV frames CameraX delivers by default, and
 * returns null for any failure, including a frame with no code in it. rowStride is passed as the
 * data width and the crop is the image width, so row padding is skipped: with a stride of 704 and
 * a width of 640, each row yields 640 usable bytes.
 */
private fun decode(image: ImageProxy): String? = runCatching {
    val buffer = image.planes[0].buffer
    val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
    val source = PlanarYUVLuminanceSource(
        bytes,
        image.planes[0].rowStride,
        image.height,
        0,
        0,
        image.width,
        image.height,
        false,
    )
    // A new reader is made for each frame. TRY_HARDER makes ZXing search more thoroughly at the
    // cost of time per frame, which the keep-only-latest strategy absorbs by dropping frames.
    QRCodeReader().decode(
        BinaryBitmap(HybridBinarizer(source)),
        mapOf(DecodeHintType.TRY_HARDER to true),
    ).text
}.getOrNull()
