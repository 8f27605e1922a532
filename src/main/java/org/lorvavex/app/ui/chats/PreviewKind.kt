package org.lorvavex.app.ui.chats

/**
 * The last-message preview's resolved content. The UI renders this kind to a string.
 */
sealed interface PreviewKind {
  /**
   * Plain carries the text as given.
   */
  data class Plain(val text: String) : PreviewKind
  data object Photo : PreviewKind
  data object Video : PreviewKind
  data object Voice : PreviewKind
  data object VideoNote : PreviewKind
  data object Gif : PreviewKind
  data object File : PreviewKind
  /**
   * Duration arrives already formatted as text; the UI does not compute it.
   */
  data class Call(val video: Boolean, val missed: Boolean, val duration: String) : PreviewKind

  /** A shared location. */
  data object Location : PreviewKind
  /** A live location share. */
  data object LiveLocation : PreviewKind
  data class Poll(val question: String) : PreviewKind
  /**
   * Done and total are separate counts, so the UI can show progress such as 2 of 5.
   */
  data class Checklist(val title: String, val done: Int, val total: Int) : PreviewKind
  /** Any other attachment. */
  data object Attachment : PreviewKind
  /** A generic message preview. */
  data object Message : PreviewKind
  /** A message that was deleted. */
  data object Deleted : PreviewKind
}
