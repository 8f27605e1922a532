package org.lorvavex.app.calls

// Условие ожидания сокета: подходит значение «подключён».
fun awaitSocketValue(connected: Boolean): Boolean = connected
