/*
 * Renders a Mini App as a bottom sheet over a dimmed backdrop. The sheet holds a draggable header,
 * a WebView hosted through AndroidView, a loading placeholder, a load-failure banner and an
 * optional main button bar. Every value it shows is read from the MiniAppSession, and every user
 * action goes back through that session's methods: requestClose, pressBack, pressMain, retry, the
 * menu actions and host.minimize. In fullscreen the header is replaced by a floating pill, and a
 * short notice may appear. MiniAppInsetsReporter runs alongside the layout and pushes the computed
 * safe-area insets to the session whenever they change.
 */
package org.lorvavex.app.ui.miniapp

import android.content.Context
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import org.lorvavex.app.R
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.miniapp.MiniAppDialog
import org.lorvavex.app.miniapp.MiniAppInsets
import org.lorvavex.app.miniapp.MiniAppSession
import org.lorvavex.app.miniapp.MiniAppTheme
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.pressAlpha

/**
 * Шторка Mini App: шапка [MiniAppHeader] (кроме fullscreen), WebView и
 * главная кнопка [MiniAppMainButtonBar].
 *
 * Высота: в fullscreen — весь контейнер, в expanded — контейнер без status bar
 * и ещё 8 dp, иначе 60 % контейнера. В fullscreen в правом верхнем углу
 * поверх WebView стоит [MiniAppPill].
 */
