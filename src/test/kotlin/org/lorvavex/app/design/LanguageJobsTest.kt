package org.lorvavex.app.design

import android.app.LocaleManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.ui.auth.signedOut
import org.lorvavex.app.ui.auth.tap
import org.lorvavex.app.ui.auth.waitFor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Jobs 9 and 97: the app's language, picked on the welcome step and in Settings, from MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class LanguageJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() = signedOut()

    @After fun back() = Shell.stop()

    private fun text(id: Int) = Shell.app.getString(id)

    /**
     * Android's part once the app hands LocaleManager a language: Robolectric's LocaleManager only keeps the list,
     * so the test restarts the activity in it, as the system does.
     */
    private fun ActivityScenario<MainActivity>.restartIn(tag: String) {
        val locales = Shell.app.getSystemService(LocaleManager::class.java)!!
        compose.waitUntil(10_000) { locales.applicationLocales.toLanguageTags() == tag }
        RuntimeEnvironment.setQualifiers("+$tag")
        recreate()
    }

    @Test fun theWelcomeStepSwitchesToRussianThenUkrainian() {
        Shell.launch().use { app ->
            for ((tag, start) in listOf("ru" to "Начать", "uk" to "Почати")) {
                compose.tap(hasTestTag("welcome.lang.$tag"))
                app.restartIn(tag)
                compose.waitFor(start)
                compose.onNodeWithTag("welcome.lang.$tag").assertIsSelected()
            }
        }
    }

    /** Opens the Settings tab (the bottom tab, not its heading) at the language row, whose subtitle names the language in use. */
    private fun languageRow() = hasText(text(R.string.settings_language)).also { row ->
        compose.tap(hasText(text(R.string.tab_settings)) and isSelectable())
        compose.waitUntilAtLeastOneExists(hasScrollToNodeAction(), 30_000)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(row)
    }

    @Test fun settingsLanguageSwitchesToRussianThenUkrainian() {
        Shell.signIn(Shell.name("lang"))
        Shell.launch().use { app ->
            // The row steps on from the system's language: Russian, English, Ukrainian.
            for ((tag, language, background) in listOf(Triple("ru", "Русский", "Обсидиан"),
                    Triple("en", "English", "Obsidian"), Triple("uk", "Українська", "Обсидіан"))) {
                compose.tap(languageRow())
                app.restartIn(tag)
                languageRow()
                compose.waitFor(language)
                compose.waitFor(background)
            }
        }
    }
}
