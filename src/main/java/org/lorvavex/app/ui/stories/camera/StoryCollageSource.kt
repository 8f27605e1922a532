package org.lorvavex.app.ui.stories.camera

/**
 * Where a collage piece comes from: [Camera] shots are cropped out of the
 * full-frame geometry, [Library] photos are cropped aspect-fill into
 * their cell.
 */
enum class StoryCollageSource { Camera, Library }
