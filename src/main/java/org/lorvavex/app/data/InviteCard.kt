package org.lorvavex.app.data

import java.time.Instant

/** Что показать на карточке приглашения. */
sealed interface InviteCard {
    /** Уже в чате: открыть. */
    data object Open : InviteCard
    /** Вступить сразу. */
    data object Join : InviteCard
    /** Вступить можно только по заявке. */
    data object Request : InviteCard
    /** Заявка отправлена ([at] — когда, если известно). */
    data class Sent(val at: Instant?) : InviteCard
    /** Заявку отклонили; снова можно после [retryAt], если известно. */
    data class Declined(val retryAt: Instant?) : InviteCard
}
