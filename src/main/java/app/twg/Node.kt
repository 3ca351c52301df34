package app.twg

/**
 * For busy, 300_000_000 plus 200_000_000 bps gives 50, overriding a score of 30.
 */
data class Node(
    val id: String,
    val name: String,
    val region: String,
    val devices: Long,
    val score: Long? = null,
    val host: String = "",
    val rxBps: Long = 0,
    val txBps: Long = 0,
    val allowed: Boolean = true,
    val tier: String = "",
    val requiredPlan: String? = null,
) {
    // Загрузка в процентах: score (или число устройств), либо доля трафика ноды, не больше 100.
    val busy: Long get() = maxOf(score ?: devices.coerceAtMost(100), (rxBps + txBps) * 100 / 1_000_000_000).coerceAtMost(100)
    // Код страны — первые две буквы региона, если за ними не идёт буква; иначе весь регион.
    val country: String get() {
        val head = region.trim().takeWhile(Char::isLetter)
        // Checking length == 2 first keeps index 2 from being read on a two-character region;
        // "ru-msk" gives "ru", "Russia" gives "russia".
        val c = if (head.length >= 2 && (region.trim().length == 2 || !region.trim()[2].isLetter())) {
            head.take(2)
        } else {
            region.trim()
        }
        return c.lowercase()
    }
    // Город — буквы региона, начиная с четвёртого символа, если третий не буква.
    val city: String get() = region.trim().takeIf { it.length >= 4 && !it[2].isLetter() }
        ?.substring(3)?.takeWhile(Char::isLetter)?.lowercase().orEmpty()
}
