package org.lorvavex.app.ui.newchat

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PhoneMatch

/** Регион поиска, определяемый через [PhoneMatch]. */
fun searchRegion(app: AppContainer): String = PhoneMatch.region(app.appContext)
