/*
 * Maps stored folder icon keys to Material outline vectors. Any stored string first goes through
 * canonical. It keeps a key that is already in the canonical list, translates a legacy Material
 * name through the legacy table, and falls back to "folder" for anything else. vector then
 * switches on that result, so unknown, null or empty input draws the plain folder icon. The names
 * property exposes the canonical list for choosing an icon.
 */
package org.lorvavex.app.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Work
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Outline folder icons. `names` holds the canonical `icon` keys;
 * `canonical`/`vector` accept both those and the legacy Material names.
 */
object FolderIcons {
    /**
     * Canonical keys, in the order names returns them; vector has a branch for each, with "folder"
     * handled by its else branch.
     */
    private val NAMES = listOf(
        "folder",
        "person.2",
        "briefcase",
        "house",
        "heart",
        "star",
        "bell",
        "megaphone",
        "gamecontroller",
        "book",
        "cart",
        "airplane",
        "graduationcap",
        "flame",
    )

    /**
     * Legacy-to-canonical translation; "folder", "star" and "book" map to themselves, but they are
     * already in NAMES, so canonical never reaches them here.
     */
    private val LEGACY = mapOf(
        "folder" to "folder",
        "people" to "person.2",
        "work" to "briefcase",
        "home" to "house",
        "favorite" to "heart",
        "star" to "star",
        "notifications" to "bell",
        "campaign" to "megaphone",
        "sports_esports" to "gamecontroller",
        "book" to "book",
        "shopping_cart" to "cart",
        "flight" to "airplane",
        "school" to "graduationcap",
        "local_fire_department" to "flame",
    )

    val names: List<String> get() = NAMES

    /** Canonical key for a stored icon — identity for known keys, mapped for legacy, "folder" otherwise. */
    fun canonical(name: String?): String {
        // Null becomes the empty string, which matches neither table and so yields "folder".
        val key = name.orEmpty()
        // Canonical keys are checked before the legacy lookup: "work" is not canonical, so it maps
        // to "briefcase", while "foo" falls through to "folder".
        return if (key in NAMES) key else LEGACY[key] ?: "folder"
    }

    /** The outline icon for a stored name (canonical or legacy). */
    fun vector(name: String?): ImageVector = when (canonical(name)) {
        "person.2" -> Icons.Outlined.People
        "briefcase" -> Icons.Outlined.Work
        "house" -> Icons.Outlined.Home
        "heart" -> Icons.Outlined.FavoriteBorder
        "star" -> Icons.Outlined.StarOutline
        "bell" -> Icons.Outlined.Notifications
        "megaphone" -> Icons.Outlined.Campaign
        "gamecontroller" -> Icons.Outlined.SportsEsports
        "book" -> Icons.AutoMirrored.Outlined.MenuBook
        "cart" -> Icons.Outlined.ShoppingCart
        "airplane" -> Icons.Outlined.Flight
        "graduationcap" -> Icons.Outlined.School
        "flame" -> Icons.Outlined.LocalFireDepartment
        else -> Icons.Outlined.Folder
    }
}
