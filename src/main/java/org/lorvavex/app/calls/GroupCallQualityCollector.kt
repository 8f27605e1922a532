package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.design.CallQualityState

/**
 * Коллектор потока качества связи: на каждое новое значение зовёт
 * [GroupCallMedia.qualityChanged].
 */
internal class GroupCallQualityCollector(private val media: GroupCallMedia) : FlowCollector<CallQualityState> {
    override suspend fun emit(value: CallQualityState) {
        // The emitted value is not passed on, and every emission triggers qualityChanged.
        media.qualityChanged()
    }
}
