/*
 * Enumerates four stamp kinds; declaration order fixes each constant's ordinal value.
 */
package org.lorvavex.app.data

enum class StampKind { Time, Yesterday, Weekday, Date }
