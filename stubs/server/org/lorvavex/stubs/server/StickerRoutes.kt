/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Sticker packs (one public pack is drawn at start so the store is not empty),
 * installed/archived packs, favourites, recents, search by emoji, and saved GIFs with usage counts.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class Pack(val id: String, val title: String, val slug: String, val ownerId: String?, val isPublic: Boolean) {
    val stickers = mutableListOf<JsonObject>()
    var sends = 0
}

class Gif(val id: String, val url: String, val ownerId: String) {
    var emoji: String? = null
    var uses = 0
    var lastUsed = now()
}

object StickerRoutes {
    val packs = LinkedHashMap<String, Pack>()
    private val installed = HashMap<String, LinkedHashSet<String>>()
    private val archived = HashMap<String, LinkedHashSet<String>>()
    private val favorites = HashMap<String, MutableList<String>>()
    private val recent = HashMap<String, MutableList<String>>()
    private val gifs = mutableListOf<Gif>()

    private fun <T> of(m: HashMap<String, T>, u: User, make: () -> T) = m.getOrPut(u.id, make)
    private fun allStickers() = packs.values.flatMap { it.stickers }
    private fun sticker(id: String) = allStickers().firstOrNull { it.str("id") == id } ?: notFound("Стикер не найден")
    private fun pack(idOrSlug: String) = packs[idOrSlug] ?: packs.values.firstOrNull { it.slug == idOrSlug } ?: notFound("Набор не найден")
    private fun owner(p: Pack) = p.ownerId?.let { Store.users[it] }?.let { j("id" to it.id, "username" to it.username, "displayName" to it.displayName) }
    private fun packJson(p: Pack, me: User) = j("id" to p.id, "title" to p.title, "slug" to p.slug, "ownerId" to p.ownerId, "isPublic" to p.isPublic,
        "stickers" to p.stickers, "installed" to (p.id in of(installed, me) { LinkedHashSet() }), "owner" to owner(p),
        "_count" to j("stickers" to p.stickers.size), "installs" to installed.values.count { p.id in it }, "sends" to p.sends,
        "coverStickerId" to p.stickers.firstOrNull()?.str("id"), "cover" to p.stickers.firstOrNull())
    private fun gifJson(g: Gif) = j("id" to g.id, "url" to g.url, "emoji" to g.emoji, "uses" to g.uses, "savers" to gifs.count { it.url == g.url })

