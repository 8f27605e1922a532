/*
 * Serializable phone verification settings, where any field missing from decoded input takes its
 * default, for example codeLength 6 and codeTtl 300.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneConfig(
    val v: Int = 1,
    val phone1: Boolean = false,
    val codeLength: Int = 6,
    val codeTtl: Int = 300,
    val sms: Boolean = true,
    val smsCountries: List<String> = emptyList(),
    val voice: Boolean = false,
    val smsUnreliable: List<String> = emptyList(),
)
