package org.lorvavex.app.data

/**
 * Что показывает блок ссылки чата:
 * * [Public] — публичная ссылка [Public.url];
 * * [Invite] — ссылка-приглашение [InviteLink];
 * * [Create] — ссылки нет; [Create.enabled] — доступно ли её создание.
 */
public sealed interface MainLinkBlock {
    /**
     * Data classes compare by value, so blocks with equal contents are equal.
     */
    public data class Public(val url: String) : MainLinkBlock
    public data class Invite(val link: InviteLink) : MainLinkBlock
    public data class Create(val enabled: Boolean) : MainLinkBlock
}