    /** Draws the starter pack: a few solid shapes as PNG files under /uploads/stickers/. */
    fun seed() {
        if (packs.isNotEmpty()) return
        val p = Pack("pk1", "Basics", "basics", null, true)
        listOf("😀" to Color(0xF4C542), "❤️" to Color(0xE53950), "👍" to Color(0x3A7BD5), "🎉" to Color(0x39B36B)).forEachIndexed { i, (emoji, color) ->
            val img = BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB)
            img.createGraphics().apply { this.color = color; fillOval(8, 8, 112, 112); dispose() }
            val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
            val url = Files.save(Part("file", "sticker$i.png", "image/png", out.toByteArray()), "stickers/").first
            p.stickers += j("id" to "stk${i + 1}", "url" to url, "emoji" to emoji)
        }
        packs[p.id] = p
    }

    fun install() = with(Routes) {
        seed()
        get("/stickers") { c ->
            val mine = of(installed, c.me) { LinkedHashSet() }
            val arch = of(archived, c.me) { LinkedHashSet() }
            (mine + arch).mapNotNull { packs[it] }.map { p -> JsonObject(packJson(p, c.me) + j("archived" to (p.id in arch))) }
        }
        get("/stickers/packs") { c -> of(installed, c.me) { LinkedHashSet() }.mapNotNull { packs[it] }.map { packJson(it, c.me) } }
        get("/stickers/mine") { c -> packs.values.filter { it.ownerId == c.me.id }.map { packJson(it, c.me) } }
        post("/stickers/packs/:id/archive") { c -> val p = pack(c.p("id")); of(installed, c.me) { LinkedHashSet() }.remove(p.id); of(archived, c.me) { LinkedHashSet() }.add(p.id); OK }
        delete("/stickers/packs/:id/archive") { c -> val p = pack(c.p("id")); of(archived, c.me) { LinkedHashSet() }.remove(p.id); of(installed, c.me) { LinkedHashSet() }.add(p.id); OK }
        get("/stickers/store") { c ->
            val q = c.q("q")?.lowercase()
            packs.values.filter { it.isPublic && (q == null || it.title.lowercase().contains(q) || it.slug.contains(q)) }.map { packJson(it, c.me) }
        }
        get("/stickers/popular") { c -> packs.values.filter { it.isPublic }.sortedByDescending { it.sends }.map { packJson(it, c.me) } }
        get("/stickers/packs/:slug") { c -> packJson(pack(c.p("slug")), c.me) }
        post("/stickers/packs/:slug/add") { c -> val p = pack(c.p("slug")); of(archived, c.me) { LinkedHashSet() }.remove(p.id); of(installed, c.me) { LinkedHashSet() }.add(p.id); OK }
        delete("/stickers/packs/:slug/add") { c -> val p = pack(c.p("slug")); of(installed, c.me) { LinkedHashSet() }.remove(p.id); of(archived, c.me) { LinkedHashSet() }.remove(p.id); OK }
        get("/stickers/search") { c ->
            val q = c.q("q") ?: ""
            packs.values.filter { it.isPublic || it.id in of(installed, c.me) { LinkedHashSet() } }.flatMap { it.stickers }.filter { q.isNotEmpty() && it.str("emoji")?.contains(q) == true }
        }
        get("/stickers/favorites") { c -> of(favorites, c.me) { mutableListOf() }.mapNotNull { id -> allStickers().firstOrNull { it.str("id") == id } } }
        post("/stickers/favorites/:stickerId") { c -> sticker(c.p("stickerId")); of(favorites, c.me) { mutableListOf() }.let { it.remove(c.p("stickerId")); it.add(0, c.p("stickerId")) }; OK }
        delete("/stickers/favorites/:stickerId") { c -> of(favorites, c.me) { mutableListOf() }.remove(c.p("stickerId")); OK }
        get("/stickers/recent") { c -> of(recent, c.me) { mutableListOf() }.mapNotNull { id -> allStickers().firstOrNull { it.str("id") == id } } }
        post("/stickers/recent/:stickerId") { c ->
            sticker(c.p("stickerId"))
            packs.values.firstOrNull { p -> p.stickers.any { it.str("id") == c.p("stickerId") } }?.let { it.sends++ }
            of(recent, c.me) { mutableListOf() }.let { it.remove(c.p("stickerId")); it.add(0, c.p("stickerId")); while (it.size > 20) it.removeAt(it.size - 1) }
            OK
        }
        get("/stickers/gifs") { c -> gifs.filter { it.ownerId == c.me.id }.sortedByDescending { it.lastUsed }.map { gifJson(it) } }
        get("/stickers/gifs/trending") { _ -> gifs.groupBy { it.url }.values.sortedByDescending { g -> g.sumOf { it.uses } + g.size }.take(30).map { gifJson(it.first()) } }
        post("/stickers/gifs") { c ->
            val url = c.body.str("url") ?: bad("url_required", "Нет адреса")
            if (!url.startsWith("/uploads/") || Files.get(url) == null) bad("gif_url", "GIF должен быть загружен на сервер")
            val g = gifs.firstOrNull { it.ownerId == c.me.id && it.url == url } ?: Gif(newId("gif"), url, c.me.id).also { gifs += it }
            gifJson(g)
        }
        delete("/stickers/gifs/:gifId") { c -> gifs.removeAll { it.id == c.p("gifId") && it.ownerId == c.me.id }; OK }
        post("/stickers/gifs/used") { c ->
            val url = c.body.str("url") ?: bad("url_required", "Нет адреса")
            gifs.filter { it.url == url && it.ownerId == c.me.id }.forEach { it.uses++; it.lastUsed = now() }
            OK
        }
        patch("/stickers/gifs/:gifId") { c -> gifs.firstOrNull { it.id == c.p("gifId") && it.ownerId == c.me.id }?.let { it.emoji = c.body.str("emoji") } ?: notFound(); OK }
    }
}