@Composable
fun MiniAppSheet(session: MiniAppSession) {
    val colors = Falcon.colors
    val density = LocalDensity.current
    // Screen width in dp; it is used only to derive the swipe-to-close threshold in the header's
    // onDragStopped.
    val screenWidth = LocalConfiguration.current.screenWidthDp

    // Only the exact string "fullscreen" selects the headerless layout; any other mode value gets
    // the header and the scrim.
    val fullscreen = session.mode == "fullscreen"
    // The theme parameter map is read with getValue, so it must contain "bg_color" for the
    // fallback background to resolve.
    val fallback = MiniAppTheme.params(colors.isDark)
    // Фон страницы, а без него — bg_color из темы.
    val bg = Color(
        MiniAppTheme.argb(session.backgroundColor ?: fallback.getValue("bg_color")),
    )

    BoxWithConstraints(Modifier.fillMaxSize().testTag("miniapp.container")) {
        val containerHeight = maxHeight
        val statusBarTop = with(density) {
            WindowInsets.statusBars.getTop(this).toDp()
        }
        // Example with a 800 dp container and a 24 dp status bar: fullscreen gives 800 dp,
        // expanded gives 800 - 24 - 8 = 768 dp, and any other mode gives 480 dp.
        val targetHeight = when (session.mode) {
            "fullscreen" -> containerHeight
            "expanded" -> containerHeight - statusBarTop - 8.dp
            else -> containerHeight * 0.6f
        }
        // Animating the target means a mode switch resizes the sheet smoothly instead of jumping,
        // and the WebView's viewport reports follow that animation.
        val height by animateDpAsState(
            targetValue = targetHeight,
            label = "miniapp-sheet",
        )

        // Вертикальное смещение дока при перетаскивании шапки.
        val dragOffsetY = remember { mutableFloatStateOf(0f) }

        // Затемнение за доком; в fullscreen оно не нужно.
        if (!fullscreen) {
            // The scrim is declared before the Column, so it is drawn under the sheet and only
            // receives taps that land outside it. Keying pointerInput on session restarts the
            // detector if a different session is passed in.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .pointerInput(session) {
                        detectTapGestures(onTap = { session.requestClose() })
                    },
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(height)
                .offset {
                    // Negative offsets are clamped to 0 when drawing, so dragging up never lifts
                    // the sheet. An accumulated -120 px is drawn at 0, and it still has to be
                    // outweighed by later downward movement.
                    IntOffset(0, dragOffsetY.floatValue.roundToInt().coerceAtLeast(0))
                }
                .clip(
                    if (fullscreen) {
                        // Offset comes after height and before clip and background, so a drag
                        // moves the whole rounded sheet down without resizing it.
                        RoundedCornerShape(0.dp)
                    } else {
                        RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
                    },
                )
                .background(bg)
                // Клавиатура поджимает содержимое дока снизу.
                .windowInsetsPadding(
                    WindowInsets.ime.only(WindowInsetsSides.Bottom),
                )
                // Касания по доку не уходят к затемнению под ним.
                .pointerInput(Unit) { detectTapGestures {} },
        ) {
            // The header exists only outside fullscreen; in fullscreen the pill below provides
            // close, minimize and the menu instead.
            if (!fullscreen) {
                // Each drag delta is added to dragOffsetY and kept within [-400, 2000] px. On
                // release the threshold is a third of the screen width, using integer dp division.
                // Example: 411 dp wide gives 137 dp, about 360 px at density 2.625. Releasing at
                // 400 px calls requestClose, while 300 px does not. The offset is reset to 0
                // without animation in both cases.
                MiniAppHeader(
                    session = session,
                    modifier = Modifier.draggable(
                        state = rememberDraggableState { delta ->
                            dragOffsetY.floatValue =
                                (dragOffsetY.floatValue + delta).coerceIn(-400f, 2000f)
                        },
                        orientation = Orientation.Vertical,
                        onDragStopped = {
                            // Далёкий свайп вниз закрывает док, иначе он возвращается на место.
                            val closeThresholdPx = with(density) { (screenWidth / 3).dp.toPx() }
                            if (dragOffsetY.floatValue > closeThresholdPx) session.requestClose()
                            dragOffsetY.floatValue = 0f
                        },
                    ),
                )
            }

            // weight(1f) gives the web area all the height left after the header and the main
            // button bar. Showing or hiding either one resizes the WebView and triggers
            // onViewport.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // WebView пересоздаётся при смене ключа сессии.
                key(session.webViewKey) {
                    // The factory runs once per webViewKey value and uses the view returned by
                    // session.attach. onSizeChanged reports the height in rounded dp. Example:
                    // 1500 px at density 2.5 is reported as 600.
                    AndroidView(
                        factory = { context -> session.attach(context) },
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("miniapp.web")
                            .onSizeChanged { size ->
                                session.onViewport(with(density) { size.height.toDp() }.value.roundToInt())
                            },
                    )
                }
                // Заглушка, пока страница не готова.
                if (!session.ready) MiniAppPlaceholder(session)
                // Баннер ошибки загрузки перекрывает WebView целиком.
                if (session.loadFailed) {
                    // Children of this Box are stacked in declaration order. If the placeholder
                    // and the failure banner are both shown, the banner covers the placeholder,
                    // and the pill and notice sit above both.
                    MiniAppLoadFailed(onRetry = { session.retry() })
                }
                if (fullscreen) {
                    MiniAppPill(
                        session = session,
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
                // The notice is always composed here and decides for itself whether to draw
                // anything.
                FullscreenNotice(
                    session = session,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }

            // The bar is a sibling below the web area rather than an overlay, so it takes height
            // away from the WebView.
            if (session.main.visible) MiniAppMainButtonBar(session)
        }

        // The reporter draws nothing. It sits inside BoxWithConstraints only so that it recomposes
        // with the sheet and re-reads the insets.
        MiniAppInsetsReporter(session = session, fullscreen = fullscreen)
    }
}

/** Высота шапки. */
private val HEADER = 56.dp

/** Высота пилюли в fullscreen. */
private val PILL = 36.dp

/**
 * Считает insets в dp и передаёт их в [MiniAppSession.onInsets].
 *
 * Нижний инсет навигации отдаём только когда главная кнопка скрыта и
 * клавиатура закрыта. Остальные стороны safe area — только в fullscreen.
 */
@Composable
private fun MiniAppInsetsReporter(session: MiniAppSession, fullscreen: Boolean) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    // Despite its name, px() converts a pixel count to dp and rounds it. Example: 63 px at density
    // 2.625 returns 24.
    fun px(value: Int): Int = with(density) { value.toDp() }.value.roundToInt()

    val topPx = WindowInsets.statusBars.getTop(density)
    val bottomPx = WindowInsets.navigationBars.getBottom(density)
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    val displayCutout = WindowInsets.displayCutout
    // The left edge takes whichever is larger, the display cutout or a side navigation bar. A 126
    // px left nav bar with no cutout yields 126 px.
    val leftPx = maxOf(
        displayCutout.getLeft(density, layoutDirection),
        WindowInsets.navigationBars.getLeft(density, layoutDirection),
    )
    val rightPx = maxOf(
        displayCutout.getRight(density, layoutDirection),
        WindowInsets.navigationBars.getRight(density, layoutDirection),
    )
    // The navigation-bar inset is reported as 0 while the main button is visible or the keyboard
    // is up. In those cases the main bar's navigationBarsPadding or the sheet's IME padding
    // already keeps content clear of the bar, so reporting it again would count it twice.
    val navUnderKeyboard = if (session.main.visible || imeBottomPx > 0) 0 else px(bottomPx)
    // Only fullscreen reports top, left and right insets, because only then does the WebView reach
    // the status bar and the screen edges.
    val safeArea = if (fullscreen) {
        MiniAppInsets(
            top = px(topPx),
            bottom = navUnderKeyboard,
            left = px(leftPx),
            right = px(rightPx),
        )
    } else {
        MiniAppInsets(top = 0, bottom = navUnderKeyboard, left = 0, right = 0)
    }
    // The 44 is a literal and is not derived from PILL or the pill's padding, so changing those
    // does not update it.
    val contentSafeArea = if (fullscreen) {
        // Место под пилюлю сверху.
        MiniAppInsets(top = 44)
    } else {
        MiniAppInsets()
    }
    // Keying on both values means onInsets runs on first composition and then only when either
    // value compares unequal to the previous one, not on every recomposition.
    LaunchedEffect(safeArea, contentSafeArea) {
        session.onInsets(safeArea, contentSafeArea)
    }
}

