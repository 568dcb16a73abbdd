/*
 * Plain JUnit tests, with no Robolectric, for three helpers. binarySearch searches only the first
 * n items of a sorted int or long array and, when the key is absent, gives minus the insertion
 * point minus one. ThreadLocalRandomProvider is checked per thread. functions.ActionFunction is
 * picked by an integer code.
 */
package arrays

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import random.ThreadLocalRandomProvider
import java.util.Random
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ThreadLocalRandom

class OtherCodeTest {
    @Test
    fun binarySearchFindsKeysInTheSortedPrefixOrTheirInsertionPoint() {
        val ints = intArrayOf(1, 3, 5, 7, 99)
        assertEquals(2, binarySearch(4, 5, ints))
        // 4 would go at index 2, between 3 and 5, so the result is -(2) - 1 = -3.
        assertEquals(-3, binarySearch(4, 4, ints))
        // 99 is at index 4, outside the first four items, so it counts as absent: insertion point
        // 4 gives -5.
        assertEquals(-5, binarySearch(4, 99, ints))
        val longs = longArrayOf(10L, 20L, 30L)
        assertEquals(0, binarySearch(longs, 3, 10L))
        assertEquals(-1, binarySearch(longs, 3, 5L))
        // 31 is above all three values, so the insertion point is 3 and the result is -4.
        assertEquals(-4, binarySearch(longs, 3, 31L))
    }

    @Test
    fun getRandomGivesEachThreadItsOwnGenerator() {
        val provider = ThreadLocalRandomProvider()
        val mine = provider.getRandom()
        assertSame(mine, provider.getRandom())
        var other: Random? = null
        var othersOwn: Random? = null
        Thread { other = provider.getRandom(); othersOwn = ThreadLocalRandom.current() }.apply { start(); join() }
        // The other thread receives that thread's own ThreadLocalRandom.current(), not the
        // caller's.
        assertSame(othersOwn, other)
        assertSame(ThreadLocalRandom.current(), mine)
    }

    @Test
    fun actionFunctionCancelsRunsAndCuts() {
        val future = CompletableFuture<String>()
        // Code 0 cancels the future it is given, code 1 calls the lambda and returns its result,
        // and code 2 cuts "hello" by the range, 1..3 giving "ell".
        functions.ActionFunction(0, future)(null)
        assertEquals(true, future.isCancelled)
        assertEquals("ran", functions.ActionFunction(1, { "ran" })(null))
        assertEquals("ell", functions.ActionFunction(2, "hello")(1..3))
    }
}
