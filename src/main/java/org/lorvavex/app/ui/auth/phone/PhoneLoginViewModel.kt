/*
 * Runs the phone sign-in flow as a state machine over PhoneStep, with all screen data in one
 * PhoneLoginState inside a MutableStateFlow. Setters edit fields and clear problem. Submitting
 * methods set busy, call the API in viewModelScope and clear busy when the call settles. A
 * phoneVerify answer is routed by accept to finish or to the two-factor, password or name step.
 * back and go keep returnTo so Legacy and QR lead back to where they were opened, and smsOff
 * decides whether Legacy is the root.
 */
package org.lorvavex.app.ui.auth.phone

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.NickSuggest
import org.lorvavex.app.data.PhoneCountry
import org.lorvavex.app.data.PhoneFeature
import org.lorvavex.app.data.PhoneNumbers
import org.lorvavex.app.data.PhoneVerifyAnswer
import org.lorvavex.app.data.User
import org.lorvavex.app.data.phonePassword
import org.lorvavex.app.data.phoneResend
import org.lorvavex.app.data.phoneStart
import org.lorvavex.app.data.phoneVerify
import org.lorvavex.app.ui.auth.completeSignIn

class PhoneLoginViewModel(internal val app: AppContainer) : ViewModel() {

	internal val _state = MutableStateFlow(PhoneLoginState())
	val state: StateFlow<PhoneLoginState> = _state.asStateFlow()

	/**
	 * Set to true only at the end of finish, after the session is stored, so observers can leave
	 * the flow.
	 */
	val signedIn = MutableStateFlow(false)
	/**
	 * Becomes true once the user picks a country or typing moves to another one. After that
	 * detectCountry no longer replaces it.
	 */
	private var countryChosen = false

	/// Сервис сейчас не присылает коды по СМС.
	private var smsOff = false

	/** Сервис не присылает коды по СМС: стартовым экраном становится Legacy вместо приветствия. */
	fun setSmsOff(off: Boolean) {
		// Kept separately from state because back and legacyIsRoot read it later.
		smsOff = off
		// Turning SMS off on Welcome makes Legacy the root (returnTo = Legacy). Turning it back on
		// undoes this only while Legacy is still the root, so a Legacy screen opened from another
		// step stays put.
		_state.update {
			when {
				off && it.step == PhoneStep.Welcome ->
					it.copy(step = PhoneStep.Legacy, returnTo = PhoneStep.Legacy)
				!off && it.step == PhoneStep.Legacy && it.returnTo == PhoneStep.Legacy ->
					it.copy(step = PhoneStep.Welcome, returnTo = PhoneStep.Welcome)
				else -> it
			}
		}
	}

	/** Legacy — корневой экран при выкл. СМС: `back` отдаёт выход навигации. */
	val legacyIsRoot: Boolean get() = smsOff && _state.value.returnTo == PhoneStep.Legacy

	/**
	 * Подбираем страну из региональных настроек телефона, пока пользователь
	 * сам её не выбрал. Если он уже что-то напечатал, не перебиваем его ввод.
	 */
	fun detectCountry(vararg regions: String) {
		// Either the user's choice or any typed digits win over the phone's regions.
		if (countryChosen || _state.value.national.isNotEmpty()) return
		_state.update { it.copy(country = PhoneNumbers.forRegion(*regions)) }
	}

	fun go(step: PhoneStep) {
		_state.update {
			it.copy(
				step = step,
				busy = false,
				problem = null,
				// Запоминаем, куда вернуться из Legacy/QR; с самих этих
				// экранов возврат не перезаписывают.
				returnTo = when {
					// Example: go(Qr) from Number records returnTo = Number. A following
					// go(Legacy) from Qr keeps Number, and go to any other step leaves returnTo as
					// it was.
					step != PhoneStep.Legacy && step != PhoneStep.Qr -> it.returnTo
					it.step == PhoneStep.Legacy || it.step == PhoneStep.Qr -> it.returnTo
					else -> it.step
				},
			)
		}
	}

