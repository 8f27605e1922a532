/*
 * Lists the dialogs a mini-app screen can show; variants that need a reply carry a callback to
 * invoke with the user's choice, while data objects carry no data.
 */
package org.lorvavex.app.miniapp

sealed interface MiniAppDialog {

    data class Popup(val popup: MiniAppPolicy.Popup, val answer: (String?) -> Unit) :
        MiniAppDialog

    data class OpenLink(val url: String, val host: String, val answer: (Boolean) -> Unit) :
        MiniAppDialog

    data class Share(val text: String, val link: String, val answer: (Boolean) -> Unit) :
        MiniAppDialog

    data class WriteAccess(val answer: (Boolean) -> Unit) : MiniAppDialog

    data object Permissions : MiniAppDialog

    /**
     * done takes no argument, since an alert reports no choice, unlike JsConfirm's Boolean answer.
     */
    data class JsAlert(val message: String, val done: () -> Unit) : MiniAppDialog

    data class JsConfirm(val message: String, val answer: (Boolean) -> Unit) : MiniAppDialog

    data object Report : MiniAppDialog

    data object Block : MiniAppDialog

    data object ClearData : MiniAppDialog

    data object ConfirmClose : MiniAppDialog
}
