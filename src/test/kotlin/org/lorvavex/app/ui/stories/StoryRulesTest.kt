/*
 * Robolectric tests that pin down the story feature's pure rules: collage cell geometry and photo
 * fitting, the editor state's change tracking and what `build` produces, which menu actions each
 * story offers, and the order in which viewers are listed. Each test builds its inputs in place
 * and checks the returned values. The last test runs a video export on a second thread while the
 * test thread pumps the main looper, then checks that a failed export leaves no file behind.
 */
package org.lorvavex.app.ui.stories

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.lorvavex.app.data.StoryViewer
import org.lorvavex.app.media.StoryItem
import org.lorvavex.app.media.StoryItemKind
import org.lorvavex.app.media.StoryVideoComposer
import org.lorvavex.app.media.storyTextMeasurer
import org.lorvavex.app.ui.stories.camera.StoryCollageGeometry
import org.lorvavex.app.ui.stories.camera.StoryCollageLayout
import org.lorvavex.app.ui.stories.camera.StoryRect
import org.lorvavex.app.ui.stories.camera.StoryShot
import org.lorvavex.app.ui.stories.editor.StoryEditorState
import org.lorvavex.app.ui.stories.viewers.StoryMenuAction
import org.lorvavex.app.ui.stories.viewers.StoryMenuInput
import org.lorvavex.app.ui.stories.viewers.StoryViewers
import org.lorvavex.app.ui.stories.viewers.ViewersSort
import org.lorvavex.app.ui.stories.viewers.storyMenuGroups
import org.lorvavex.app.ui.stories.viewers.storySaveForbidden

