/*
 * Three tab choices, All, Incoming and Outgoing, whose ordinals follow that declared order.
 */
package org.lorvavex.app.ui.friends

enum class FriendsTab { All, Incoming, Outgoing }
