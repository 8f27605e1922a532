package org.lorvavex.app.data

import android.content.Context
import android.util.Log

import androidx.compose.runtime.snapshotFlow
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import coil.ImageLoader

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.io.deleteRecursively
import kotlin.io.walkBottomUp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

import okhttp3.OkHttpClient

import org.lorvavex.app.R
import org.lorvavex.app.audio.VoicePlayer
import org.lorvavex.app.calls.CallMedia
import org.lorvavex.app.calls.CallService
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.calls.GroupCallMedia
import org.lorvavex.app.calls.GroupCallService
import org.lorvavex.app.calls.GroupCallState
import org.lorvavex.app.design.AppPreferences
import org.lorvavex.app.design.AppearanceSync
import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.miniapp.MiniAppHost
import org.lorvavex.app.push.PushTokens
import org.lorvavex.app.security.AppLock
import org.lorvavex.app.ui.chat.ChannelSilentPrefs
import org.lorvavex.app.ui.friends.FriendsStore
import org.lorvavex.app.ui.miniapp.MiniAppLinkCards
import org.lorvavex.app.ui.settings.NotificationSettingsStore
import org.lorvavex.app.ui.settings.PrivacyCache

/**
 * Простой ручной DI: один экземпляр на приложение.
 */
class AppContainer(private val context: Context) {
  /** Жизнь приложения в целом. */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  val appContext: Context = context.applicationContext
  val tokens = TokenStore(appContext)
  val cache = Cache(appContext, tokens)
  /** Черновики создаются при первом обращении. */
  val drafts: Drafts by lazy { Drafts(appContext, tokens) }
  /** Папки чатов: создаём лениво, API привязываем сразу при создании. */
  val folders: ChatFolders by lazy { ChatFolders(appContext).also { it.api = api } }
  /** Mini Apps host needs the container itself. */
  val miniApps: MiniAppHost by lazy { MiniAppHost(this) }

  /**
   * Чат, на который сейчас смотрит пользователь (UI сообщает сюда при входе/выходе).
   */
  val openChatId = MutableStateFlow<String?>(null)

  /** Приложение на переднем плане. */
  val uiVisible = MutableStateFlow(false)

  // Закреплённые сообщения.
  val pins = PinnedStore()

  // Становится true, когда сессия снесена и нужен экран входа.
  private val _loggedOut = MutableStateFlow(false)
  val loggedOut: StateFlow<Boolean> = _loggedOut.asStateFlow()

  /** Отказ сервера в токене ведёт к выходу; обновлённый токен уходит в сокет и push. */
  val api = Api(tokens, { signOut(bySession = true) }, ::tokenRenewed)

  val socket = SocketClient(tokens, scope)

  /** Беззвучные каналы. */
  val channelSilent: ChannelSilentPrefs by lazy {
    ChannelSilentPrefs.of(appContext)
  }

  init {
    // This lambda reads channelSilent, so the prefs are created the first time the socket asks.
    socket.silentFor = { chatId -> channelSilent.isSilent(chatId) }

    scope.launch { socket.events.collect { ev ->
      when (ev) {
        is SocketEvent.Message -> PayoutNotice.offerIfGiverMessaged(ev.message)
        is SocketEvent.MessageSent -> PayoutNotice.offerIfGiverMessaged(ev.message)
        is SocketEvent.Config -> MoneyCache.readConfig(ev.config)
        else -> Unit
      }
    } }
  }

  val callFavorites: CallFavorites by lazy { CallFavorites(appContext) }
  val contactCards: ContactCardsStore by lazy { ContactCardsStore(api) }
  val book: ContactsBook by lazy { ContactsBook(appContext, api, scope) }
  /**
   * The Lazy itself is exposed so it can be inspected without creating the store.
   */
  internal val friendsLazy = lazy { FriendsStore(this) }
  val friends: FriendsStore by friendsLazy

  private val _me = MutableStateFlow<User?>(null)
  val me: StateFlow<User?> = _me.asStateFlow()

  val imageLoader: ImageLoader by lazy { MediaAccess.imageLoader(context.applicationContext, tokens) }
  /** HTTP-клиент для медиа с токеном. */
  val mediaHttp: OkHttpClient by lazy { MediaAccess.httpClient(tokens) }
  /** Дисковый кэш файлов. */
  val files: FileCache by lazy { FileCache(appContext, mediaHttp) }

