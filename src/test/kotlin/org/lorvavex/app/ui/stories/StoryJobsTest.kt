/*
 * Robolectric tests that drive MainActivity's story flows against a live test server: camera,
 * gallery pick, collage, editor, publishing, audience, viewer reactions and replies, the story
 * menu, and the viewers sheet. Before each test, the app is pointed at the server, two permissions
 * are granted, and WorkManager is set to run work on a synchronous executor. A typical test
 * registers users and sets up chats, friends or stories through the API, signs in, and launches
 * the activity inside use so it closes at the end. The test then taps through the UI and confirms
 * the result by reading server lists with each user's token. Viewer tests stop the Compose clock
 * and step it frame by frame, so the story timer cannot end the view while the test waits.
 */
package org.lorvavex.app.ui.stories

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.lorvavex.app.data.PendingStory
import org.lorvavex.app.data.StoryUploads
import org.lorvavex.app.ui.stories.publish.StoryPublishWorker
import org.lorvavex.app.ui.stories.viewers.STORY_HEART
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.util.DisplayMetrics

/** The story jobs from the program's start: create from a picked photo, edit, publish, watch, see who viewed. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [StoryJobsTest.ColorSpaceBitmap::class])
class StoryJobsTest {
    /**
     * The empty rule starts no activity of its own. Its finders act on the activity that
     * Shell.launch starts in each test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Renderer stand-in: legacy graphics lacks the colour-space bitmap Compose's ImageBitmap asks for (the text overlay). */
    @Implements(Bitmap::class)
    class ColorSpaceBitmap : ShadowLegacyBitmap() {
        companion object {
            /**
             * Replaces the Bitmap.createBitmap overload that takes a ColorSpace. It forwards to
             * the overload without one, so the colour-space argument is dropped.
             */
            @JvmStatic @Implementation
            fun createBitmap(metrics: DisplayMetrics?, w: Int, h: Int, config: Bitmap.Config, alpha: Boolean, space: ColorSpace): Bitmap =
                Bitmap.createBitmap(metrics, w, h, config, alpha)
        }
    }

    /**
     * Reads strings from the app's own resources, so matchers use the same text the UI shows.
     */
    private fun text(id: Int) = Shell.app.getString(id)

    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        StoryUpdates.upload(null)
        // With SynchronousExecutor, enqueued work runs on the calling thread, so a publish pass
        // runs without a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(Shell.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun end() = Shell.stop()

    /**
     * Each read uses the given user's token, so a test sees only what that user may see. The
     * close-friends test compares what two users can see this way.
     */
    private fun get(token: String, path: String): JsonArray = Shell.call(token, "GET", path).jsonArray

    /** Chats tab → own bubble → the story camera. */
    private fun openCamera() {
        // The long first wait covers loading after launch. The camera counts as open once its
        // gallery button exists.
        compose.waitUntilAtLeastOneExists(hasTestTag("story.mine"), 30_000)
        compose.onNodeWithTag("story.mine").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("story.camera.gallery"), 10_000)
    }

    /** The camera's gallery button; the picker hands back a JPEG. */
    private fun pickFromGallery(scenario: ActivityScenario<MainActivity>) {
        // A file of its own for each pick: an earlier pick may still be copying its file.
        val photo = File(Shell.app.cacheDir, "picked${System.nanoTime()}.jpg")
        // Writes a real 90×160 JPEG, so the app gets a file it can decode rather than an empty
        // one.
        ImageIO.write(BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        compose.onNodeWithTag("story.camera.gallery").performClick()
        scenario.onActivity {
            // Robolectric records the picker launch instead of showing it. The recorded request is
            // answered with RESULT_OK and the photo's file URI, as a picker would.
            val pick = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
    }

    /** A picked photo opens the editor. */
    private fun pickPhoto(scenario: ActivityScenario<MainActivity>) {
        openCamera()
        pickFromGallery(scenario)
        // The editor counts as open once its Next button, found by description, exists.
        compose.waitUntilAtLeastOneExists(hasContentDescription(text(R.string.stories_editor_next)), 10_000)
    }

    @Test fun fourGalleryPicksFillACollageThatOpensInTheEditor() {
        Shell.signIn(Shell.name("collage"))
        Shell.launch().use {
            openCamera()
            compose.onNodeWithTag("story.camera.collage").performClick()
            // Each of the four picks answers a separate picker launch on the same scenario. The
            // editor is expected only after the collage is filled.
            repeat(4) { _ -> pickFromGallery(it) }
            compose.waitUntilAtLeastOneExists(hasContentDescription(text(R.string.stories_editor_next)), 10_000)
        }
    }

    @Test fun theEditorAddsTextDrawingAndAStickerAndHandsTheStoryToPublishing() {
        Shell.signIn(Shell.name("edit"))
        Shell.launch().use {
            pickPhoto(it)
            compose.onNodeWithContentDescription(text(R.string.stories_editor_text)).performClick()
            // The caption field stays under the text editor: type into the focused one.
            compose.waitUntilAtLeastOneExists(hasSetTextAction() and isFocused(), 5_000)
            // Matching on focus picks the text editor's field rather than the caption field below
            // it.
            compose.onNode(hasSetTextAction() and isFocused()).performTextInput("hello")
            compose.onNodeWithText(text(R.string.stories_editor_done)).performClick()
            compose.onNodeWithContentDescription(text(R.string.stories_editor_draw)).performClick()
            // One swipe from the screen centre to 120 px right and 80 px down draws a single
            // stroke.
            compose.onRoot().performTouchInput { swipe(center, center + Offset(120f, 80f)) }
            compose.onNodeWithText(text(R.string.stories_editor_done)).performClick()
            compose.onNodeWithContentDescription(text(R.string.stories_editor_stickers)).performClick()
            // The sticker is chosen by the text it shows.
            compose.onNodeWithText("\uD83D\uDD25").performClick()
            compose.onNodeWithContentDescription(text(R.string.stories_editor_next)).performClick()
            // Reaching the publish screen's title shows that Next handed the edited story on. The
            // png count below shows the three edits were rendered to a single overlay file.
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.stories_publish_title)), 10_000)
            // The text, the stroke and the sticker went into the overlay handed to publishing.
            assertEquals(1, File(Shell.app.filesDir, "stories").listFiles { f -> f.extension == "png" }!!.size)
        }
    }

    @Test fun publishingUploadsThroughTheWorkerToTheServer() {
        val (token, me) = Shell.signIn(Shell.name("pub"))
        Shell.launch().use {
            pickPhoto(it)
            compose.onNodeWithContentDescription(text(R.string.stories_editor_next)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("story.publish.send"), 10_000)
            compose.onNodeWithTag("story.publish.send").performClick()
            // Publishing runs through a worker, so the story appears on the server later. The test
            // polls the signed-in user's list for up to 30 seconds.
            compose.waitUntil(30_000) { get(token, "/stories/user/$me").isNotEmpty() }
            // single() also fails if more than one story was posted.
            val story = get(token, "/stories/user/$me").single().jsonObject
            assertEquals("image", story["type"]!!.jsonPrimitive.content)
        }
    }

    @Test fun aTextStoryOnAPickedBackdropIsPublished() {
        val (token, me) = Shell.signIn(Shell.name("backdrop"))
        Shell.launch().use {
            openCamera()
            compose.onNodeWithTag("story.camera.text").performClick()
            // A text story opens straight into the text editor.
            compose.waitUntilAtLeastOneExists(hasSetTextAction() and isFocused(), 10_000)
            compose.onNode(hasSetTextAction() and isFocused()).performTextInput("Hi")
            compose.onNodeWithText(text(R.string.stories_editor_done)).performClick()
            compose.onNodeWithContentDescription(text(R.string.stories_editor_background)).performClick()
            // Index 2 is the third node with this description. The bgColor assertion below ties
            // that choice to "#4A6FA5".
            compose.onAllNodesWithContentDescription(text(R.string.stories_editor_background))[2].performClick()
            compose.onNodeWithText(text(R.string.stories_editor_done)).performClick()
            compose.onNodeWithContentDescription(text(R.string.stories_editor_next)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("story.publish.send"), 10_000)
            compose.onNodeWithTag("story.publish.send").performClick()
            compose.waitUntil(30_000) { get(token, "/stories/user/$me").isNotEmpty() }
            assertEquals("#4A6FA5", get(token, "/stories/user/$me").single().jsonObject["bgColor"]!!.jsonPrimitive.content)
        }
    }

    @Test fun aStoryForCloseFriendsIsSeenByThemAlone() {
        val (closeToken, closeId) = TestServer.register(Shell.name("close"))
        val (otherToken, otherId) = TestServer.register(Shell.name("other"))
        val (token, me) = Shell.signIn(Shell.name("aud"))
        // The signed-in user and each of the two others send requests both ways. Both are set up
        // the same way; only the close-friends list below sets them apart.
        for ((t, id) in listOf(closeToken to closeId, otherToken to otherId)) {
            Shell.api(token, "POST", "/friends/requests", """{"userId":"$id"}""")
            Shell.api(t, "POST", "/friends/requests", """{"userId":"$me"}""")
        }
        // The saved close-friends list holds only the first user. The close button is then tapped
        // and the story sent, with no picker step in between.
        Shell.api(token, "PUT", "/stories/close-friends", """{"ids":["$closeId"]}""")
        Shell.launch().use {
            pickPhoto(it)
            compose.onNodeWithContentDescription(text(R.string.stories_editor_next)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("story.publish.close"), 10_000)
            compose.onNodeWithTag("story.publish.close").performClick()
            compose.onNodeWithTag("story.publish.send").performClick()
            compose.waitUntil(30_000) { get(token, "/stories/user/$me").isNotEmpty() }
            assertEquals("close", get(token, "/stories/user/$me").single().jsonObject["audience"]!!.jsonPrimitive.content)
            // Each user reads the author's stories with their own token. The close friend sees the
            // story.
            assertEquals(1, get(closeToken, "/stories/user/$me").size)
            // The other friend sees none.
            assertEquals(0, get(otherToken, "/stories/user/$me").size)
        }
    }

    @Test fun closeFriendsLeftUnsavedFallBackToFriends() {
        val friend = Shell.name("near")
        val (friendToken, friendId) = TestServer.register(friend)
        val (token, me) = Shell.signIn(Shell.name("unsaved"))
        Shell.api(token, "POST", "/friends/requests", """{"userId":"$friendId"}""")
        Shell.api(friendToken, "POST", "/friends/requests", """{"userId":"$me"}""")
        Shell.launch().use {
            pickPhoto(it)
            compose.onNodeWithContentDescription(text(R.string.stories_editor_next)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("story.publish.close"), 10_000)
            // With none saved, the close friends picker opens: one is ticked, then it is left unsaved.
            compose.onNodeWithTag("story.publish.close").performClick()
            compose.waitUntilAtLeastOneExists(hasText(friend), 10_000)
            compose.onNodeWithText(friend).performClick()
            // Cancel leaves the picker without saving the tick. The story is therefore published
            // to friends, as asserted below.
            compose.onAllNodesWithText(text(R.string.stories_publish_cancel)).onLast().performClick()
            compose.onNodeWithTag("story.publish.send").performClick()
            compose.waitUntil(30_000) { get(token, "/stories/user/$me").isNotEmpty() }
            // The fallback is seen in the story the server records, not in the UI.
            assertEquals("friends", get(token, "/stories/user/$me").single().jsonObject["audience"]!!.jsonPrimitive.content)
        }
    }

    @Test fun aFriendsStoryOpensInTheViewerAndCountsMyView() {
        val author = Shell.name("author")
        val (authorToken, _) = TestServer.register(author)
        val (_, me) = Shell.signIn(Shell.name("watch"))
        Shell.api(authorToken, "POST", "/chats/personal", """{"userId":"$me"}""")
        val id = Shell.api(authorToken, "POST", "/stories", """{"type":"text","content":"Sunny day","bgColor":"#336699"}""")["id"]!!.jsonPrimitive.content
        Shell.launch().use {
            compose.waitUntilAtLeastOneExists(hasTestTag("story.bubble.$author"), 30_000)
            compose.onNodeWithTag("story.bubble.$author").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Sunny day"), 10_000)
            // Opening the story must record a view. The author's viewer list is polled until the
            // signed-in user's id appears in it.
            compose.waitUntil(10_000) { get(authorToken, "/stories/$id/viewers").any { v -> v.jsonObject["userId"]!!.jsonPrimitive.content == me } }
        }
    }

    /**
     * Opens the viewer from [tag] with the test clock held: it moves a frame at a time, so the story's
     * five-second timer can't close the viewer while the test waits for [description] or the server.
     */
    private fun openHeld(tag: String, description: String) {
        compose.waitUntilAtLeastOneExists(hasTestTag(tag), 30_000)
        // With autoAdvance off, the Compose clock moves only when stepUntil advances it.
        // Animations and the story timer are frozen between steps.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag(tag).performClick()
        // The viewer counts as open once a node with the given description exists.
        step(hasContentDescription(description))
    }

    /**
     * With the clock held, steps it a frame (and 50 real ms, so a slow machine's server calls land in
     * few frames) at a time until [condition] holds.
     */
    private fun stepUntil(condition: () -> Boolean) {
        // The condition is checked before each step, so one already true returns at once. There
        // are at most 300 tries of one frame plus 50 ms sleep, at least 15 s in all, before the
        // AssertionError.
        repeat(300) { if (condition()) return; compose.mainClock.advanceTimeByFrame(); Thread.sleep(50) }
        throw AssertionError("not reached")
    }

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches instead of failing. That lets
     * it serve as a polling condition.
     */
    private fun step(until: SemanticsMatcher) = stepUntil { compose.onAllNodes(until).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aFriendsStoryTakesAHeartAndAReplyInTheirChat() {
        val author = Shell.name("author")
        val (authorToken, _) = TestServer.register(author)
        val (_, me) = Shell.signIn(Shell.name("fan"))
        val chat = Shell.api(authorToken, "POST", "/chats/personal", """{"userId":"$me"}""")["id"]!!.jsonPrimitive.content
        val id = Shell.api(authorToken, "POST", "/stories", """{"type":"text","content":"Beach"}""")["id"]!!.jsonPrimitive.content
        Shell.launch().use {
            Shell.online()
            // The round buttons clear their semantics down to a description: found by it.
            openHeld("story.bubble.$author", text(R.string.storyview_react))
            compose.onNodeWithContentDescription(text(R.string.storyview_react)).performClick()
            // The heart is confirmed on the server: some viewer entry for this story carries
            // STORY_HEART as its reaction.
            stepUntil { get(authorToken, "/stories/$id/viewers").any { v -> v.jsonObject["reaction"]?.jsonPrimitive?.content == STORY_HEART } }
            compose.onNodeWithTag("story.reply").performTextInput("Lovely")
            // Once text is typed, the test steps until the send button, found by description, is
            // present.
            step(hasContentDescription(text(R.string.stories_reply_send)))
            compose.onNodeWithContentDescription(text(R.string.stories_reply_send)).performClick()
            // Reads up to five of the chat's messages through the API and looks for the reply's
            // text, which shows the reply reached the author's chat.
            stepUntil { get(authorToken, "/chats/$chat/messages?limit=5").any { m -> m.jsonObject["content"]?.jsonPrimitive?.content == "Lovely" } }
            // Turns automatic advancing back on before use closes the activity.
            compose.mainClock.autoAdvance = true
        }
    }

    @Test fun myStoryIsKeptOnTheProfileAndThenDeletedFromTheMenu() {
        val friend = Shell.name("friend")
        val (friendToken, friendId) = TestServer.register(friend)
        val (token, me) = Shell.signIn(Shell.name("keeper"))
        Shell.api(token, "POST", "/chats/personal", """{"userId":"$friendId"}""")
        Shell.api(friendToken, "POST", "/stories", """{"type":"text","content":"Hi"}""")
        Shell.api(token, "POST", "/stories", """{"type":"text","content":"Keep me"}""")
        // Re-reads the signed-in user's stories from the server on each call.
        fun mine() = get(token, "/stories/user/$me")
        Shell.launch().use {
            // My own bubble opens the camera until the stories have come: the friend's bubble tells they have.
            compose.waitUntilAtLeastOneExists(hasTestTag("story.bubble.$friend"), 30_000)
            // Opens the signed-in user's own story with the clock held, until its more button
            // exists.
            openHeld("story.mine", text(R.string.storyview_more))
            compose.onNodeWithContentDescription(text(R.string.storyview_more)).performClick()
            step(hasTestTag("storymenu.keepOnProfile"))
            compose.onNodeWithTag("storymenu.keepOnProfile").performClick()
            // Polls until the server reports keepOnProfile as "true" on the only story.
            stepUntil { mine().single().jsonObject["keepOnProfile"]!!.jsonPrimitive.content == "true" }
            step(hasContentDescription(text(R.string.storyview_more)))
            compose.onNodeWithContentDescription(text(R.string.storyview_more)).performClick()
            step(hasTestTag("storymenu.delete"))
            compose.onNodeWithTag("storymenu.delete").performClick()
            step(hasText(text(R.string.storyview_delete_q)))
            // The open confirmation holds the story's timer: the clock may run again.
            compose.mainClock.autoAdvance = true
            // Waits for the node tagged storymenu to be gone before picking among the Delete
            // nodes.
            compose.waitUntilDoesNotExist(hasTestTag("storymenu"), 10_000)
            // The chat list behind has a Delete of its own: the sheet's is the last.
            compose.onAllNodesWithText(text(R.string.action_delete)).onLast().performClick()
            // An empty list on the server shows the story was deleted.
            compose.waitUntil(10_000) { mine().isEmpty() }
        }
    }

    @Test fun theViewersSheetListsWhoSawMyStory() {
        val viewer = Shell.name("viewer")
        val (viewerToken, viewerId) = TestServer.register(viewer)
        val (token, _) = Shell.signIn(Shell.name("owner"))
        Shell.api(token, "POST", "/chats/personal", """{"userId":"$viewerId"}""")
        // The owner posts a story and the viewer marks it viewed through the API before launch, so
        // the sheet has one entry to list.
        val id = Shell.api(token, "POST", "/stories", """{"type":"text","content":"Mine"}""")["id"]!!.jsonPrimitive.content
        Shell.api(viewerToken, "POST", "/stories/$id/view")
        Shell.launch().use {
            compose.waitUntilAtLeastOneExists(hasTestTag("story.mine"), 30_000)
            compose.onNodeWithTag("story.mine").performClick()
            // The views control appears once the owner's story is opened from their own bubble.
            compose.waitUntilAtLeastOneExists(hasTestTag("story.views"), 10_000)
            compose.onNodeWithTag("story.views").performClick()
            compose.waitUntilAtLeastOneExists(hasText(viewer), 10_000)
        }
    }

    /**
     * runBlocking lets the test call the worker's suspending doWork directly.
     */
    @Test fun aFailedPublishKeepsItsFinishedWorkRetriesAndThenResumes() = runBlocking {
        val app = Shell.app
        // The token store outlives a test in this JVM: sign out explicitly.
        app.container.tokens.clear()
        // The pass publish() schedules is held (its coroutine never starts), so no pass of this test
        // outlives it or races the attempts below.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor())
            .setWorkerCoroutineContext(Executor {}.asCoroutineDispatcher()).build())
        // Queues an image story with only a background colour. The publish pass this schedules is
        // held by the executor that never runs.
        StoryUploads.publish(app, PendingStory(type = "image", bgColor = "#223344"))
        // Signed out, the upload is refused: the worker asks for a retry while attempts remain, and gives up after the third.
        suspend fun attempt(n: Int) = TestListenableWorkerBuilder<StoryPublishWorker>(app).setRunAttemptCount(n).build().doWork()
        // The attempt count is zero-based: the first attempt, with no sign-in, asks for a retry.
        assertEquals(ListenableWorker.Result.retry(), attempt(0))
        // At count 2, the third attempt, the worker reports success while signed out, so it stops
        // asking for retries.
        assertEquals(ListenableWorker.Result.success(), attempt(2))
        // The story stays queued after giving up; single() also checks it was not queued twice.
        val kept = StoryUploads.queue(app).single()
        // The built file's path is kept, but no media URL was recorded, so nothing was uploaded.
        assertNotNull(kept.builtPath)
        assertNull(kept.mediaUrl)
        // Signing in now gives the next attempt a token.
        val (token, me) = Shell.signIn(Shell.name("retry"))
        // An attempt after sign-in uploads the kept story, reports success, and empties the queue.
        assertEquals(ListenableWorker.Result.success(), attempt(1))
        assertEquals(emptyList<PendingStory>(), StoryUploads.queue(app))
        // A pass left scheduled by an earlier test in this JVM may post it too; that it was posted is what counts here.
        assertTrue(get(token, "/stories/user/$me").size >= 1)
    }
}
