package org.lorvavex.app.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.lorvavex.app.data.Api

/**
 * Обновление вне Google Play: сервер сообщает последнюю и
 * минимальную сборку и ссылку на APK, а мы открываем ссылку
 * в браузере. Проверяем не чаще [INTERVAL_MS], если не просят
 * принудительно.
 */
class AppUpdate(private val context: Context, private val api: Api) {

  sealed interface State {
    /** Ещё не узнали. */
    data object Unknown
      : State
    /** Вышла новая сборка [build], её можно скачать по [url]. */
    data class Available(val url: String, val build: Int)
      : State
    /** Текущая сборка ниже минимальной — обновление обязательно. */
    data class Required(val url: String)
      : State
    /** Обновлять не нужно (или обновление отложено). */
    data object Current
      : State
  }

  /**
   * This build number is compared with the server's latest and minimum builds and with the
   * postponed build.
   */
  val currentBuild: Int get() = 24

  private val _state = MutableStateFlow<State>(State.Unknown)
  val state: StateFlow<State> = _state.asStateFlow()

  private val prefs =
    context.getSharedPreferences("update", Context.MODE_PRIVATE)
  private fun dismissedBuild(): Int =
    prefs.getInt(KEY_DISMISSED, 0)

  /** Когда проверяли последний раз (elapsedRealtime);
   * 0 — ещё не проверяли или проверка не удалась. */
  @Volatile private var lastCheck = 0L

  suspend fun check(force: Boolean = false) {
    val now = SystemClock.elapsedRealtime()
    // Skips if a check was made less than INTERVAL_MS ago; force, or a lastCheck of 0, always
    // checks.
    if (!force && lastCheck != 0L && now - lastCheck < INTERVAL_MS) return
    // Set before the request, so calls made while it is running are throttled too.
    lastCheck = now
    val v = runCatching { api.appVersion() }
      .onFailure { Log.i(TAG, "не узнали версию: ${it.message}") }
      .getOrNull()
    if (v == null) {
      // A failed request does not count, so the next call tries again at once.
      lastCheck = 0L
      return
    }
    // A url that is not https, or whose host ends in apple.com, becomes null after trimming, which
    // gives Current.
    _state.value = decide(
      fromPlay = false,
      url = v.url?.trim()?.takeIf(::isAndroidLink),
      mine = currentBuild,
      latest = v.latest,
      minimum = v.minimum,
      dismissed = dismissedBuild()
    )
  }

  /** Пользователь выбрал «Позже»: запоминаем build
   * и переходим в [State.Current]. */
  fun postpone() {
    (_state.value as? State.Available)?.let { cur ->
      prefs.edit()
        .putInt(KEY_DISMISSED, max(dismissedBuild(), cur.build))
        .apply()
    }
    // Applies from any state; only Available stores its build, and max keeps the stored build from
    // going down.
    _state.value = State.Current
  }

  /** Открывает ссылку обновления в браузере; работает для
   * [State.Available] и [State.Required]. */
  fun open(context: Context) {
    val link = when (val cur = _state.value) {
      is State.Available -> cur.url
      is State.Required -> cur.url
      else -> return
    }
    runCatching {
      // NEW_TASK allows starting from a non-Activity context; if no app can open the link, the
      // failure is only logged.
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(link))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }.onFailure {
      Log.w(TAG, "не открылась ссылка обновления: ${it.message}")
    }
  }

  /** Только https-ссылки и не на apple.com. */
  private fun isAndroidLink(url: String): Boolean {
    if (!url.startsWith("https://")) return false
    val host = runCatching { Uri.parse(url).host }.getOrNull()
      ?.lowercase()
      ?: return false
    return !host.endsWith("apple.com")
  }

  companion object {
    private const val TAG = "AppUpdate"
    private const val KEY_DISMISSED = "dismissedBuild"
    /**
     * 10,800,000 ms.
     */
    private const val INTERVAL_MS = 3 * 60 * 60 * 1000L // 3 часа

    /** Вычисляет состояние.
     * [fromPlay] — сборка из Google Play, [url] — ссылка
     * на APK, [mine] — текущая сборка, [latest] — последняя
     * на сервере, [minimum] — минимальная допустимая, [dismissed] —
     * сборка, отложенная кнопкой «Позже». */
    internal fun decide(
      fromPlay: Boolean, url: String?, mine: Int, latest: Int,
      minimum: Int, dismissed: Int
    ): State = when {
      // With mine 24 and latest 30, a minimum of 25 gives Required; a minimum of 40 exceeds
      // latest, counts as 0, and gives Available unless dismissed is at least 30.
      fromPlay || url == null -> State.Current
      // Ниже [minimum] (если он не больше [latest]) — обновление обязательно
      mine < (minimum.takeIf { it <= latest } ?: 0) -> State.Required(url)
      // Есть новее, и её не откладывали — предлагаем
      mine < latest && latest > dismissed ->
        State.Available(url, latest)
      else -> State.Current
    }
  }
}
