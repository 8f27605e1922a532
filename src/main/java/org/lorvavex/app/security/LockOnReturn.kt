package org.lorvavex.app.security

/** Что сделать, когда приложение снова на экране. */
enum class LockOnReturn { Nothing, Release, Ask, Lock }
