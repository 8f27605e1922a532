/*
 * Lets the user pick the chat bubble corner radius. A slider over bubbleRadiusChoices drives a
 * local radius that reshapes a sample outgoing bubble at once. Only the Apply action hands that
 * radius, with onBack, to setBubbleRadius. The stored preference seeds the slider when it arrives.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.chat.bubbleRadiusChoices

/**
 * Bubble corners: a slider over the radius choices with a sample bubble; Apply stores it
 * ([setBubbleRadius]) and goes back.
 */
@Composable
fun BubbleCornersScreen(container: AppContainer, onBack: () -> Unit) {
    val app = container
    val colors = Falcon.colors
    val scope = rememberCoroutineScope()
    val stored by app.preferences.bubbleRadius.collectAsState(initial = null)
    // 18 shows until the stored value arrives. LaunchedEffect(stored) then copies it in, and does
    // so again whenever the stored value changes, replacing any drag made in between.
    var radius by remember { mutableFloatStateOf(18f) }
    LaunchedEffect(stored) { stored?.let { radius = it.toFloat() } }
    // The slider range runs from the first choice's value to the last one's.
    val min = bubbleRadiusChoices.first().value
    val max = bubbleRadiusChoices.last().value

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.appearance_corners), onBack = onBack) {
            SettingsBarAction(stringResource(R.string.appearance_corners_apply)) {
                // Moving the slider stores nothing; leaving through back keeps the old radius.
                scope.launch { setBubbleRadius(app, radius, onBack) }
            }
        }
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // The sample is clipped with the live radius, so each drag step reshapes it.
                Text(
                    stringResource(R.string.appearance_sample_outgoing),
                    Modifier
                        .clip(RoundedCornerShape(radius.dp))
                        .background(colors.accent)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = colors.onAccent,
                    style = TextStyle(fontSize = 16.sp),
                )
            }
            // The step count is the number of choices minus two, so n choices give n stops
            // counting both ends: 5 choices give 3 steps.
            Slider(
                value = radius,
                onValueChange = { radius = it },
                valueRange = min..max,
                steps = bubbleRadiusChoices.size - 2,
                modifier = Modifier.testTag("corners.slider"),
            )
            Text(stringResource(R.string.appearance_corners_hint), color = colors.textSecondary, style = TextStyle(fontSize = 13.sp))
        }
    }
}
