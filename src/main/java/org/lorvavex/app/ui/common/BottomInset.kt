/*
 * A choice between two bottom inset values, Shared and Own.
 */
package org.lorvavex.app.ui.common

enum class BottomInset { Shared, Own }
