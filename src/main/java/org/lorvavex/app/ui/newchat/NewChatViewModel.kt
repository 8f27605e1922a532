package org.lorvavex.app.ui.newchat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.ui.common.Failure

/**
 * Состояние экрана новой переписки: список друзей, индекс контактов, поиск
 * и открытие чата.
 */

class NewChatViewModel(
  private val app: AppContainer,
  region: String,
) : ViewModel() {
  val search = PeopleSearch(app.api, viewModelScope, region)

  var people by mutableStateOf<List<Person>>(emptyList())
    private set
  /**
   * Empty placeholder until the first successful load calls rebuild().
   */
  internal var index by mutableStateOf(ContactIndex(emptyList(), language = "ru", locale = Locale.ROOT))
    private set

  var loading by mutableStateOf(true)
    private set
  var loadFailure by mutableStateOf<Failure?>(null)
    private set

  /** Ключ открываемого чата; пока он не null, новые тапы игнорируются. */
  var opening by mutableStateOf<String?>(null)
    private set
  var failure by mutableStateOf<Failure?>(null)

  private var loadJob: Job? = null
  private var indexJob: Job? = null

  // язык/локаль индекса; при смене индекс пересобирается из `people`
  // через rebuild()
  private var language = "ru"
  private var locale = Locale.ROOT

  init {
    load()
  }

  /** Пересобирает индекс, только если язык или локаль действительно изменились. */
  fun setLanguage(language: String, locale: Locale) {
    if (language == this.language && locale == this.locale) return
    this.language = language
    this.locale = locale
    rebuild()
  }

  fun load() {
    // A second call while loading is dropped; retry() then waits on the job already running.
    if (loadJob?.isActive == true) return
    loadJob = viewModelScope.launch {
      loadFailure = null
      // The spinner shows only when nothing is listed yet, so a refresh keeps the old list
      // visible.
      if (people.isEmpty()) loading = true
      val result = loadPeople(app.api)
      // On failure the previous list and index stay as they were.
      result.getOrNull()?.let { people = it; rebuild() }
      loading = false
      // сбой при уже загруженном списке — тихий; при пустом — полноэкранный ретрай
      loadFailure = result.exceptionOrNull()
        ?.takeIf { people.isEmpty() }
        ?.let { Failure(it, R.string.newchat_friends_failed) }
    }
  }

  suspend fun retry() {
    load()
    loadJob?.join()
  }

  fun open(person: Person, onOpen: (String) -> Unit) {
    start(person.id, onOpen) { app.api.personalChat(person.id) }
  }

  fun openFavorites(onOpen: (String) -> Unit) {
    start(FAVORITES, onOpen) { app.api.favorites() }
  }

  private fun start(key: String, onOpen: (String) -> Unit, request: suspend () -> Chat) {
    // Only one chat opens at a time, whatever its key.
    if (opening != null) return
    opening = key
    viewModelScope.launch {
      runCatching { request() }
        .onSuccess { onOpen(it.id) }
        .onFailure { failure = Failure(it, R.string.newchat_open_failed) }
      // Cleared after both success and failure, so taps work again; onOpen has already run by
      // then.
      opening = null
    }
  }

  /**
   * Пересобирает индекс из текущего списка: до SYNC_LIMIT записей — сразу,
   * крупнее — в Dispatchers.Default.
   */
  private fun rebuild() {
    // Cancelling the previous build keeps a slower, older build from overwriting a newer index.
    indexJob?.cancel()
    // Snapshot of the list, so the job indexes what was current at call time even if people
    // changes meanwhile.
    val built = people;
    indexJob = viewModelScope.launch {
      index = if (built.size <= SYNC_LIMIT) ContactIndex(
        built,
        language,
        locale
      )
      else withContext(Dispatchers.Default) {
        ContactIndex(
          built,
          language,
          locale
        )
      }
    }
  }

  companion object {
    // предел размера списка для сборки индекса без переключения диспетчера
    private const val SYNC_LIMIT = 1000

    /** Ключ [opening] для открытия «Избранного». */
    const val FAVORITES = "favorites"

    fun factory(app: AppContainer, region: String): ViewModelProvider.Factory =
      object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
          NewChatViewModel(app, region) as T
      }
  }
}
