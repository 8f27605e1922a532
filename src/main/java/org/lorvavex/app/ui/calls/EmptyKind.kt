package org.lorvavex.app.ui.calls

/** Why the calls list is empty — each renders a distinct empty state. */
internal enum class EmptyKind {
    LoadFailed,
    NoCalls,
    LookingUpPhone,
    PartialNumber,
    NotFound,
    NoMissed,
    NoFavorites,
}
