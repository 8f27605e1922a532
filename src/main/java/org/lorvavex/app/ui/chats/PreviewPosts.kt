package org.lorvavex.app.ui.chats

/** The posts preview's load state. */
enum class PreviewPosts {
  /**
   * Exactly one of these three states holds at a time.
   */
  Loading,
  Loaded,
  Failed,
}
