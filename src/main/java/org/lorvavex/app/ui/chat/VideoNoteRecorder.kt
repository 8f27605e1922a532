package org.lorvavex.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.design.DarkBackdropSystemBars
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.media.blockTouches
import java.io.File

/** Notes shorter than this are discarded. */
const val MIN_NOTE_SECONDS = 0.8

/** Records a round video note with the front camera: one tap to start,
 * one tap to stop, and recording stops itself after 60 seconds. Asks for
 * CAMERA + RECORD_AUDIO together. Cancelling or a too-short clip deletes
 * the file. */
@Composable
fun VideoNoteSheet(
    onDismiss: () -> Unit,
    onRecorded: (File, Double) -> Unit,
    onDenied: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Both permissions must be granted; refusing either one reports the denial and closes the
        // sheet.
        granted = it.values.all { ok -> ok }
        if (!granted) {
            onDenied()
            onDismiss()
        }
    }
    // Runs once per entry into composition, so the system prompt appears only when the sheet opens
    // without both permissions.
    LaunchedEffect(Unit) {
        if (!granted) {
            launcher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        }
    }

    // Back closes the sheet.
    BackHandler(onBack = onDismiss)
    // The back handler is registered above this return, so Back still closes the sheet while the
    // permission prompt is open. Everything below composes only after both permissions are
    // granted.
    if (!granted) return
    // Keep the system bar icons readable over the black panel.
    DarkBackdropSystemBars()

    var recording by remember { mutableStateOf<Recording?>(null) }
    var seconds by remember { mutableIntStateOf(0) }
    val captureRef = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val providerRef = remember { mutableStateOf<ProcessCameraProvider?>(null) }

    // Hint shown under the record button.
    var problem by remember { mutableStateOf<Int?>(null) }
    // Set once the sheet is cancelled or leaving; checked by the camera
    // startup listener and the recording callback so nothing issued
    // earlier reaches back.
    val cancelled = remember { booleanArrayOf(false) }

    // Leaving composition sets the flag before stopping the take. The Finalize event that follows
    // then deletes the file instead of reporting it to a sheet that is gone.
    DisposableEffect(Unit) {
        onDispose {
            cancelled[0] = true
            // The provider is unbound inside runCatching so an error during teardown cannot escape
            // onDispose.
            recording?.stop()
            runCatching { providerRef.value?.unbindAll() }
        }
    }

    // Counts the elapsed seconds and stops the recording at 60.
    LaunchedEffect(recording) {
        // The key changes whenever a take starts or ends. Clearing `recording` cancels this loop,
        // so the stop below runs only when the 60-second limit is reached.
        if (recording == null) return@LaunchedEffect
        // Each new take restarts the counter from zero.
        seconds = 0
        while (recording != null && seconds < 60) {
            delay(1000)
            seconds += 1
        }
        recording?.stop()
    }

    // A problem message fades after a few seconds — it is a hint, not
    // a permanent state.
    LaunchedEffect(problem) {
        // A new hint value restarts the three-second timer. Clearing it to null ends the effect
        // without waiting.
        if (problem != null) { delay(3000); problem = null }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Keep touches from reaching the chat underneath.
            .blockTouches()
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Live camera preview in a circle, sized to the space left:
        // min(300dp, width-48, height-24), but at least 120dp.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Example: a 360×500 dp area gives min(300, 312, 476) = 300 dp. A 150 dp wide area
            // gives 102 dp, which is raised to 120 dp.
            val previewSize = minOf(300.dp, maxWidth - 48.dp, maxHeight - 24.dp)
                .coerceAtLeast(120.dp)
        AndroidView(
            modifier = Modifier
                .size(previewSize)
                .clip(CircleShape),
            factory = { ctx ->
                PreviewView(ctx).also { view ->
                    val providerFuture = ProcessCameraProvider.getInstance(ctx)
                    providerFuture.addListener({
                        val provider = runCatching { providerFuture.get() }.getOrNull()
                        // The provider future can complete after the sheet has left. Checking the
                        // flag here keeps the camera from being bound to the lifecycle after
                        // dispose.
                        if (provider == null || cancelled[0]) return@addListener
                        providerRef.value = provider
                        val preview = Preview.Builder().build().also {
                            it.surfaceProvider = view.surfaceProvider
                        }
                        val recorder = Recorder.Builder()
                            .setQualitySelector(QualitySelector.from(Quality.HD))
                            .build()
                        val videoCapture = VideoCapture.withOutput(recorder)
                        // Front for a selfie note.
                        val selector = CameraSelector.DEFAULT_FRONT_CAMERA
                        try {
                            // Existing use cases are cleared first so this bind replaces any
                            // earlier binding.
                            provider.unbindAll()
                            provider.bindToLifecycle(
                                lifecycleOwner, selector, preview, videoCapture,
                            )
                            // Arm the button only once the camera is bound.
                            captureRef.value = videoCapture
                        } catch (_: Throwable) {
                            problem = R.string.chat_note_camera_failed
                        }
                    }, ContextCompat.getMainExecutor(ctx))
                }
            },
        )
        }

        // Elapsed time; invisible while idle but still laid out, so the
        // button does not move.
        Text(
            formatDuration(seconds.toDouble()),
            color = Color.White.copy(alpha = if (recording != null) 1f else 0f),
            style = TextStyle(fontSize = 16.sp),
            modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
        )

        // Big record button: danger fill while recording, dimmed until
        // the camera has bound.
        val canRecord = captureRef.value != null
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // Recording takes priority, so the button shows the danger colour even if
                        // the capture reference changes.
                        recording != null -> colors.danger
                        !canRecord -> Color.White.copy(alpha = 0.35f)
                        else -> Color.White
                    }
                )
                .border(3.dp, Color.White.copy(alpha = 0.6f), CircleShape)
                .clickable(
                    onClickLabel = stringResource(
                        if (recording != null) R.string.chat_note_stop
                        else R.string.chat_note_start
                    ),
                ) {
                    val active = recording
                    if (active != null) {
                        // Stopping is asynchronous; the outcome arrives later through the Finalize
                        // callback passed to startRecording.
                        active.stop()
                        recording = null
                        return@clickable
                    }
                    // A tap before the camera has bound only shows the waking hint.
                    if (!canRecord) {
                        problem = R.string.chat_note_camera_waking
                        return@clickable
                    }
                    problem = null
                    val capture = captureRef.value
                    val take = arrayOfNulls<Recording>(1)
                    // The callback clears `recording` itself, which also covers a take that
                    // stopped at the 60-second limit.
                    val rec = startRecording(context, capture) { result ->
                        if (recording === take[0]) recording = null
                        when (result) {
                            is NoteResult.Ready ->
                                // The sheet was already cancelled: drop
                                // the file instead of reporting it.
                                if (cancelled[0]) {
                                    result.file.delete()
                                } else {
                                    onRecorded(result.file, result.seconds)
                                    onDismiss()
                                }
                            // After cancellation the hint is not set, since the sheet is closing.
                            NoteResult.TooShort -> { if (!cancelled[0]) problem = R.string.chat_note_too_short }
                            NoteResult.Failed -> { if (!cancelled[0]) problem = R.string.chat_note_failed }
                        }
                    }
                    // If the take could not begin, `recording` stays null and the button remains
                    // in its start state.
                    if (rec == null) {
                        problem = R.string.chat_note_camera_failed
                    }
                    take[0] = rec
                    recording = rec
                },
        )

        // Hint row with a fixed minimum height, so text appearing or
        // vanishing does not move the buttons.
        Text(
            (problem ?: if (!canRecord) R.string.chat_note_camera_waking else null)
                ?.let { stringResource(it) } ?: "",
            color = Color.White.copy(alpha = 0.85f),
            style = TextStyle(fontSize = 13.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(start = 24.dp, top = 10.dp, end = 24.dp)
                .heightIn(min = 18.dp),
        )

        Spacer(Modifier.height(6.dp))

        // Cancel.
        Text(
            stringResource(R.string.chat_cancel),
            color = Color.White.copy(alpha = 0.8f),
            style = TextStyle(fontSize = 15.sp),
            modifier = Modifier
                .clip(CircleShape)
                .clickable {
                    // The flag is set before stopping so the asynchronous Finalize result is
                    // dropped and its file deleted, not delivered to onRecorded.
                    cancelled[0] = true
                    recording?.stop()
                    onDismiss()
                }
                .padding(horizontal = 20.dp, vertical = 12.dp),
        )

        Spacer(Modifier.height(16.dp))
    }
}