	/**
	 * Назад по шагам. Возвращает false, когда назад выходить уже некуда
	 * (Legacy как корень, приветствие), то есть пусть это сделает сама навигация.
	 */
	fun back(): Boolean {
		// The target is computed from a snapshot first, because the update below also needs the
		// step being left (s.step).
		val s = _state.value
		val target = when (s.step) {
			// Leaves state untouched and hands exit to navigation.
			PhoneStep.Welcome -> return false
			// Legacy/QR — терминальные: кто пришёл (вход/онбординг) — тот и уходит.
			PhoneStep.Legacy -> if (s.returnTo == PhoneStep.Legacy) return false else s.returnTo
			// Вход по СМС отсечён (сервис не присылает код) — обратно на Legacy.
			PhoneStep.Number -> if (smsOff) PhoneStep.Legacy else PhoneStep.Welcome
			// Every step after the code goes back to number entry. The update below then drops the
			// ticket, so the flow restarts from phoneStart.
			PhoneStep.Code, PhoneStep.TwoFactor, PhoneStep.Password, PhoneStep.Name -> PhoneStep.Number
			// С «Привязки» — обратно на «Имя» (заданные имя/ник сохранены).
			PhoneStep.Attach -> PhoneStep.Name
			PhoneStep.Qr -> s.returnTo
		}
		// Every typed secret (codes, passwords, attach data) is wiped on any back step.
		// signupTicket, name, nick and photo survive, so Attach → Name keeps them.
		_state.update {
			it.copy(
				step = target,
				returnTo = when {
					// Reaching Welcome makes it the origin again.
					target == PhoneStep.Welcome -> PhoneStep.Welcome
					// Backing from Number to Legacy with SMS off restores Legacy as the root, so
					// the next back returns false.
					target == PhoneStep.Legacy && smsOff && s.step == PhoneStep.Number -> PhoneStep.Legacy
					else -> it.returnTo
				},
				busy = false,
				problem = null,
				code = "",
				// Билет сбрасываем только при возврате к вводу номера.
				ticket = if (target == PhoneStep.Number) null else it.ticket,
				twoFactorCode = "",
				password = "",
				attachPassword = "",
				attachTicket = null,
				attachCode = "",
			)
		}
		return true
	}

	fun setNumber(text: String) {
		_state.update {
			// typing parses the text against the current country and also gives the canonical form
			// stored in raw.
			val (input, canonical) = PhoneNumbers.typing(text, it.country)
			// If the parsed number landed in another country, the number itself chose it, so
			// auto-detection must stop.
			if (input.country != it.country) countryChosen = true
			it.copy(country = input.country, national = input.national,
				raw = canonical, problem = null)
		}
	}

	fun setCountry(country: PhoneCountry) {
		countryChosen = true
		// The national part is cut to the new country's max length, and raw is dropped because it
		// belonged to the old country.
		_state.update { it.copy(country = country, problem = null,
			national = it.national.take(country.max), raw = null) }
	}

	fun start() {
		val s = _state.value
		// The busy check blocks a double submit. The number sent is taken from snapshot s, not
		// re-read after the update.
		if (s.busy || !s.input.complete) return
		_state.update { it.copy(busy = true, problem = null) }
		viewModelScope.launch {
			runCatching { app.api.phoneStart(s.input.e164, PhoneFeature.installId(app.appContext)) }
				.onSuccess { sent ->
					_state.update {
						// Moves to Code with the server's delivery info in sent and an empty code
						// field.
						it.copy(busy = false, problem = null, step = PhoneStep.Code, sent = sent,
							// Отсчёт от монотонных часов, смена системного времени не сдвинет.
							sentAt = SystemClock.elapsedRealtime(), code = "")
					}
				}
				.onFailure { fail(it, number = true) }
		}
	}

	fun setCode(text: String) {
		// Input is ignored while a verify is running, so the code cannot change under it.
		if (_state.value.busy) return
		// Length falls back to 6 without delivery info. Example: with length 6, "12 34-5" becomes
		// "12345" and waits, while "1234567" becomes "123456" and triggers verify.
		val length = _state.value.sent?.codeLength ?: 6
		val code = text.filter { it in '0'..'9' }.take(length)
		_state.update { it.copy(code = code, problem = null) }
		if (code.length == length) verify()
	}

	fun resend(sms: Boolean) {
		val s = _state.value
		// Resending needs an earlier delivery that carries a requestId; otherwise it does nothing.
		val sent = s.sent ?: return
		val requestId = sent.requestId ?: return
		if (s.busy) return
		_state.update { it.copy(busy = true, problem = null) }
		viewModelScope.launch {
			// Example: sms = false but sent.toApp = false gives "sms", because the app channel was
			// never used. Only sms = false with toApp = true asks for "app".
			runCatching { app.api.phoneResend(requestId, if (sms || !sent.toApp) "sms" else "app") }
				.onSuccess { next ->
					_state.update {
						// Keeps the old requestId when the answer has none, so verify and later
						// resends still have one. sentAt restarts the timer.
						it.copy(
							busy = false,
							sent = next.copy(requestId = next.requestId ?: requestId),
							sentAt = SystemClock.elapsedRealtime(),
							code = "",
						)
					}
				}
				.onFailure { fail(it) }
		}
	}

