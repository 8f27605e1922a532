package org.lorvavex.app.data

/**
 * Разбор и форматирование телефонных номеров по собственному справочнику
 * стран: код набора, маска, внутренний префикс и допустимая длина номера.
 */
object PhoneNumbers {

    // Справочник стран: код набора, маска, внутренний префикс и допустимая
    // длина национальной части. Россия и Казахстан делят общий +7.
    val countries: List<PhoneCountry> = listOf(
        // Регион по умолчанию и основные страны.
        PhoneCountry("UA", "380", "XX XXX XX XX", trunk = "0", min = 9, max = 9),
        PhoneCountry("RU", "7", "XXX XXX-XX-XX", trunk = "8", min = 10, max = 10),
        PhoneCountry("KZ", "7", "XXX XXX-XX-XX", trunk = "8", min = 10, max = 10),
        PhoneCountry("BY", "375", "XX XXX-XX-XX", trunk = "80", min = 9, max = 9),
        PhoneCountry("PL", "48", "XXX XXX XXX", trunk = "", min = 9, max = 9),
        PhoneCountry("DE", "49", "XXXX XXXXXXX", trunk = "0", min = 10, max = 11),
        PhoneCountry("GB", "44", "XXXX XXXXXX", trunk = "0", min = 10, max = 10),
        PhoneCountry("US", "1", "(XXX) XXX-XXXX", trunk = "1", min = 10, max = 10),
        PhoneCountry("CA", "1", "(XXX) XXX-XXXX", trunk = "1", min = 10, max = 10),
        // Соседи и Кавказ/Центральная Азия
        PhoneCountry("MD", "373", "XXX XX XXX", trunk = "0", min = 8, max = 8),
        PhoneCountry("GE", "995", "XXX XX XX XX", trunk = "0", min = 9, max = 9),
        PhoneCountry("AM", "374", "XX XXX XXX", trunk = "0", min = 8, max = 8),
        PhoneCountry("AZ", "994", "XX XXX XX XX", trunk = "0", min = 9, max = 9),
        PhoneCountry("UZ", "998", "XX XXX XX XX", trunk = "", min = 9, max = 9),
        PhoneCountry("KG", "996", "XXX XXX XXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("TJ", "992", "XX XXX XXXX", trunk = "", min = 9, max = 9),
        PhoneCountry("TM", "993", "XX XXXXXX", trunk = "8", min = 8, max = 8),
        // Западная и южная Европа
        PhoneCountry("FR", "33", "X XX XX XX XX", trunk = "0", min = 9, max = 9),
        PhoneCountry("IT", "39", "XXX XXX XXXX", trunk = "", min = 9, max = 10),
        PhoneCountry("ES", "34", "XXX XX XX XX", trunk = "", min = 9, max = 9),
        PhoneCountry("PT", "351", "XXX XXX XXX", trunk = "", min = 9, max = 9),
        PhoneCountry("NL", "31", "X XXXXXXXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("BE", "32", "XXX XX XX XX", trunk = "0", min = 9, max = 9),
        PhoneCountry("LU", "352", "XXX XXX XXX", trunk = "", min = 9, max = 9),
        PhoneCountry("AT", "43", "XXX XXXXXXX", trunk = "0", min = 10, max = 11),
        PhoneCountry("CH", "41", "XX XXX XX XX", trunk = "0", min = 9, max = 9),
        // Центральная Европа
        PhoneCountry("CZ", "420", "XXX XXX XXX", trunk = "", min = 9, max = 9),
        PhoneCountry("SK", "421", "XXX XXX XXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("HU", "36", "XX XXX XXXX", trunk = "06", min = 9, max = 9),
        PhoneCountry("RO", "40", "XXX XXX XXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("BG", "359", "XX XXX XXXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("GR", "30", "XXX XXX XXXX", trunk = "", min = 10, max = 10),
        PhoneCountry("HR", "385", "XX XXX XXXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("SI", "386", "XX XXX XXX", trunk = "0", min = 8, max = 8),
        // Балтия и Северная Европа
        PhoneCountry("LT", "370", "XXX XXXXX", trunk = "8", min = 8, max = 8),
        PhoneCountry("LV", "371", "XX XXX XXX", trunk = "", min = 8, max = 8),
        PhoneCountry("EE", "372", "XXXX XXXX", trunk = "", min = 7, max = 8),
        PhoneCountry("FI", "358", "XX XXX XXXX", trunk = "0", min = 9, max = 10),
        PhoneCountry("SE", "46", "XX XXX XX XX", trunk = "0", min = 9, max = 9),
        PhoneCountry("DK", "45", "XX XX XX XX", trunk = "", min = 8, max = 8),
        PhoneCountry("IE", "353", "XX XXX XXXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("CY", "357", "XX XXXXXX", trunk = "", min = 8, max = 8),
        PhoneCountry("MT", "356", "XXXX XXXX", trunk = "", min = 8, max = 8),
        PhoneCountry("NO", "47", "XXX XX XXX", trunk = "", min = 8, max = 8),
        PhoneCountry("IS", "354", "XXX XXXX", trunk = "", min = 7, max = 7),
        // Балканы
        PhoneCountry("RS", "381", "XX XXX XXXX", trunk = "0", min = 8, max = 9),
        PhoneCountry("ME", "382", "XX XXX XXX", trunk = "0", min = 8, max = 8),
        PhoneCountry("BA", "387", "XX XXX XXX", trunk = "0", min = 8, max = 8),
        PhoneCountry("MK", "389", "XX XXX XXX", trunk = "0", min = 8, max = 8),
        PhoneCountry("AL", "355", "XX XXX XXXX", trunk = "0", min = 9, max = 9),
        // Ближний Восток и Азия
        PhoneCountry("IL", "972", "XX-XXX-XXXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("TR", "90", "XXX XXX XX XX", trunk = "0", min = 10, max = 10),
        PhoneCountry("AE", "971", "XX XXX XXXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("SA", "966", "XX XXX XXXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("EG", "20", "XX XXXX XXXX", trunk = "0", min = 10, max = 10),
        PhoneCountry("IN", "91", "XXXXX XXXXX", trunk = "0", min = 10, max = 10),
        PhoneCountry("CN", "86", "XXX XXXX XXXX", trunk = "", min = 11, max = 11),
        PhoneCountry("JP", "81", "XX XXXX XXXX", trunk = "0", min = 10, max = 10),
        PhoneCountry("KR", "82", "XX XXXX XXXX", trunk = "0", min = 9, max = 10),
        PhoneCountry("TH", "66", "XX XXX XXXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("VN", "84", "XX XXX XX XX", trunk = "0", min = 9, max = 9),
        PhoneCountry("ID", "62", "XXX XXXX XXXXX", trunk = "0", min = 9, max = 12),
        // Океания и Америка
        PhoneCountry("AU", "61", "XXX XXX XXX", trunk = "0", min = 9, max = 9),
        PhoneCountry("NZ", "64", "XX XXX XXXX", trunk = "0", min = 8, max = 10),
        PhoneCountry("BR", "55", "XX XXXXX-XXXX", trunk = "0", min = 10, max = 11),
        PhoneCountry("MX", "52", "XX XXXX XXXX", trunk = "", min = 10, max = 10),
        PhoneCountry("AR", "54", "XX XXXX-XXXX", trunk = "0", min = 10, max = 11),
    )

    /**
     * RU and KZ share a dial code but have distinct iso keys, so both stay reachable here.
     */
    private val byIso: Map<String, PhoneCountry> = countries.associateBy { it.iso }

    /**
     * getValue throws if "UA" is ever removed from countries, and forRegion depends on it.
     */
    val fallback: PhoneCountry get() = byIso.getValue("UA")

    /**
     * Lowercase codes match too. Null or unknown codes give null rather than the fallback.
     */
    fun country(iso: String?): PhoneCountry? =
        iso?.uppercase()?.let { byIso[it] }

    /** Первая известная страна из переданных регионов; запасной вариант — UA. */
    fun forRegion(vararg regions: String): PhoneCountry =
        regions.firstNotNullOfOrNull { country(it) } ?: fallback

    /**
     * Подбирает страну по цифрам интернационального номера (без «+»).
     * В спорной зоне +7 Россия/Казахстан различаются по реальному префиксу:
     * код КЗ — 7 7xx / 7 6xx, остальное в этой зоне считаем РФ.
     */
    fun byDial(digits: String, prefer: PhoneCountry? = null): Pair<PhoneCountry, String>? {
        // Tries the longest prefix first, because country codes are prefix-free only within the
        // list. For example, "380961234567" must resolve to "380" before any shorter code is
        // tried. The result is null only when none of the first one to three digits equals a
        // listed dial code.
        for (len in 3 downTo 1) {
            if (digits.length < len) continue
            val code = digits.substring(0, len)
            // filter keeps list order, so group[0] is the country listed first, for example US for
            // "1".
            val group = countries.filter { it.dial == code }
            if (group.isEmpty()) continue
            val rest = digits.substring(len)
            val country = when {
                // Код однозначен — берём единственную страну.
                group.size == 1 -> group[0]
                code == "7" -> {
                    // Under +7, the first national digit decides the country: "7012345678" gives
                    // KZ and "9161234567" gives RU. An empty rest gives RU, and prefer is ignored
                    // for this code.
                    val kzLook = rest.startsWith("7") || rest.startsWith("6")
                    byIso.getValue(if (kzLook) "KZ" else "RU")
                }
                // Общий код (например +1 у США/Канады): берём
                // предпочтительную страну, если она из этой группы.
                prefer != null && group.contains(prefer) -> prefer
                else -> group[0]
            }
            return country to rest
        }
        return null
    }

    /**
     * Парсит ввод любого формата в (страна, национальная часть).
     * Вход — то, что пользователь мог вставить:
     *  - международная запись с «+» или «00»
     *  - номер с внутренним префиксом страны
     *  - номер с кодом страны, но без «+»
     *  - номер со скобками, пробелами и дефисами
     * Все символы, кроме цифр, отбрасываются.
     */
    fun parse(text: String, current: PhoneCountry): PhoneInput {
        val cleaned = text.trim()
        val digits = cleaned.filter { it in '0'..'9' }

        // Международный формат с явным «+» / «00».
        if (cleaned.startsWith("+") || digits.startsWith("00")) {
            val digitsAfterPlus = if (cleaned.startsWith("+"))
                    digits else digits.removePrefix("00")
            // prefer only matters for shared codes other than 7, such as "1" for US and CA. If
            // current is outside the group, the first listed country wins.
            byDial(digitsAfterPlus, prefer = current)?.let { (country, rest) ->
                return PhoneInput(
                    country = country,
                    national = stripTrunkIfLong(country, rest).take(country.max),
                )
            }
            // Не нашли код — оставляем текущую страну.
            return PhoneInput(current, digitsAfterPlus.take(current.max))
        }

        // Иначе считаем, что набирали по месту: но пользователь имел право
        // вставить номер с внутренним префиксом («0961234567», «80291112233») —
        // тогда срезаем его в зависимости от числа цифр.
        val local = run {
            // Явный внутренний префикс страны.
            if (current.trunk.isNotEmpty() &&
                digits.startsWith(current.trunk) &&
                digits.length - current.trunk.length >= current.min
            ) digits.removePrefix(current.trunk)
            // Код страны без плюса: номер длиннее допустимого и начинается с кода.
            else if (digits.length > current.max && digits.startsWith(current.dial))
                // This only fires when the input is longer than max. For RU, "79161234567" (11 >
                // 10) becomes "9161234567".
                digits.removePrefix(current.dial)
            else digits
        }
        // Digits beyond max are dropped silently rather than rejected.
        return PhoneInput(current, local.take(current.max))
    }

    /**
     * Шаг живого набора. Пока после «+» код страны не распознан или за кодом
     * ещё нет цифр, возвращает пустую национальную часть и набранный «+»
     * с не более чем четырьмя цифрами; иначе — результат [parse] и null.
     */
    fun typing(text: String, current: PhoneCountry): Pair<PhoneInput, String?> {
        val t = text.trim()
        if (t.startsWith("+")) {
            val digits = t.filter { it in '0'..'9' }
            val hit = byDial(digits, current)
            // The national part stays empty while the code is unknown or nothing follows it. For
            // example, "+380" and "+38" both return only the typed prefix.
            if (hit == null || hit.second.isEmpty()) {
                val country = hit?.first ?: current
                // Only the first four digits are echoed, which covers a three-digit code plus one
                // extra digit.
                return PhoneInput(country, "") to "+" + digits.take(4)
            }
        }
        return parse(text, current) to null
    }

    /** Снимает внутренний префикс, если номер с ним длиннее max. */
    private fun stripTrunkIfLong(country: PhoneCountry, rest: String): String {
        if (country.trunk.isEmpty()) return rest
        if (!rest.startsWith(country.trunk)) return rest
        // A trunk prefix is removed only when the number would otherwise exceed max. For UA,
        // "0961234567" (10 > 9) becomes "961234567". For RU, "8…" with exactly 10 digits is kept
        // as is.
        if (rest.length <= country.max) return rest
        return rest.removePrefix(country.trunk)
    }

    /**
     * Накладывает цифры на маску: 'X' принимает очередную цифру,
     * остальные символы маски (пробелы, скобки, дефисы) копируются
     * как разделители на своих позициях. Если в маске меньше слотов,
     * чем введено цифр, остаток цифр дописывается в конец.
     */
    fun format(country: PhoneCountry, national: String): String {
        if (national.isEmpty()) return ""
        val out = StringBuilder()
        var pos = 0
        for (slot in country.mask) {
            // Stops as soon as the digits run out, so no separator trails the last digit. For UA,
            // "9612" formats as "96 12".
            if (pos >= national.length) break
            if (slot == 'X') {
                out.append(national[pos])
                pos++
            } else {
                out.append(slot)
            }
        }
        // Digits that do not fit the mask are appended without separators, so formatting never
        // loses input.
        if (pos < national.length) out.append(national.substring(pos))
        return out.toString()
    }

    /** Пример номера для подсказки поля: маска с X → нули. */
    fun placeholder(country: PhoneCountry): String =
        country.mask.replace('X', '0')

    /**
     * Замаскированный вид номера: все цифры национальной части, кроме
     * последних двух, заменяются на «•». Не-цифровые символы формата
     * (пробелы/скобки) не маскируются и остаются на своих местах.
     */
    fun masked(input: PhoneInput): String {
        val full = input.formattedNational
        val totalDigits = full.count(Char::isDigit)
        // Живыми остаются последние две цифры номера.
        val bulletDigits = maxOf(0, totalDigits - 2)
        var digitSeen = 0
        val sb = StringBuilder(full.length)
        for (ch in full) {
            sb.append(
                if (ch.isDigit()) {
                    digitSeen++
                    if (digitSeen <= bulletDigits) '•' else ch
                } else {
                    ch
                },
            )
        }
        var s = sb.toString()
        // Если первую живую цифру от точек отделяет один разделитель,
        // убираем его, сшивая точки с цифрами.
        val firstDigitIdx = s.indexOfFirst { it.isDigit() }
        // For UA, "96 123 45 67" becomes "•• ••• •• 67" and then "•• ••• ••67". If there are no
        // digits, firstDigitIdx is −1 and this branch is skipped.
        if (
            firstDigitIdx >= 2 &&
            s[firstDigitIdx - 1].isDigit().not() &&
            s[firstDigitIdx - 1] != '•' &&
            s[firstDigitIdx - 2] == '•'
        ) {
            s = s.removeRange(firstDigitIdx - 1, firstDigitIdx)
        }
        // The country's plusDial and a single space always precede the masked national part.
        return "${input.country.plusDial} $s"
    }
}
