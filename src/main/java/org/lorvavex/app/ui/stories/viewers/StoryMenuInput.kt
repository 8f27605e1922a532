package org.lorvavex.app.ui.stories.viewers

/** تدخلات بناء خيارات قائمة ستوري — نقية ليسهل اختبارها. */
data class StoryMenuInput(
    val mine: Boolean,
    val video: Boolean,
    val hasMedia: Boolean,
    val saveAllowed: Boolean,
    val username: String?,
    /** عرض على الملف الشخصي مدعوم في هذا المسار. */
    val profileSupported: Boolean,
    /** ستوريّ محفوظ على الملف الشخصي. */
    val kept: Boolean,
    val expired: Boolean,
    /** إظهار/إخفاء المشاهدات مدعوم لهذا السياق. */
    val hideViewsKnown: Boolean,
)
