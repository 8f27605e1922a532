/*
 * Defines three fixed avatar kinds: Channel, Group and Profile.
 */
package org.lorvavex.app.ui.common

enum class AvatarKind { Channel, Group, Profile }
