/*
 * Gives UserPresence, UserBasic and User the same notHuman, canCall and canVideo properties by
 * passing each type's id, accountKind and bot to NotHuman. Reading them can therefore also add the
 * id to NotHuman's remembered accounts.
 */
@file:JvmName("NotHumanKt")

package org.lorvavex.app.data

const val CALLCHECK_ACCOUNT_ID = ""
const val NEST_ACCOUNT_ID = ""

// Czy konto jest nie-ludzkie i czy można do niego dzwonić — wszędzie jednakowo.
val UserPresence.notHuman get() = NotHuman.isNotHuman(id, accountKind, bot)
val UserPresence.canCall get() = NotHuman.canCall(id, accountKind, bot)
val UserPresence.canVideo get() = NotHuman.canVideo(id, accountKind, bot)

val UserBasic.notHuman get() = NotHuman.isNotHuman(id, accountKind, bot)
val UserBasic.canCall get() = NotHuman.canCall(id, accountKind, bot)
val UserBasic.canVideo get() = NotHuman.canVideo(id, accountKind, bot)

val User.notHuman get() = NotHuman.isNotHuman(id, accountKind, bot)
val User.canCall get() = NotHuman.canCall(id, accountKind, bot)
val User.canVideo get() = NotHuman.canVideo(id, accountKind, bot)
