/*
 * Shows a bottom sheet listing who viewed a story. StoryViewersSheet loads the viewer list once
 * per story id, removes duplicates with StoryViewers.dedup, and holds the filter, sort and search
 * state that the header, the totals and the list all read. The rows shown come from
 * StoryViewers.sorted and then StoryViewers.filtered, and each row is drawn by ViewerRow using
 * names and avatars from app.contactCards. The empty and failure states share one ViewersNotice
 * layout. ViewerItemContent builds a single row outside the sheet using the same naming rule.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.StoryViewer
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.scaledDp
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.CapsuleButton
import org.lorvavex.app.ui.common.CapsuleStyle
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.SearchPill
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Viewers of a story. Top: circle close (left), a view/reaction switch (center), a circle sort
 * control (right). Under it a search pill and the view/reaction totals. Each viewer row shows the
 * avatar, name, a gold double-check, viewed-at time and any reaction. Reaction controls and totals
 * are hidden when reactions are not allowed.
 */
@Composable
fun StoryViewersSheet(
    app: AppContainer,
    story: Story,
    reactionsAllowed: Boolean,
    onClose: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // Used only by the retry button, which must start load() outside the LaunchedEffect.
    val scope = rememberCoroutineScope()
    // With skipPartiallyExpanded false, the sheet may rest half-open before it is dragged to full
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    // Keyed on story.id, so a new story resets to null, which the when below shows as the loading
    // spinner, and clears any old failure.
    var viewers by remember(story.id) { mutableStateOf<List<StoryViewer>?>(null) }
    var failure by remember(story.id) { mutableStateOf<String?>(null) }
    // Filter, sort, search and the menu flag are not keyed on the story, so they keep their values
    // if the story changes while the sheet stays composed.
    var filter by remember { mutableStateOf(ViewersFilter.All) }
    var sort by remember { mutableStateOf(ViewersSort.Newest) }
    var search by remember { mutableStateOf("") }
    var sortMenu by remember { mutableStateOf(false) }
    // Read only as a remember key for the filtered list, so a change to contact cards reruns the
    // name search.
    val cards by app.contactCards.cards.collectAsState()

    // The contact card's name wins, falling back to the viewer's displayName, or to the username
    // when that is blank. Search and the row label both use this rule, so a search matches the
    // text the user sees.
    fun nameOf(viewer: StoryViewer): String =
        app.contactCards.displayName(viewer.userId, viewer.displayName.ifBlank { viewer.username })

    // Clears any old failure first, then replaces the list on success. On failure the message is
    // set only when no list is loaded yet, so a failed refresh leaves cached rows in place with no
    // error shown.
    suspend fun load() {
        failure = null
        runCatching { app.api.storyViewers(story.id) }
            .onSuccess { viewers = StoryViewers.dedup(it) }
            .onFailure {
                if (viewers == null) failure = it.explain(context, R.string.storyview_viewers_failed)
            }
    }

    // Runs once per story id and restarts when the id changes; it is cancelled when the sheet
    // leaves composition.
    LaunchedEffect(story.id) { load() }

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = colors.chatsModal,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(
            topStart = 22.dp,
            topEnd = 22.dp,
        ),
    ) {
        CapFontScale(1.94f) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .testTag("story.viewers"),
            ) {
                ViewersHeader(
                    reactionsAllowed = reactionsAllowed,
                    filter = filter,
                    onFilter = { filter = it },
                    sort = sort,
                    sortMenu = sortMenu,
                    onSortMenu = { sortMenu = it },
                    onSort = {
                        sort = it
                        sortMenu = false
                    },
                    onClose = onClose,
                )
                // Copied into a local val so the null checks below smart-cast; the delegated var
                // cannot be smart-cast.
                val list = viewers
                // The search pill appears only when there is more than one viewer.
                if (list != null && list.size > 1) {
                    SearchPill(
                        value = search,
                        onValueChange = { search = it },
                        placeholder = stringResource(R.string.storyview_viewers_search),
                        testTag = "story.viewers.search",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        height = 44.dp,
                    )
                }
                // Totals are hidden while a search is typed. Each total is the larger of the
                // story's count and what the loaded list shows. For example, viewCount 5 with 7
                // loaded rows displays 7, and a null reactionCount counts as 0.
                if (search.isBlank()) {
                    ViewersTotals(
                        views = maxOf(story.viewCount, list?.size ?: 0),
                        reactions = maxOf(
                            story.reactionCount ?: 0,
                            list?.let(StoryViewers::reactionsIn) ?: 0,
                        ),
                        reactionsAllowed = reactionsAllowed,
                    )
                }

                when {
                    // Cached viewers stay on screen; a failed refresh is advisory rather than the
                    // whole surface.
                    list == null && failure != null -> ViewersFailure(failure ?: "") {
                        // Retry runs load() again, which clears the failure; if the load then
                        // succeeds, viewers is set and the list replaces this notice.
                        scope.launch { load() }
                    }

                    // Loading state: there is no list yet and no failure.
                    list == null -> Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 56.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = colors.chatsGold,
                        )
                    }

                    else -> {
                        // Sorting is remembered on list and sort alone, so typing in search or
                        // switching the filter reuses the sorted result.
                        val ordered = remember(list, sort) { StoryViewers.sorted(list, sort) }
                        // The cards key makes a renamed contact refilter even when list, filter
                        // and search are unchanged.
                        val shown = remember(ordered, filter, search, cards) {
                            StoryViewers.filtered(ordered, filter, search, ::nameOf)
                        }
                        // Computed from the story's viewCount and the loaded size; it feeds both
                        // the empty notice and the trailing hidden note.
                        val hidden = StoryViewers.hidden(story.viewCount, list.size)
                        when {
                            // The empty notice gets the reason for being empty: a search, the
                            // reactions filter, or hidden viewers.
                            shown.isEmpty() -> ViewersEmpty(filter, search.isNotBlank(), hidden)
                            else -> LazyColumn(
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(
                                    start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp,
                                ),
                            ) {
                                // Lazy keys must be unique, so this relies on the userIds left
                                // after dedup. first and last compare against the ends of the
                                // shown list, so the rounded card corners follow the filtered
                                // order.
                                items(shown, key = { it.userId }) { viewer ->
                                    ViewerRow(
                                        viewer = viewer,
                                        name = nameOf(viewer),
                                        avatar = app.contactCards.avatarUrl(viewer.userId, viewer.avatar),
                                        first = viewer == shown.first(),
                                        last = viewer == shown.last(),
                                    )
                                }
                                // Note on viewers that are counted but not listed, shown only on
                                // the plain unfiltered view.
                                if (hidden > 0 &&
                                    filter == ViewersFilter.All &&
                                    search.isBlank()
                                ) {
                                    // A fixed key for the single note item, placed after the
                                    // viewer rows.
                                    item(key = "hidden") {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(start = 6.dp, top = 10.dp, end = 6.dp),
                                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Icon(
                                                Icons.Filled.VisibilityOff,
                                                contentDescription = null,
                                                modifier = Modifier.size(14.dp),
                                                tint = colors.chatsTextSecondary,
                                            )
                                            Text(
                                                stringResource(R.string.storyview_viewers_hidden, hidden),
                                                style = FalconType.footnote,
                                                color = colors.chatsTextSecondary,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// MARK: - Header

@Composable
private fun ViewersHeader(
    reactionsAllowed: Boolean,
    filter: ViewersFilter,
    onFilter: (ViewersFilter) -> Unit,
    sort: ViewersSort,
    sortMenu: Boolean,
    onSortMenu: (Boolean) -> Unit,
    onSort: (ViewersSort) -> Unit,
    onClose: () -> Unit,
) {
    // A three-slot row: close on the left, a weighted centre, and sort on the right. Both side
    // buttons are 40dp, so the centre stays centred.
    val colors = Falcon.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading close, trailing sort around the centered control.
        GoldCircleButton(
            Icons.Filled.Close,
            stringResource(R.string.a11y_close),
            onClose,
            Modifier.testTag("story.viewers.close"),
            40.dp,
            15.dp,
            GoldButtonStyle.Elevated(0.30f),
            iconTint = colors.chatsText,
        )

        // Center: the view/reaction switch. Without reactions a plain centered title is shown.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The All / With reactions switch appears only when reactions are allowed; otherwise a
            // single-line title that can shrink takes its place.
            if (reactionsAllowed) {
                ViewersFilterBar(filter = filter, onFilter = onFilter)
            } else {
                Text(
                    stringResource(R.string.storyview_viewers_title),
                    style = FalconType.headline,
                    color = colors.chatsText,
                    autoSize = FalconType.headline.fontSize.shrink(0.75f),
                    maxLines = 1,
                )
            }
        }

        // Trailing: the sort control, shown only when reactions are allowed.
        Box {
            // Without reactions, the sort button is replaced by a 40dp spacer so the centre slot
            // keeps equal space on both sides.
            if (reactionsAllowed) {
                // The icon shows the current sort: a heart for Reactions, a clock for Newest.
                GoldCircleButton(
                    if (sort == ViewersSort.Reactions) Icons.Filled.Favorite else Icons.Filled.Schedule,
                    stringResource(R.string.storyview_viewers_sort),
                    { onSortMenu(true) },
                    Modifier.testTag("story.viewers.sort"),
                    40.dp,
                    16.dp,
                    GoldButtonStyle.Elevated(0.30f),
                )
                // The open flag lives in the sheet. Picking an item calls onSort, which sets the
                // sort and closes the menu in one step; a dismiss only closes it.
                FalconMenu(sortMenu, { onSortMenu(false) }) {
                    FalconMenuSection(stringResource(R.string.storyview_viewers_sort_hint))
                    // checked marks the active sort; the two items cover both ViewersSort values
                    // used here.
                    FalconMenuItem(
                        stringResource(R.string.storyview_viewers_sort_newest),
                        null,
                        { onSort(ViewersSort.Newest) },
                        checked = sort == ViewersSort.Newest,
                    )
                    FalconMenuItem(
                        stringResource(R.string.storyview_viewers_sort_reactions),
                        null,
                        { onSort(ViewersSort.Reactions) },
                        checked = sort == ViewersSort.Reactions,
                    )
                }
            } else {
                Spacer(Modifier.size(40.dp))
            }
        }
    }
}

@Composable
private fun ViewersFilterBar(
    filter: ViewersFilter,
    onFilter: (ViewersFilter) -> Unit,
) {
    val colors = Falcon.colors
    // Labels are resolved on each composition, so a locale change updates them.
    val options = listOf(
        ViewersFilter.All to stringResource(R.string.storyview_viewers_all),
        ViewersFilter.WithReactions to stringResource(R.string.storyview_viewers_with_reactions),
    )
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.chatsCard)
            .border(1.dp, colors.chatsDivider, CircleShape)
            .padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selected segment gets the accent gradient with onAccent text; the other segment is
        // drawn on the bar's card background with secondary text.
        for ((option, label) in options) {
            val selected = option == filter
            // weight with fill false lets each segment take up to an equal share but shrink to its
            // label, and clickable sits inside the clip so the ripple stays round.
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .clip(CircleShape)
                    .then(if (selected) Modifier.background(colors.accentGradient) else Modifier)
                    .clickable { onFilter(option) }
                    .heightIn(min = 34.dp)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = if (selected) colors.onAccent else colors.chatsTextSecondary,
                    autoSize = FalconType.subheadline.fontSize.shrink(0.75f),
                    maxLines = 1,
                )
            }
        }
    }
}

