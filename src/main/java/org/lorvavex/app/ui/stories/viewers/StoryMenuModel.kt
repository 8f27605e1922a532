package org.lorvavex.app.ui.stories.viewers

/**
 * خيارات قائمة ستوري مقسّمة إلى مجموعات.
 * يُحذف ما لا ينطبق (لا معرّف → لا نسخ رابط) وما غير مدعوم (لا عرض على
 * الملف الشخصي)، ثم تُحذف المجموعات الفارغة.
 */
fun storyMenuGroups(input: StoryMenuInput): List<List<StoryMenuAction>> {
    val hasUsername = !input.username.isNullOrBlank()
    val groups = if (input.mine) {
        listOf(
            buildList {
                if (input.video) add(StoryMenuAction.Speed)
                add(StoryMenuAction.Views)
                add(StoryMenuAction.Privacy)
            },
            buildList {
                if (input.hasMedia) add(StoryMenuAction.Save)
                if (hasUsername) add(StoryMenuAction.CopyLink)
                // A kept story that has expired shows neither profile toggle; otherwise the action
                // flips with kept.
                if (input.profileSupported && !(input.expired && input.kept)) {
                    add(if (input.kept) StoryMenuAction.RemoveFromProfile else StoryMenuAction.KeepOnProfile)
                }
            },
            listOf(StoryMenuAction.Delete),
        )
    } else {
        listOf(
            buildList {
                if (input.video) add(StoryMenuAction.Speed)
                if (hasUsername) add(StoryMenuAction.CopyLink)
            },
            buildList {
                if (input.hasMedia) add(StoryMenuAction.Save)
                if (input.hideViewsKnown) add(StoryMenuAction.HideViews)
            },
            listOf(StoryMenuAction.Block, StoryMenuAction.Report),
        )
    }
    // Empty groups are dropped so no blank section is shown.
    return groups.filter { it.isNotEmpty() }
}

/** الحفظ غير مسموح إلا لصاحب الستوري أو عندما يكون الحفظ مسموحاً. */
fun storySaveForbidden(input: StoryMenuInput): Boolean = !input.mine && !input.saveAllowed

/** رابط عام لملف صاحب الستوري باليوزرنيم. */
fun storyProfileLink(username: String): String = "https://app.example/@$username"

/** يحوّل موضع مرساة الزر إلى إحداثيات القائمة بعد تقييدها ضمن safe area. */
fun storyMenuPlacement(
    anchorLeft: Float,
    anchorTop: Float,
    anchorRight: Float,
    anchorBottom: Float,
    containerWidth: Float,
    containerHeight: Float,
    menuWidth: Float,
    safeTop: Float,
    safeBottom: Float,
    gap: Float,
    margin: Float,
): StoryMenuPlacement {
    val width = menuWidth.coerceAtMost(containerWidth - margin * 2)
    // Right-aligns to the anchor within the margins; the floor keeps coerceIn's bounds ordered so
    // it cannot throw. E.g. container 400, margin 16, width 200, anchorRight 380 gives x 180.
    val x = (anchorRight - width).coerceIn(margin, (containerWidth - margin - width).coerceAtLeast(margin))
    // Opens toward the larger half: an anchor centred above mid-height opens down.
    val opensDown = (anchorTop + anchorBottom) / 2f < containerHeight / 2f
    val edge: Float
    val space: Float
    if (opensDown) {
        edge = anchorBottom + gap
        space = containerHeight - safeBottom - margin - edge
    } else {
        edge = anchorTop - gap
        space = edge - safeTop - margin
    }
    // Anchor centre as a 0..1 fraction across the menu; zero width skips the division.
    val pivotX = if (width > 0f) {
        (((anchorLeft + anchorRight) / 2f - x) / width).coerceIn(0f, 1f)
    } else {
        1f
    }
    return StoryMenuPlacement(x, edge, opensDown, space.coerceAtLeast(0f), pivotX)
}