	/** Повторная отправка кода голосовым звонком. */
	fun voice() {
		val s = _state.value
		val sent = s.sent ?: return
		val requestId = sent.requestId ?: return
		if (s.busy) return
		_state.update { it.copy(busy = true, problem = null) }
		viewModelScope.launch {
			// Same flow as resend, with the voice channel and the same requestId fallback.
			runCatching { app.api.phoneResend(requestId, "voice") }
				.onSuccess { next ->
					_state.update {
						it.copy(busy = false, sent = next.copy(requestId = next.requestId ?: requestId),
							sentAt = SystemClock.elapsedRealtime(), code = "")
					}
				}
				.onFailure { fail(it) }
		}
	}

	private fun verify() {
		// Runs right after setCode's update, so s.code holds the full code.
		val s = _state.value
		val requestId = s.sent?.requestId ?: return
		if (s.busy) return
		_state.update { it.copy(busy = true, problem = null) }
		viewModelScope.launch {
			runCatching { app.api.phoneVerify(requestId, s.code) }
				.onSuccess { answer -> accept(answer) }
				.onFailure { e -> _state.update { it.copy(busy = false, problem = PhoneProblem.of(e), code = "") } }
		}
	}

	private suspend fun accept(answer: PhoneVerifyAnswer) {
		// A full session wins. Otherwise each branch also needs its ticket, checked in the order
		// two-factor, password, signup. If none fits, the step stays on Code and shows a generic
		// problem.
		if (answer.token != null && answer.user != null) {
			finish(answer.token, answer.user)
			return
		}
		_state.update {
			when {
				answer.needsTwoFactor && answer.ticket != null ->
					it.copy(busy = false, step = PhoneStep.TwoFactor,
						ticket = answer.ticket, twoFactorCode = "")
				answer.needsPassword && answer.ticket != null ->
					it.copy(busy = false, step = PhoneStep.Password,
						ticket = answer.ticket, password = "")
				answer.needsSignup && answer.signupTicket != null ->
					it.copy(busy = false, step = PhoneStep.Name,
						signupTicket = answer.signupTicket)
				else -> it.copy(busy = false, problem = PhoneProblem())
			}
		}
	}

	fun setTwoFactorCode(text: String) {
		// Spaces are stripped, for example from a pasted code.
		_state.update { it.copy(twoFactorCode = text.filterNot { it.isWhitespace() }, problem = null) }
	}

	fun submitTwoFactor() {
		val s = _state.value
		val ticket = s.ticket ?: return
		if (s.busy || s.twoFactorCode.isBlank()) return
		_state.update { it.copy(busy = true, problem = null) }
		viewModelScope.launch {
			runCatching { app.api.verifyTwoFactor(ticket, s.twoFactorCode) }
				.onSuccess { answer ->
					if (answer.token == null || answer.user == null) {
						_state.update { it.copy(busy = false, problem = PhoneProblem()) }
					} else {
						finish(answer.token, answer.user)
					}
				}
				.onFailure { twoStepFailed(it) }
		}
	}

	fun setPassword(text: String) {
		_state.update { it.copy(password = text, problem = null) }
	}

	fun submitPassword() {
		val s = _state.value
		val ticket = s.ticket ?: return
		if (s.busy || s.password.isEmpty()) return
		_state.update { it.copy(busy = true, problem = null) }
		viewModelScope.launch {
			runCatching { app.api.phonePassword(ticket, s.password) }
				.onSuccess { answer ->
					if (answer.token == null || answer.user == null) {
						_state.update { it.copy(busy = false, problem = PhoneProblem()) }
					} else {
						finish(answer.token, answer.user)
					}
				}
				.onFailure { twoStepFailed(it) }
		}
	}

	/** Ошибка на шаге второго фактора или пароля. 401 — билет недействителен:
	 *  возвращаемся к вводу номера. */
	private fun twoStepFailed(e: Throwable) {
		// Only HTTP 401 means the ticket died. Then the user returns to Number without a ticket.
		// Other errors stay on the step and clear only twoFactorCode.
		val expired = (e as? ApiException)?.status == 401
		_state.update {
			if (expired) it.copy(
				busy = false, step = PhoneStep.Number, ticket = null,
				problem = PhoneProblem(code = "ticket_invalid"),
			) else it.copy(busy = false, problem = PhoneProblem.of(e), twoFactorCode = "")
		}
	}

	fun setName(text: String) {
		_state.update {
			it.copy(
				name = text, problem = null,
				// Ник следует за именем, пока его не правили вручную.
				nick = if (it.nickEdited) it.nick else
					if (text.isBlank()) "" else NickSuggest.suggest(text),
			)
		}
	}

	fun editNick(on: Boolean) {
		_state.update { it.copy(editingNick = on) }
	}

	fun setNick(text: String) {
		_state.update {
			it.copy(
				nick = NickSuggest.normalizeTyped(text),
				nickEdited = true, problem = null,
			)
		}
	}

	fun setAcceptedTerms(value: Boolean) {
		_state.update { it.copy(acceptedTerms = value) }
	}