  val preferences: AppPreferences by lazy { AppPreferences(appContext) }
  val appearanceSync: AppearanceSync by lazy { AppearanceSync(appContext, api, preferences, scope) }
  val notificationSettings: NotificationSettingsStore by lazy { NotificationSettingsStore(this) }
  internal val linkPreviewSettings: LinkPreviewSettings by lazy {
    LinkPreviewSettings(
      { api.linkPreviewSettings() },
      { key, enabled -> api.setLinkPreviewSetting(key, enabled) },
      LinkPreviewSettings.disk(appContext),
      { Log.w("LinkPreviewSettings", it) },
    )
  }
  val lock: AppLock by lazy { AppLock(appContext) }
  val pushTokens: PushTokens by lazy { PushTokens(appContext, tokens, api) }
  val callMedia: CallMedia by lazy { CallMedia(appContext, socket, api, scope) }
  /** Личные звонки знают о групповых: занятость и выход из группового. */
  val calls: CallService by lazy {
    CallService(socket, tokens, scope, callMedia).also { service ->
      service.groupCallBusy = { groupCalls.inCall() }
      service.onBusyByGroup = { groupCalls.reportBusy() }
      service.leaveGroupCall = { groupCalls.leave() }
    }
  }
  val groupCallMedia: GroupCallMedia by lazy { GroupCallMedia(appContext, api, scope) }
  val groupCalls: GroupCallService by lazy {
    GroupCallService(appContext, socket, tokens, scope, groupCallMedia).also { service ->
      service.personalCallBusy = { calls.state.value !is CallState.Idle }
    }
  }

