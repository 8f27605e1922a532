package org.lorvavex.app.ui.common

/** Форма золотой кнопки. */
enum class GoldButtonShape { Circle, RoundedSquare }