/**
 * Шапка Mini App высотой [HEADER]. Фон — цвет шапки приложения (или
 * surface), заголовок светлый или тёмный по контрасту с ним.
 */
@Composable
private fun MiniAppHeader(session: MiniAppSession, modifier: Modifier) {
    val colors = Falcon.colors
    val headerColor = session.headerColor
    // An app-provided header color is parsed through MiniAppTheme.argb; without one the theme
    // surface is used.
    val headerBackground = headerColor
        ?.let { Color(MiniAppTheme.argb(it)) }
        ?: colors.surface
    // Contrast rule: a dark header color gets near-white text and a light one gets near-black.
    // Without a header color, the theme's textPrimary is used.
    val titleColor = headerColor?.let {
        if (MiniAppTheme.isDarkColor(it)) Color(0xFFF5F3EE) else Color(0xFF17150F)
    } ?: colors.textPrimary
    // The handle and the bot and domain line use this 65 % alpha variant of the title color.
    val textSecondary = titleColor.copy(alpha = 0.65f)
    // Без своего цвета шапки кнопки окрашены золотом темы.
    val accent = if (headerColor == null) colors.chatsGoldText else titleColor

    // Children are layered inside one Box. The title column's 96 dp side padding equals the right
    // cluster of two 48 dp buttons, so a long title never runs under the buttons.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(HEADER)
            .background(headerBackground)
            .testTag("miniapp.header"),
    ) {
        // Ручка для перетаскивания по центру сверху.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 5.dp)
                .size(width = 36.dp, height = 4.dp)
                .clip(CircleShape)
                .background(textSecondary.copy(alpha = 0.35f)),
        )

        // «Назад» или «Отмена» слева.
        val backText = stringResource(
            if (session.backVisible) R.string.miniapp_header_back
            else R.string.miniapp_header_cancel,
        )
        // The label and test tag switch on backVisible, but the click always calls pressBack. The
        // session decides whether that means going back or cancelling.
        Text(
            text = backText,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = { session.pressBack() })
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag(if (session.backVisible) "miniapp.back" else "miniapp.cancel"),
            color = accent,
            maxLines = 1,
            style = TextStyle(fontSize = 16.sp),
        )

        // Заголовок и домен по центру, по 96 dp по бокам под кнопки.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MiniAppTitle(
                name = session.app.name,
                verified = session.app.verified,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                color = titleColor,
                modifier = Modifier.testTag("miniapp.title"),
            )
            // mergeDescendants lets accessibility read the username and the domain as one node.
            Row(
                modifier = Modifier
                    .semantics(mergeDescendants = true) {}
                    .testTag("miniapp.domain"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Имя бота слева, обрезается справа.
                Text(
                    text = "@" + session.app.bot.username,
                    modifier = Modifier.weight(1f, fill = false),
                    color = textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(fontSize = 12.sp),
                )
                // Домен справа; обрезается слева, чтобы был виден его хвост.
                Text(
                    text = " · " + session.app.domain,
                    color = textSecondary,
                    overflow = TextOverflow.StartEllipsis,
                    maxLines = 1,
                    style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                )
            }
        }

        // Действия справа: свернуть и меню.
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The size is 48 dp to match the menu anchor; together they make the 96 dp right
            // cluster reserved above.
            MiniAppMinimizeButton(session, tint = accent, size = 48.dp)
            MiniAppMenuAnchor(session, tint = accent)
        }
    }
}