	/** Фото для нового профиля. */
	fun setPhoto(file: File?) {
		_state.update { it.copy(photo = file) }
	}

	fun create() {
		val s = _state.value
		val ticket = s.signupTicket ?: return
		if (!s.canCreate) return
		_state.update { it.copy(busy = true, problem = null) }
		viewModelScope.launch {
			runCatching {
				// A nick that normalizes to empty is sent as null.
				app.api.signupPhone(
					signupTicket = ticket,
					displayName = s.name,
					username = NickSuggest.normalizeTyped(s.nick).ifEmpty { null },
					publicKey = null,
					acceptedTerms = true,
				)
			}.onSuccess { answer ->
				finish(answer.token, answer.user, s.photo)
			}.onFailure { e ->
				// Ник не подошёл — подставим рабочий сам, а не попросим
				// пользователя по одному перебирать варианты.
				val nickTaken = e is ApiException && e.code in NICK_TAKEN
				if (nickTaken) {
					_state.update {
						it.copy(
							busy = false,
							nickEdited = false,
							nick = NickSuggest.suggest(it.name),
							problem = PhoneProblem.of(e),
						)
					}
				} else {
					_state.update { it.copy(busy = false, problem = PhoneProblem.of(e)) }
				}
			}
		}
	}

	// --- Привязка существующего аккаунта к номеру (attach) ---

	fun setAttachUsername(text: String) {
		// Trimmed so stray spaces don't break the username.
		_state.update { it.copy(attachUsername = text.trim(), problem = null) }
	}

	fun setAttachPassword(text: String) {
		_state.update { it.copy(attachPassword = text, problem = null) }
	}

	fun setAttachCode(text: String) {
		_state.update { it.copy(attachCode = text.filterNot { it.isWhitespace() }, problem = null) }
	}

	val canAttach: Boolean
		get() {
			val s = _state.value
			// After the server asked for MFA (attachTicket set), a code is also required.
			return !s.busy && s.signupTicket != null &&
				s.attachUsername.isNotBlank() && s.attachPassword.isNotEmpty() &&
				(s.attachTicket == null || s.attachCode.isNotBlank())
		}

	fun attach() {
		val s = _state.value
		val ticket = s.signupTicket ?: return
		if (!canAttach) return
		_state.update { it.copy(busy = true, problem = null) }
		viewModelScope.launch {
			runCatching {
				app.api.attachPhone(
					signupTicket = ticket,
					username = s.attachUsername,
					password = s.attachPassword,
					attachTicket = s.attachTicket,
					code = s.attachCode.takeIf { it.isNotBlank() },
				)
			}.onSuccess { answer ->
				// Имя/фото с шага «Имя» не нужны — аккаунт уже существует. Сразу в приложение.
				finish(answer.token, answer.user)
			}.onFailure { e ->
				if (e is ApiException && e.code == PhoneCodes.MFA_REQUIRED && !e.ticket.isNullOrEmpty()) {
					_state.update { it.copy(busy = false, attachTicket = e.ticket, attachCode = "") }
				} else {
					_state.update { it.copy(busy = false, problem = PhoneProblem.of(e)) }
				}
			}
		}
	}

	/** Вошли: кладём сессию, а фото загружается в фоне и затем удаляется. */
	internal suspend fun finish(token: String, user: User, photo: File? = null) {
		// The session is stored before signedIn flips.
		app.completeSignIn(token, user)
		if (photo != null) {
			// app.scope is used instead of viewModelScope, so leaving the screen does not cancel
			// the upload. The file is deleted after the upload, whatever its result.
			app.scope.launch {
				runCatching { app.api.uploadAvatar(photo) }
					.onSuccess { app.updateMe(it) }
				runCatching { photo.delete() }
			}
		}
		_state.update { it.copy(busy = false) }
		// Last step, after busy is cleared.
		signedIn.value = true
	}

	/** Вход с уже полученными токеном и пользователем. */
	fun signInWith(token: String, user: User) {
		viewModelScope.launch { finish(token, user) }
	}

	private fun fail(e: Throwable, number: Boolean = false) {
		val problem = PhoneProblem.of(e)
		// 404 — телефонный вход на сервере недоступен: показываем отдельную
		// ошибку, а при запуске входа по номеру ещё и обновляем PhoneFeature.
		val routesDisabled = (e as? ApiException)?.status == 404
		_state.update {
			it.copy(
				busy = false,
				problem = if (routesDisabled) PhoneProblem.Unavailable else problem,
			)
		}
		if (routesDisabled && number) {
			viewModelScope.launch { runCatching { PhoneFeature.refresh(app.api) } }
		}
	}

	internal companion object {
		// Коды ошибок, при которых выбранный ник не подходит.
		val NICK_TAKEN = setOf("name_taken", "username_invalid")
	}
}
