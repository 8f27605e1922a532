package org.lorvavex.app.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A story waiting to be posted: its media, edit settings and audience.
 */
@Serializable
data class PendingStory(
    val id: String = UUID.randomUUID().toString(),
    /** "image" or "video". */
    val type: String = "image",
    /** Local file path of the original image/video. */
    val sourcePath: String? = null,
    /** Local file path of the overlay image. */
    val overlayPath: String? = null,
    /** Background color. */
    val bgColor: String? = null,
    /** Color filter values. */
    val brightness: Float = 0f,
    val contrast: Float = 1f,
    val saturation: Float = 1f,
    val muted: Boolean = false,
    /** Trim duration in seconds. */
    val trimSeconds: Double = 60.0,
    /** Path to the built final media file. */
    val builtPath: String? = null,
    /** URL of the uploaded media. */
    val mediaUrl: String? = null,
    /** Optional caption. */
    val content: String? = null,
    /** Defaults to "friends". */
    val audience: String = "friends",
    val allowedUserIds: List<String> = emptyList(),
    val excludedUserIds: List<String> = emptyList(),
    val allowScreenshots: Boolean = true,
    val keepOnProfile: Boolean = false,
    val durationHours: Int = 24,
    /** Dimensions of the media; null until known. */
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    /** Media duration; null when unknown. */
    val mediaDuration: Double? = null,
    val modern: Boolean = true
) {
    /**
     * Derived from type on every read and has no backing field, so kotlinx.serialization leaves it
     * out of the encoded form. The match is exact and case-sensitive: "image", "Video", an empty
     * string or any other value all count as not video.
     */
    val isVideo: Boolean get() = type == "video"
}
