package org.lorvavex.app.data

/** The user's live entry: a [country] and the national digits typed. */
data class PhoneInput(val country: PhoneCountry, val national: String) {
    /** E.164 for the wire ("+359888…"). */
    val e164: String get() = "+${country.dial}${national}"

    /** Length is inside the country's range, and the number doesn't start
     *  with "0" where the country's trunk prefix is "0". */
    val complete: Boolean get() =
        national.length in country.min..country.max &&
            (!country.trunk.startsWith("0") || !national.startsWith("0"))

    /** The digits shaped by the country's mask, for display. */
    val formattedNational: String get() = PhoneNumbers.format(country, national)

    /** "+359 888 123 456" — the number as the user reads it back. */
    val pretty: String get() = "${country.plusDial} $formattedNational".trim()
}
