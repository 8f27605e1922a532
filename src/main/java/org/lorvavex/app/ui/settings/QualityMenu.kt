package org.lorvavex.app.ui.settings

// Which sub-menu of the Quality entry is open. None = no sub-menu.
internal enum class QualityMenu { None, MyCamera, FrameRate, Others }
