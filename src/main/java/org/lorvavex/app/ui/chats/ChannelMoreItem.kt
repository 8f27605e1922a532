package org.lorvavex.app.ui.chats

/** ⋮ menu rows of a channel; [tag] identifies the row. */
internal enum class ChannelMoreItem(val tag: String) {
    /**
     * Tags share the "more." prefix and must stay distinct, since [tag] identifies the row.
     */
    Search("more.search"), AutoDelete("more.autodelete"), Clear("more.clear"),
    Share("more.share"), Qr("more.qr"), Files("more.files"), Stats("more.stats"),
    SettingsInfo("more.settingsInfo"), Leave("more.leave"), Report("more.report"),
}