/** Starts a recording into a fresh cache file. Returns the handle, or
 * null if it could not begin; `onDone` runs when the take ends. */
private fun startRecording(
    context: android.content.Context,
    capture: VideoCapture<Recorder>?,
    onDone: (NoteResult) -> Unit,
): Recording? {
    val videoCapture = capture ?: return null
    val file = runCatching {
        // createTempFile picks a unique name in the cache directory. If it throws, no recording is
        // started.
        File.createTempFile("note", ".mp4", context.cacheDir)
    }.getOrNull() ?: return null

    val options = FileOutputOptions.Builder(file).build()
    val started = System.currentTimeMillis()
    // Any exception from prepare or start yields null, which the caller reports as a camera
    // failure.
    return runCatching {
        videoCapture.output
            .prepareRecording(context, options)
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    // Time is measured from just before start(), so camera start-up latency is
                    // included. For example, 650 ms gives 0.65 s, which counts as TooShort; 2400
                    // ms gives 2.4 s.
                    val elapsed = (System.currentTimeMillis() - started) / 1000.0
                    onDone(noteResult(file, elapsed, event.hasError()))
                }
            }
    }.onFailure { file.delete() }.getOrNull()
}

/** Decides what a finished capture amounts to, deleting the file in
 * every non-Ready case so a failed or too-short take never strands a
 * cache file. */
fun noteResult(target: File, seconds: Double, failed: Boolean): NoteResult = when {
    // Failure is checked before length, so a long take that ended with an error still counts as
    // Failed and its file is deleted.
    failed -> {
        target.delete()
        NoteResult.Failed
    }
    seconds < MIN_NOTE_SECONDS -> {
        target.delete()
        NoteResult.TooShort
    }
    else -> NoteResult.Ready(target, seconds)
}