// MARK: - Totals

@Composable
private fun ViewersTotals(views: Int, reactions: Int, reactionsAllowed: Boolean) {
    // The views card is always shown; the reactions card is added only when allowed. Equal weights
    // split the width in half, or let the views card take all of it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label is pluralised on the same number it sits under, for example 1 view against 2
        // views.
        TotalCard(
            Icons.Filled.Visibility,
            views,
            pluralStringResource(R.plurals.storyview_views_count, views),
            modifier = Modifier.weight(1f),
        )
        if (reactionsAllowed) {
            TotalCard(
                Icons.Filled.Favorite,
                reactions,
                pluralStringResource(R.plurals.storyview_reactions_count, reactions),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A rounded card with a gold-ringed icon disc, then the number above a label of up to two lines.
 */
@Composable
private fun TotalCard(
    icon: ImageVector,
    value: Int,
    label: String,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(colors.chatsCard)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.chatsElevated)
                .border(1.dp, colors.chatsGold.copy(alpha = 0.22f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = colors.chatsGold, modifier = Modifier.size(17.dp))
        }
        Column {
            // The number is drawn bold in the system sans-serif, whatever family title2 uses.
            Text(
                value.toString(),
                style = FalconType.title2.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                ),
                color = colors.chatsText,
                maxLines = 1,
            )
            Text(
                label,
                style = FalconType.footnote,
                color = colors.chatsTextSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// MARK: - Viewer rows

@Composable
private fun ViewerRow(
    viewer: StoryViewer,
    name: String,
    avatar: String?,
    first: Boolean,
    last: Boolean,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // The formatted time is cached per viewer and viewedAt, so storyStamp is not rerun on each
    // recomposition.
    val stamp = remember(viewer.userId, viewer.viewedAt) { storyStamp(context, viewer.viewedAt) }
    // A null result means the viewer left no reaction, and the trailing emoji slot is left out.
    val reaction = StoryViewers.reactionOf(viewer)
    // Only the first row rounds its top corners and only the last rounds its bottom, so
    // consecutive rows read as one card; a single row rounds all four.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(
                    topStart = if (first) 20.dp else 0.dp,
                    topEnd = if (first) 20.dp else 0.dp,
                    bottomEnd = if (last) 20.dp else 0.dp,
                    bottomStart = if (last) 20.dp else 0.dp,
                ),
            )
            .background(colors.chatsCard),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 66.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar size grows between 46dp and 58dp with scaledDp.
            Avatar(
                viewer.userId,
                name,
                avatar,
                scaledDp(46.dp, 58.dp),
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    name,
                    style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.chatsText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DoubleCheck()
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stamp,
                        style = FalconType.subheadline,
                        color = colors.chatsTextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The viewer's reaction, if any, rendered large.
            if (reaction != null) {
                Spacer(Modifier.width(8.dp))
                Text(reaction, fontSize = 28.sp)
            }
        }
        // A divider follows every row except the last. Its 72dp start inset equals 14dp padding +
        // 46dp avatar + 12dp spacer, lining up with the name at the base avatar size.
        if (!last) HorizontalDivider(
            modifier = Modifier.padding(start = 72.dp),
            thickness = 0.5.dp,
            color = colors.chatsDivider,
        )
    }
}

/** Gold double-check mark shown beside the viewed-at time. */
@Composable
private fun DoubleCheck() {
    val colors = Falcon.colors
    // Two 12dp checks overlap, the second offset by 5dp; that spans 17dp inside the 19dp box.
    Box(modifier = Modifier.width(19.dp)) {
        Icon(
            Icons.Filled.Check,
            contentDescription = null,
            tint = colors.chatsGold,
            modifier = Modifier.size(12.dp),
        )
        Icon(
            Icons.Filled.Check,
            contentDescription = null,
            tint = colors.chatsGold,
            modifier = Modifier.padding(start = 5.dp).size(12.dp),
        )
    }
}

// MARK: - Empty / failure

@Composable
private fun ViewersEmpty(filter: ViewersFilter, searching: Boolean, hidden: Int) {
    val icon: ImageVector
    val text: String
    // Checked in order: search first, then the reactions filter, then hidden viewers, else plain
    // empty. A search under With reactions that finds nothing shows the search icon, not the
    // heart.
    when {
        searching -> {
            icon = Icons.Outlined.Search
            text = stringResource(R.string.storyview_not_found)
        }
        filter == ViewersFilter.WithReactions -> {
            icon = Icons.Filled.FavoriteBorder
            text = stringResource(R.string.storyview_viewers_no_reactions)
        }
        // Reached only on the All filter with no search, when the list is empty but viewers are
        // counted.
        hidden > 0 -> {
            icon = Icons.Filled.VisibilityOff
            text = stringResource(R.string.storyview_viewers_hidden, hidden)
        }
        else -> {
            icon = Icons.Filled.Visibility
            text = stringResource(R.string.storyview_viewers_empty)
        }
    }
    ViewersNotice(icon, text)
}

/**
 * The failure notice is the shared layout plus a retry button; the message comes from the load
 * error's explain text.
 */
@Composable
private fun ViewersFailure(message: String, onRetry: () -> Unit) {
    ViewersNotice(
        Icons.Filled.VisibilityOff,
        message,
    ) {
        CapsuleButton(
            stringResource(R.string.action_retry),
            onRetry,
            CapsuleStyle.PrimaryGradient,
        )
    }
}

/**
 * The shared centred layout for empty and failure states: a gold-ringed icon disc, centred text,
 * and an optional action below.
 */
@Composable
private fun ViewersNotice(
    icon: ImageVector,
    text: String,
    action: (@Composable () -> Unit)? = null,
) {
    val colors = Falcon.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(colors.chatsCard)
                .border(1.dp, colors.chatsGold.copy(alpha = 0.22f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = colors.chatsGold, modifier = Modifier.size(22.dp))
        }
        Text(
            text,
            style = FalconType.subheadline,
            color = colors.chatsTextSecondary,
            textAlign = TextAlign.Center,
        )
        // The action slot is drawn only when a caller passes one, as the failure notice does.
        action?.invoke()
    }
}

/**
 * Builds one viewer row for a lazy list item. items must hold index, and shown must be non-empty,
 * or first() throws. Unlike the sheet, it matches the first and last rows by userId, not by
 * whole-object equality.
 */
@Composable
fun ViewerItemContent(
  scope: LazyItemScope,
  index: Int,
  items: List<StoryViewer>,
  app: AppContainer,
  shown: List<StoryViewer>
) {
  val viewer = items[index]
  ViewerRow(
    viewer = viewer,
    name = app.contactCards.displayName(viewer.userId, viewer.displayName.ifBlank { viewer.username }),
    avatar = app.contactCards.avatarUrl(viewer.userId, viewer.avatar),
    first = viewer.userId == shown.first().userId,
    last = viewer.userId == shown.last().userId
  )
}