/**
 * Круглая кнопка «свернуть»: сворачивает Mini App через хост сессии.
 */
@Composable
private fun MiniAppMinimizeButton(
    session: MiniAppSession,
    tint: Color,
    size: Dp,
) {
    // The same label serves as the click label and the content description. The icon's own
    // description is null, so the button is announced once.
    val a11y = stringResource(R.string.gsearch_app_minimize)
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .clickable(
                onClickLabel = a11y,
                role = Role.Button,
                onClick = { session.host.minimize() },
            )
            .semantics { contentDescription = a11y }
            .testTag("miniapp.minimize"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = tint,
        )
    }
}

/**
 * Кнопка «…» в шапке. Тап открывает [MiniAppMenu].
 */
@Composable
private fun MiniAppMenuAnchor(
    session: MiniAppSession,
    tint: Color,
) {
    // The open flag is local to this anchor. The pill keeps a separate flag, so the two menus
    // never share state.
    var expanded by remember { mutableStateOf(false) }
    val a11y = stringResource(R.string.miniapp_a11y_more)

    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(
                onClickLabel = a11y,
                role = Role.Button,
                onClick = { expanded = true },
            )
            .semantics { contentDescription = a11y }
            .testTag("miniapp.more"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
    }

    // The menu is composed on every pass; only the open flag decides whether it shows, and
    // dismissing resets that flag.
    MiniAppMenu(session = session, open = expanded, onDismiss = { expanded = false })
}

/**
 * Меню Mini App на [FalconMenu]. Выбор пункта закрывает меню и выполняет
 * его действие.
 */
@Composable
fun MiniAppMenu(
    session: MiniAppSession,
    open: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    FalconMenu(expanded = open, onDismiss = onDismiss) {
        // The helper pairs a (label, tag, destructive) triple with its click handler, so the list
        // below reads as one entry per line.
        fun item(labelRes: Int, tag: String, destructive: Boolean = false, onClick: () -> Unit) =
            Triple(labelRes, tag, destructive) to onClick

        // Menu order follows this list. The first four entries act at once; the last four only
        // open a session dialog, and clear, report and block are flagged destructive.
        val items = listOf(
            item(R.string.miniapp_menu_reload, "reload") { session.reload() },
            item(R.string.miniapp_menu_share, "share") { session.share() },
            item(R.string.miniapp_menu_open_bot, "openBot") { session.openBot() },
            item(R.string.p4_privacy_policy, "privacy") { openMiniAppPolicy(session, context) },
            item(R.string.miniapp_menu_permissions, "permissions") {
                session.openMenuDialog(MiniAppDialog.Permissions)
            },
            item(R.string.miniapp_menu_clear, "clear", true) {
                session.openMenuDialog(MiniAppDialog.ClearData)
            },
            item(R.string.miniapp_menu_report, "report", true) {
                session.openMenuDialog(MiniAppDialog.Report)
            },
            item(R.string.miniapp_menu_block, "block", true) {
                session.openMenuDialog(MiniAppDialog.Block)
            },
        )
        // Each pair is destructured back into its label, tag, destructive flag and handler.
        items.forEach { (meta, handler) ->
            val (labelRes, tag, destructive) = meta
            // onClick dismisses the menu before running the handler, so the menu is already closed
            // when a handler opens a dialog or navigates. Each item gets the test tag
            // "miniapp.menu." followed by its tag.
            FalconMenuItem(
                title = stringResource(labelRes),
                icon = null,
                onClick = {
                    onDismiss()
                    handler()
                },
                destructive = destructive,
                modifier = Modifier.miniTag("miniapp.menu.$tag"),
            )
        }
    }
}

