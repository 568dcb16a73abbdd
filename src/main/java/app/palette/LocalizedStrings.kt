/*
 * Resolves UI strings from an optional in-memory translation table, keyed by language and then
 * resource entry name, and falls back to the app's Android resources. Translated patterns use
 * {1}..{9} placeholders filled by format; resource strings use Android's own formatting.
 */
package app.palette

import android.content.Context

object LocalizedStrings {

    @Volatile
    internal var translations: Map<String, Map<String, String>> = emptyMap()

    // Replaces {1}..{9} placeholders with the matching arguments
    internal fun format(pattern: String, args: Array<out Any?>): String {
        // With no arguments or no brace, the pattern comes back unchanged.
        if (args.isEmpty() || '{' !in pattern) return pattern
        val sb = StringBuilder(pattern.length + 16)
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            // Only a single digit is read, so "Page {1} of {2}" with (3, 10) gives "Page 3 of 10",
            // while {0} and {10} are copied literally.
            if (c == '{' && i + 2 < pattern.length &&
                pattern[i + 1] in '1'..'9' && pattern[i + 2] == '}'
            ) {
                val index = pattern[i + 1] - '1'
                // A placeholder beyond the argument count, such as {3} with two arguments, stays
                // in the text, and a null argument becomes empty.
                if (index < args.size) {
                    sb.append(args[index]?.toString() ?: "")
                    i += 3; continue
                }
            }
            sb.append(c); i++
        }
        return sb.toString()
    }

    internal fun lookupTranslation(context: Context, resId: Int): String? {
        // An empty table returns null at once, so the caller uses the resource string.
        if (translations.isEmpty()) return null
        return try {
            val name = context.resources.getResourceEntryName(resId)
            val lang = try {
                context.resources.configuration.locales[0]?.language ?: ""
            } catch (e: Exception) { "" }
            // Tries the exact language, then its alias, then the "*" table; any exception along
            // the way yields null.
            translations[lang]?.get(name)
                ?: (lang.aliasedCode()?.let { translations[it]?.get(name) })
                ?: translations["*"]?.get(name)
        } catch (e: Exception) { null }
    }

    // Old and new ISO codes of the same language
    private fun String.aliasedCode(): String? = when (this) {
        "iw" -> "he"
        "he" -> "iw"
        "in" -> "id"
        "id" -> "in"
        "ji" -> "yi"
        "yi" -> "ji"
        else -> null
    }

    fun getLocalizedString(context: Context, resId: Int, vararg args: Any?): String {
        val pattern = lookupTranslation(context, resId)
            ?: return if (args.isEmpty()) context.getString(resId)
            else context.getString(resId, *args)
        return format(pattern, args)
    }
}