  /** Один плеер голосовых на всё приложение; создаётся при первом обращении. */
  private val voiceLazy = lazy {
    val player = ExoPlayer.Builder(appContext)
      // Через тот же mediaHttp, что и файлы.
      .setMediaSourceFactory(
        DefaultMediaSourceFactory(
          DefaultDataSource.Factory(appContext, OkHttpDataSource.Factory(mediaHttp)),
        ),
      )
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(C.USAGE_MEDIA)
          .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
        /* handleAudioFocus = */ true,
      )
      .setHandleAudioBecomingNoisy(true)
      .build()
    VoicePlayer(player).also { vp ->
      player.addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
          // stop() runs once playback finishes, so a finished clip does not stay loaded.
          if (playbackState == Player.STATE_ENDED) vp.stop()
        }
      })
    }
  }
  /**
   * Every read can create the ExoPlayer, so stopVoice checks voiceLazy first.
   */
  val voice: VoicePlayer get() = voiceLazy.value

  private val signingOut = AtomicBoolean(false)

  /** Сохранённые аккаунты для переключения. */
  val accounts: AccountsStore by lazy { AccountsStore(appContext) }

  /**
   * Init blocks and property initializers run in source order. This block reads me, calls and
   * socket, so it must stay after their declarations.
   */
  init {
    // Live pins, deletions, edits, cleared drafts and synced settings reach the app-wide stores.
    scope.launch { socket.events.collect(SocketEventCollector(this@AppContainer, scope)) }
    scope.launch { socket.events.collect(FriendsChangedCollector(this@AppContainer, scope)) }
    // Each connect loads the signed-in user's synced settings (link previews, appearance, notifications).
    scope.launch { socket.connected.collect(SessionFlowCollector(this@AppContainer)) }
    scope.launch { socket.connected.collect(SettingsSyncCollector(this@AppContainer, scope)) }
    scope.launch { socket.events.collect { ev ->
      when (ev) {
        is SocketEvent.Balance -> MoneyCache.readBalance(ev.balance)
        is SocketEvent.Config  -> MoneyCache.readConfig(ev.config)
        else -> Unit
      }
    } }

    // После переподключения перечитываем себя.
    scope.launch {
      // refreshMe runs in its own child coroutine, so a slow request does not hold up the next
      // connected value.
      socket.connected.collect { up -> if (up) launch { refreshMe() } }
    }

    scope.launch {
      socket.connected.collect { up -> if (up) runCatching { folders.sync() } }
    }

    // Перенос черновиков из старого формата; ошибка не роняет запуск.
    scope.launch { runCatching { drafts.migrateLegacy() } }

    // Первое значение пропускаем: это сохранённое, а не изменённое пользователем.
    scope.launch {
      preferences.appearance.drop(1).distinctUntilChanged()
        .collect { appearanceSync.push(it) }
    }

    scope.launch {
      // The book refreshes on each distinct signed-in user. The null set during a wipe is skipped.
      me.filterNotNull().distinctUntilChanged()
        .collect { user -> runCatching { book.refreshIfStale(user.id) } }
    }

    scope.launch {
      val energy = EnergySettings.of(appContext)
      snapshotFlow { energy.refreshesInBackground }.distinctUntilChanged()
        .collect { socket.setBackgroundRefresh(it) }
    }

    // The periodic background refresh follows the same energy setting.
    scope.launch {
      val energy = EnergySettings.of(appContext)
      snapshotFlow { energy.refreshesInBackground }.distinctUntilChanged()
        .collect(BackgroundSyncCollector(this@AppContainer))
    }

    scope.launch {
      socket.connected.collect { up -> if (up) runCatching { pushTokens.registerIfPossible() } }
    }

    // Звонок начался — голосовое глушим.
    scope.launch(Dispatchers.Main) {
      // Reading calls here creates the CallService at startup.
      calls.state.map { it !is CallState.Idle }.distinctUntilChanged()
        .collect { inCall -> if (inCall) stopVoice() }
    }
  }

  // Запрос подтверждения от UI: строковый ресурс и колбэк с ответом.
  var lockConfirm: ((Int, (Boolean) -> Unit) -> Unit)? = null

  /** Идёт снос сессии (выход или переключение аккаунта). */
  val isSigningOut: Boolean get() = signingOut.get()

  /** Дисковый кэш картинок: для счётчика и очистки. */
  private fun imageCacheDir(): File = File(appContext.cacheDir, "images")

  /**
   * Gives 0 when the directory is absent.
   */
  fun imageCacheSize(): Long =
    imageCacheDir().walkBottomUp().filter { it.isFile }.sumOf { it.length() }

  suspend fun clearImageCache() {
    withContext(Dispatchers.IO) {
      // A partial failure here is ignored, because deleteRecursively only returns false.
      imageCacheDir().deleteRecursively()
      files.clear()
      imageLoader.memoryCache?.clear()
    }
  }

  /** Всё содержимое cacheDir, чистится при сносе сессии. */
  private suspend fun clearTempFiles() {
    withContext(Dispatchers.IO) {
      // listFiles gives null when the directory cannot be listed. Each entry is deleted
      // separately, so one failure does not stop the rest.
      appContext.cacheDir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
    }
  }

  /**
   * Останавливает плеер, только если он уже создан: иначе выход зря создал бы ExoPlayer.
   */
  internal suspend fun stopVoice() {
    if (!voiceLazy.isInitialized()) return
    withContext(Dispatchers.Main) { voice.stop() }
  }

  fun signOut(bySession: Boolean = false, keepAccount: Boolean = false, then: (suspend () -> Unit)? = null) {
    // Only the first caller gets past this guard. Later sign-outs, and switchTo, are ignored until
    // signedIn() clears the flag.
    if (!signingOut.compareAndSet(false, true)) return
    scope.launch {
      try {
        // Sign-out caused by the session keeps the saved account. A user sign-out forgets it
        // unless keepAccount is set.
        wipeSession(bySession, then, forgetAccount = !bySession && !keepAccount)
      } finally {
        // The login screen is requested even if the wipe throws.
        _loggedOut.value = true
      }
      // This is reached only when wipeSession returned normally, after loggedOut is already true.
      runCatching { pushTokens.finishPendingRelease() }
    }
  }

  /** Unregister, wipe cache and token without switching the screen. */
  private suspend fun wipeSession(bySession: Boolean, then: (suspend () -> Unit)? = null, forgetAccount: Boolean = false) {
    // Read before tokens.clear(), which happens further down. The id is still needed afterwards to
    // clean up this account's data.
    val from = tokens.currentUserId()
    // Calls are torn down on main.
    if (calls.state.value !is CallState.Idle) withContext(Dispatchers.Main) { calls.hangUp() }
    if (groupCalls.state.value !is GroupCallState.Idle)
      withContext(Dispatchers.Main) { groupCalls.leave() }
    withContext(Dispatchers.Main) { socket.disconnect() }
    // Push release starts before the token is cleared.
    runCatching { pushTokens.beginRelease(!bySession) }
    tokens.clear()
    if (forgetAccount && from != null) runCatching { accounts.forget(from) }
    // The socket is disconnected a second time, after the token is gone.
    withContext(Dispatchers.Main) { socket.disconnect() }
    stopVoice()
    runCatching { NotificationManagerCompat.from(appContext).cancelAll() }
    // When the server ended the session, cached data, drafts and files stay on disk. Only an
    // explicit sign-out or an account switch removes them.
    if (!bySession) {
      cache.clear(from)
      runCatching { drafts.clearAll() }
      runCatching { clearImageCache() }
      runCatching { clearTempFiles() }
    }
    // Per-account state in memory and on disk.
    runCatching { folders.clear() }
    pins.clear()
    runCatching { contactCards.reset() }
    runCatching { appearanceSync.stop() }
    runCatching { notificationSettings.stop() }
    runCatching { linkPreviewSettings.stop() }
    runCatching { PrivacyCache.clear() }
    if (!bySession && from != null) {
      runCatching { book.forget(from) }
    }
    openChatId.value = null
    BotStartLinks.reset()
    runCatching { withContext(Dispatchers.Main) { miniApps.wipeAll() } }
    MiniAppLinkCards.clear()
    _me.value = null
    // After-wipe hook runs last; its failure is swallowed.
    if (then != null) runCatching { then() }
  }

  fun signedIn() { socket.disconnect(); signingOut.set(false); _loggedOut.value = false }

  private suspend fun tokenRenewed(token: String) {
    socket.renewToken(token)
    runCatching { pushTokens.registerIfPossible() }
  }

  // ── account switching ──────────────────────────────────────────────────

  /** Remember the current account's token. Returns false when there is no user or token. */
  suspend fun rememberCurrentAccount(): Boolean {
    val user = _me.value ?: return false
    val token = tokens.current() ?: return false
    return accounts.remember(user, token)
  }

  /** Switch runs in [scope], so it is not cancelled together with the caller. */
  suspend fun switchAccount(target: SavedAccount): AccountSwitch =
    scope.async { switchTo(target) }.await()

  /**
   * Sign into another remembered account with its saved token.
   */
  private suspend fun switchTo(target: SavedAccount): AccountSwitch {
    // The token is looked up before anything is wiped. If it is Gone or Busy, the current session
    // is left untouched.
    val token = when (val k = accounts.key(target.id)) {
      is AccountsStore.Key.Found -> k.token
      // Token gone: drop the saved account and ask for the password.
      AccountsStore.Key.Gone -> { accounts.forget(target.id); return AccountSwitch.NeedsPassword }
      AccountsStore.Key.Busy -> return AccountSwitch.TryAgain
    }
    // Keep the current account before leaving it.
    rememberCurrentAccount()
    // Set only after the lookup, so a sign-out already in progress makes this return TryAgain.
    if (!signingOut.compareAndSet(false, true)) return AccountSwitch.TryAgain
    try {
      // forgetAccount defaults to false, so the account being left stays in the saved list.
      wipeSession(false)
      tokens.save(token, target.id)
    } catch (e: Exception) {
      Log.w("AppContainer", "переход на другую запись не вышел: $e")
      runCatching { tokens.clear() }
      _loggedOut.value = true
      return AccountSwitch.NeedsPassword
    }
    // The flag is cleared before connecting, so a later rejection can start its own signOut.
    signedIn()
    socket.connect(token)

    val result = runCatching { api.me() }
    val user = result.getOrNull()
    if (user == null) {
      // The saved token is rejected: forget the account and sign out.
      if (result.exceptionOrNull() is UnauthorizedException) {
        accounts.forget(target.id)
        // accounts.forget already ran above, and bySession keeps the files on disk.
        signOut(bySession = true)
        return AccountSwitch.NeedsPassword
      }
      // Offline leaves me null, although the new token is already stored and the socket is
      // connecting.
      scope.launch { runCatching { pushTokens.registerIfPossible() } }
      return AccountSwitch.Offline
    }
    _me.value = user
    // The stored token is used if present. It may have been renewed during api.me().
    accounts.remember(user, tokens.current() ?: token)
    scope.launch {
      runCatching { pushTokens.registerIfPossible() }
      runCatching { folders.sync() }
    }
    return AccountSwitch.Done
  }

  /** Обновить себя без запроса к серверу. */
  fun updateMe(user: User) { _me.value = user }

  /** Перечитать себя с сервера; без сети остаётся прежнее значение. */
  suspend fun refreshMe(): User? {
    val user = runCatching { api.me() }.getOrNull()
    if (user != null) _me.value = user
    // Returns null only when no user was ever loaded.
    return user ?: _me.value
  }

  /** Спросить у UI подтверждение и, если согласились, включить замок. */
  suspend fun requestLockEnable() {
    val confirm = lockConfirm ?: return
    // The answer may come later from the UI thread, so enabling runs in the app scope rather than
    // in the caller.
    confirm(R.string.lock_prompt_enable) { ok ->
      if (ok) scope.launch { lock.setEnabled(true) }
    }
  }

  sealed interface AccountSwitch {
    /** Into the account with its own token. */
    data object Done : AccountSwitch
    /** The token is not accepted, the password is needed. */
    data object NeedsPassword : AccountSwitch
    /** Switched, but the server could not be reached. */
    data object Offline : AccountSwitch
    /** The account or the session is busy - repeat later. */
    data object TryAgain : AccountSwitch
  }

}
