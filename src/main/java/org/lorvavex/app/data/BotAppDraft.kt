package org.lorvavex.app.data

/**
 * Snapshot of the editable fields of a bot app, used as the prefill for
 * every field of the edit dialog.
 */
data class BotAppDraft(
    val name: String = "",
    val shortName: String = "",
    val description: String = "",
    val appUrl: String = "",
    val hosts: String = "",
    val privacyPolicyUrl: String = "",
    val launchMode: String = "compact",
    val ageRating: String = "4+",
) {
    /**
     * A null privacy policy URL becomes "" so every prefilled field holds text. Hosts ["a.com",
     * "b.com"] become "a.com\nb.com", and no hosts give "".
     */
    companion object {
        /** Snapshot an owned app; allowed hosts are joined one per line. */
        fun of(app: OwnerApp): BotAppDraft = BotAppDraft(
            name = app.name,
            shortName = app.shortName,
            description = app.description,
            appUrl = app.appUrl,
            hosts = app.allowedHosts.joinToString("\n"),
            privacyPolicyUrl = app.privacyPolicyUrl.orEmpty(),
            launchMode = app.launchMode,
            ageRating = app.ageRating,
        )
    }
}