/**
 * Открывает политику конфиденциальности приложения (или бота): сначала через
 * навигатор хоста, иначе во внешнем браузере.
 */
private fun openMiniAppPolicy(session: MiniAppSession, context: Context) {
    // The app's own policy URL, the bot's policy and the current locale code are all passed in,
    // and BotRules picks the address.
    val resolved = BotRules.appPolicy(
        session.app.privacyPolicyUrl,
        BotRules.botPolicy(session.app.bot.id),
        AppLocale.code(context),
    )
    val navigator = session.host.navigator
    // openExternal reports whether it handled the address. A null navigator or a false result both
    // fall through to openMiniAppExternal.
    if (navigator != null && navigator.openExternal(resolved)) return
    openMiniAppExternal(context, resolved)
}

/**
 * Пилюля поверх WebView в режиме fullscreen: высота [PILL], чёрный фон с
 * 45 % alpha, кнопки «закрыть», «свернуть» и «…».
 */
@Composable
private fun MiniAppPill(session: MiniAppSession, modifier: Modifier) {
    // The pill has its own menu flag, independent of the header's MiniAppMenuAnchor.
    var menuOpen by remember { mutableStateOf(false) }
    val closeLabel = stringResource(R.string.miniapp_a11y_close)
    val moreLabel = stringResource(R.string.miniapp_a11y_more)

    // The status-bar padding comes first, so the extra 4 dp top and 8 dp end offsets are measured
    // below the status bar. Example width: 44 + 1 + 40 + 1 + 44 = 130 dp, from close, divider,
    // minimize, divider and more.
    Row(
        modifier = modifier
            .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Top))
            .padding(top = 4.dp, end = 8.dp)
            .height(PILL)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .testTag("miniapp.pill"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Закрыть.
        Box(
            modifier = Modifier
                .size(width = PILL + 8.dp, height = PILL)
                .clickable(onClickLabel = closeLabel, role = Role.Button, onClick = {
                    session.requestClose()
                })
                .semantics { contentDescription = closeLabel }
                .testTag("miniapp.pill.close"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is white because the pill's background is translucent black, whatever the
            // page colors are.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
        // Тонкий разделитель.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(18.dp)
                .background(Color.White.copy(alpha = 0.3f)),
        )
        // Свернуть — в пилюле, т.к. шапки в fullscreen нет.
        MiniAppMinimizeButton(session, tint = Color.White, size = PILL + 4.dp)
        // This is a second divider matching the first, placed between minimize and more.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(18.dp)
                .background(Color.White.copy(alpha = 0.3f)),
        )
        // The more button and its menu share this wrapper Box, so the menu is composed beside the
        // button that opens it.
        Box {
            Box(
                modifier = Modifier
                    .size(width = PILL + 8.dp, height = PILL)
                    .clickable(onClickLabel = moreLabel, role = Role.Button, onClick = {
                        menuOpen = true
                    })
                    .semantics { contentDescription = moreLabel }
                    .testTag("miniapp.pill.more"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.MoreHoriz,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
            MiniAppMenu(
                session = session,
                open = menuOpen,
                onDismiss = { menuOpen = false },
            )
        }
    }
}

/**
 * Подсказка на 2 с при входе в fullscreen. Показывается, если
 * [MiniAppSession.fullscreenNoticeAt] не ноль и режим — fullscreen.
 */
@Composable
private fun FullscreenNotice(session: MiniAppSession, modifier: Modifier) {
    // A value of 0 means there is no notice to show; any other value triggers one.
    val noticeAt = session.fullscreenNoticeAt
    // remember(noticeAt) rebuilds this flag whenever noticeAt changes. The mode is checked only at
    // that moment, so a later mode change alone does not show or hide the notice.
    var visible by remember(noticeAt) { mutableStateOf(noticeAt != 0L && session.mode == "fullscreen") }
    // Keying on noticeAt cancels a pending timer when a new value arrives, so every new notice
    // stays for the full 2 s.
    LaunchedEffect(noticeAt) {
        if (noticeAt != 0L) {
            delay(2_000)
            visible = false
        }
    }
    // Returning early composes nothing at all while hidden, rather than an empty box.
    if (!visible) return
    // Example: the top padding of PILL + 12 = 48 dp, below the status bar, places the notice under
    // the pill, which ends at 4 + 36 = 40 dp.
    Text(
        text = stringResource(
            R.string.miniapp_fullscreen_notice,
            session.app.name,
            session.app.domain,
        ),
        modifier = modifier
            .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Top))
            .padding(start = 24.dp, top = PILL + 12.dp, end = 24.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.7f))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("miniapp.fullscreen.notice"),
        color = Color.White,
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Заглушка Mini App, пока страница не готова: иконка, имя приложения и
 * спиннер на фоне surface.
 */
