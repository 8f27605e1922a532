/*
 * An IOException that carries the current PreferenceItem alongside a fixed conflict message.
 */
package org.lorvavex.app.data

import java.io.IOException

class PreferenceConflict(val current: PreferenceItem) :
    IOException("Настройки уже поменяли с другого устройства")
