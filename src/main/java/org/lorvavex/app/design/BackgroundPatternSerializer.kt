/*
 * Encodes a BackgroundPattern as its id string and decodes that string back.
 */
package org.lorvavex.app.design

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object BackgroundPatternSerializer : KSerializer<BackgroundPattern> {

    /**
     * A string primitive descriptor, so formats write the pattern as a plain string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("BackgroundPattern", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BackgroundPattern) = encoder.encodeString(value.id)

    /**
     * Never fails on an unrecognized string: BackgroundPattern.of maps it to None.
     */
    override fun deserialize(decoder: Decoder) = BackgroundPattern.of(decoder.decodeString())
}
