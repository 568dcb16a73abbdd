/*
 * Checks the order in which LocalizedStrings looks up a string: the translation map for the
 * locale's language, then the "*" map, then the Android resources. Also checks that its {n}
 * placeholders count arguments from 1.
 */
package app.palette

import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.content.Context

@RunWith(RobolectricTestRunner::class)
class LocalizedStringsTest {
    private val context = RuntimeEnvironment.getApplication() as Context

    @After
    fun clear() {
        // translations is shared static state, so it is reset after every test to keep the
        // resource fallback test independent of the others.
        LocalizedStrings.translations = emptyMap()
    }

    @Test
    fun resourcesAreUsedWhenNoTranslationHasTheString() {
        assertEquals("Page 2 of 4", LocalizedStrings.getLocalizedString(context, R.string.pageStatus, 2, 4))
    }

    @Test
    fun translationsComeFirstThenTheCatchAll() {
        LocalizedStrings.translations = mapOf("en" to mapOf("pageStatus" to "{1} von {2}"), "*" to mapOf("cancel" to "Stop"))
        // The "en" map matches the test's locale, and {1} and {2} take 2 and 4 in order.
        assertEquals("2 von 4", LocalizedStrings.getLocalizedString(context, R.string.pageStatus, 2, 4))
        assertEquals("Stop", LocalizedStrings.getLocalizedString(context, R.string.cancel))
        // page_label is in neither map, so the resource text is formatted instead.
        assertEquals("1 / 4", LocalizedStrings.getLocalizedString(context, R.string.page_label, 1, 4))
    }

    @Test
    fun placeholdersOutsideTheArgumentsStayLiteral() {
        // {1} takes the first argument, 3. {3} and {12} lie past the two arguments and {0} is
        // below 1, so all three stay as written.
        assertEquals("3 of {3} {0} {12}", LocalizedStrings.format("{1} of {3} {0} {12}", arrayOf(3, null)))
        // {2} refers to the null second argument, which the test expects to come out as empty
        // text.
        assertEquals("x", LocalizedStrings.format("{2}x", arrayOf(1, null)))
    }
}