/** The rules the story jobs rest on: collage geometry, the editor's change and build rules, menus, viewer order. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class StoryRulesTest {
    @Test fun collageCellsTileTheFrameWithOneGapBetweenNeighbours() {
        for (layout in StoryCollageLayout.entries) {
            // The cell sizes are fractions of the frame, so their areas must add up to one whole
            // frame; 1e-4 allows for float rounding.
            assertEquals(layout.name, 1f, layout.cells.sumOf { (it.width * it.height).toDouble() }.toFloat(), 1e-4f)
        }
        // Four: the first cell gives up half a gap on its right and bottom only.
        assertEquals(StoryRect(0f, 0f, 538f, 958f), StoryCollageGeometry.pixelRect(StoryCollageLayout.Four.cells[0]))
        val second = StoryCollageGeometry.pixelRect(StoryCollageLayout.Four.cells[1])
        // The second cell starts one full GAP to the right of the first cell's 538 px edge, so
        // each neighbour gives up half the gap.
        assertEquals(StoryCollageGeometry.GAP, second.left - 538f)
        // A wider photo covers its cell and is centred: 1440×1920 into 1080×1920 hangs 180 px over each side.
        val fill = StoryCollageGeometry.aspectFill(1440f, 1920f, StoryRect(0f, 0f, 1080f, 1920f))
        assertEquals(StoryRect(-180f, 0f, 1260f, 1920f), fill)
    }

    @Test fun editorCountsOnlyRealEditsAndBuildsThePendingStory() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The file holds eight arbitrary bytes; only its path is read back from the built story.
        val video = File(context.filesDir, "long.mp4").apply { writeBytes(ByteArray(8)) }
        // The 75.3 s clip is cut to the 60.0 s asserted below.
        val state = StoryEditorState(StoryShot.Video(video, 75.3))
        state.muted = true
        // Muting alone does not count as a change.
        assertFalse(state.changed)
        state.add(StoryItem(state.newId(), StoryItemKind.Emoji, "🔥"))
        val second = StoryItem(state.newId(), StoryItemKind.Text, "hi", center = Offset(0.2f, 0.3f))
        state.add(second)
        state.replace(state.items.first().copy(scale = 2f))
        // The first id handed out is 1 and the second is 2. The newest item sits in front, and
        // `replace` keeps the item's place in the list.
        assertEquals(listOf(2L, 1L), state.items.map { it.id })
        assertTrue(state.changed)
        state.items = emptyList()
        // A whitespace-only caption is built as no content, as `content` below shows.
        state.caption = "   "
        val built = state.build(context, storyTextMeasurer(context))
        assertEquals("video", built.type)
        assertEquals(video.path, built.sourcePath)
        assertEquals(60.0, built.trimSeconds, 0.0)
        assertTrue(built.muted)
        assertNull(built.content)
        // With no items and no caption, no overlay image is written.
        assertNull(built.overlayPath)
    }

    @Test fun menusOfferWhatTheStoryAllows() {
        // The user's own photo story, expired but kept on the profile, with saving not allowed.
        val mine = StoryMenuInput(mine = true, video = false, hasMedia = true, saveAllowed = false, username = "ann",
            profileSupported = true, kept = true, expired = true, hideViewsKnown = true)
        val ownGroups = storyMenuGroups(mine)
        assertEquals(listOf(StoryMenuAction.Delete), ownGroups.last())
        // An expired story kept on the profile offers neither profile toggle.
        assertFalse(ownGroups.flatten().any { it == StoryMenuAction.KeepOnProfile || it == StoryMenuAction.RemoveFromProfile })
        // Saving is not forbidden for the user's own story, even with `saveAllowed` false.
        assertFalse(storySaveForbidden(mine))
        // Someone else's story, with no username known.
        val theirs = mine.copy(mine = false, username = null)
        assertEquals(listOf(StoryMenuAction.Block, StoryMenuAction.Report), storyMenuGroups(theirs).last())
        assertFalse(StoryMenuAction.CopyLink in storyMenuGroups(theirs).flatten())
        // Another user's story with `saveAllowed` false forbids saving.
        assertTrue(storySaveForbidden(theirs))
    }

    @Test fun viewersWithReactionsComeFirstAndRepeatsAreDropped() {
        val list = listOf(
            StoryViewer("a", viewedAt = "2026-01-01T10:00:00Z"),
            StoryViewer("b", viewedAt = "2026-01-01T09:00:00Z", reaction = "❤", reactedAt = "2026-01-01T09:01:00Z"),
            StoryViewer("c", viewedAt = "2026-01-01T11:00:00Z", reaction = "  "),
            StoryViewer("a", viewedAt = "2026-01-01T12:00:00Z"),
        )
        // The Newest order below puts c (11:00) before a. That means dedup kept the first "a"
        // (10:00), not the later one at 12:00.
        val unique = StoryViewers.dedup(list)
        assertEquals(listOf("a", "b", "c"), unique.map { it.userId })
        // Only b has a real reaction; c's blank reaction counts as none. So c and a follow b,
        // newest first.
        assertEquals(listOf("b", "c", "a"), StoryViewers.sorted(unique, ViewersSort.Reactions).map { it.userId })
        assertEquals(listOf("c", "a", "b"), StoryViewers.sorted(unique, ViewersSort.Newest).map { it.userId })
    }

    @Test fun aVideoTheTransformerCannotReadFailsWithoutLeavingAFile() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Sixty-four bytes counting up from 0 are not a readable MP4.
        val source = File(context.filesDir, "broken.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        var result: StoryVideoComposer.Result? = null
        // The export runs on the main thread, so the looper is turned while a second thread waits for it.
        val run = Thread { result = runBlocking { StoryVideoComposer.compose(context, Uri.fromFile(source), 5.0, false, null) } }
        run.start()
        // The 30-second deadline keeps a hung export from stalling the test forever.
        val end = System.currentTimeMillis() + 30_000
        // Robolectric's main looper runs posted tasks only when it is idled, so the loop keeps
        // idling it until the export thread ends.
        while (run.isAlive && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(StoryVideoComposer.Result.Failed(tooHeavy = false), result)
        // `list()` gives null when the stories folder does not exist, and `orEmpty` turns that
        // into no files.
        assertEquals(emptyList<String>(), File(context.filesDir, "stories").list().orEmpty().filter { it.endsWith(".mp4") })
    }
}