@Composable
private fun MiniAppPlaceholder(session: MiniAppSession) {
    val colors = Falcon.colors
    // The opaque surface fill covers the whole web area, hiding the WebView underneath until
    // session.ready becomes true.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface)
            .testTag("miniapp.placeholder"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The app icon and name come from session.app, so the placeholder matches the app being
        // loaded.
        MiniAppIcon(
            name = session.app.name,
            icon = session.app.icon,
            size = 72.dp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = session.app.name,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = colors.accent,
            strokeWidth = 2.dp,
        )
    }
}

/**
 * Баннер ошибки загрузки Mini App с кнопкой повтора.
 */
@Composable
private fun MiniAppLoadFailed(onRetry: () -> Unit) {
    val colors = Falcon.colors
    // Like the placeholder, this fills the web area with surface and hides the WebView. It is
    // shown whenever loadFailed is true, even if ready is also true.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface)
            .padding(24.dp)
            .testTag("miniapp.failed"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val failedLabel = stringResource(R.string.miniapp_load_failed)
        Text(
            text = failedLabel,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 15.sp),
        )
        Spacer(Modifier.height(14.dp))
        val retryLabel = stringResource(R.string.miniapp_retry)
        // Tapping the retry text calls onRetry, which the sheet wires to session.retry.
        Text(
            text = retryLabel,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onRetry)
                .padding(10.dp)
                .testTag("miniapp.retry"),
            color = colors.chatsGoldText,
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Главная кнопка Mini App: кнопка высотой 50 dp в баре под WebView с
 * отступами 16 dp по бокам и 8 dp сверху и снизу, над навигационной панелью.
 */
@Composable
private fun MiniAppMainButtonBar(session: MiniAppSession) {
    val colors = Falcon.colors
    // All button state comes from session.main. The sheet only composes this bar when main.visible
    // is true.
    val state = session.main
    val feedback = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    // Цвет бара: bottomBarColor приложения, иначе chatBarBackground палитры.
    val barColor = session.bottomBarColor
        ?.let { Color(MiniAppTheme.argb(it)) }
        ?: colors.chatBarBackground
    // Button and text colors fall back to the theme accent pair when the app sets none.
    val buttonColor = state.color?.let { Color(MiniAppTheme.argb(it)) } ?: colors.accent
    val textColor = state.textColor?.let { Color(MiniAppTheme.argb(it)) } ?: colors.onAccent
    // Blank text, whether empty or whitespace only, is replaced by a default label, so the button
    // is never drawn without text.
    val text = state.text.ifBlank { stringResource(R.string.miniapp_main_default) }

    // The background is applied before navigationBarsPadding, so the bar color also fills the area
    // behind the navigation bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(barColor)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Выключенная кнопка приглушается через alpha.
        val baseModifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(CircleShape)
            .background(buttonColor)
            .alpha(if (state.enabled) 1f else 0.5f)
        // Нажатие доступно, только если кнопка включена и не в прогрессе;
        // вместо ripple — затухание при нажатии (pressAlpha).
        Row(
            modifier = baseModifier
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = state.enabled && !state.progress,
                    role = Role.Button,
                    onClick = {
                        FalconHaptics.tap(feedback)
                        session.pressMain()
                    },
                )
                .pressAlpha(interaction)
                .semantics { contentDescription = text }
                .testTag("miniapp.main"),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets long text shrink and end in an ellipsis while the row
            // stays centered and leaves room for the spinner.
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(horizontal = 12.dp),
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // In progress the button keeps full alpha but ignores taps, because clickable is
            // enabled only when it is enabled and not in progress. The spinner follows the text,
            // with a 12 dp trailing spacer.
            if (state.progress) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = textColor,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(12.dp))
            }
        }
    }
}
