/*
 * Turns a raw caller number into a plus and digits, or null. Separators are removed, a leading 00
 * becomes +, a number without + gets +39, and the result must match the pattern. For example, 333
 * 123-4567 becomes +393331234567.
 */
package it.ixvovia.poolgest.callbridge

object PhoneNormalizer {
    private val separators = Regex("[\\s\\-.()]")
    // A plus and 8 to 15 digits: Italy's shortest numbers have 6 digits after +39. Hidden numbers
    // ("Privato", "-1", "anonymous") have no digits and fail it.
    private val e164 = Regex("\\+\\d{8,15}")

    fun toE164(raw: String?): String? {
        var number = raw?.replace(separators, "") ?: return null
        if (number.startsWith("00")) number = "+" + number.drop(2)
        if (!number.startsWith("+")) number = "+39$number"
        return number.takeIf { e164.matches(it) }
    }
}
