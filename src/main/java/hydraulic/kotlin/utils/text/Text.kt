package hydraulic.kotlin.utils.text

/** Joins the items into lines, each starting with [prefix]. */
fun <T> Iterable<T>.joinToLines(prefix: String = "", transform: ((T) -> Any?)? = null): String =
    joinToString("\n") { prefix + (if (transform == null) it else transform(it)) }

fun <T> Iterable<T>.bulletedList(transform: ((T) -> Any?)? = null): String = joinToLines("• ", transform)

/** Shortens [text] to [length] characters, marking a cut with an ellipsis. */
fun truncate(text: String, length: Int): String = if (text.length <= length) text else text.take(length) + "…"

enum class CasingStyle {
    /** "Multi Output Build" */
    NATURAL_TITLE_CASE,

    /** "multi-output-build" */
    KEBAB_CASE
}

private val wordBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|[\\s_-]+")

/** Splits camel case, spaced, snake or kebab case text into words and joins them in [style]. */
fun String.toCasingStyle(style: CasingStyle): String {
    val words = split(wordBoundary).filter { it.isNotEmpty() }
    return when (style) {
        CasingStyle.NATURAL_TITLE_CASE -> words.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
        CasingStyle.KEBAB_CASE -> words.joinToString("-") { it.lowercase() }
    }
}
