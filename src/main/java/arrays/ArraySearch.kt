/*
 * Binary search over the first `size` elements of an ascending Int or Long array, plus shared
 * empty arrays.
 */
package arrays

@Suppress("NOTHING_TO_INLINE")
inline fun binarySearch(size: Int, key: Int, array: IntArray): Int {
    var low = 0
    var high = size - 1

    while (low <= high) {
        // It doesn't matter if it overflows
        val mid = (low + high) ushr 1
        val value = array[mid]

        when {
            value < key -> low = mid + 1
            value > key -> high = mid - 1
            else -> return mid // key found
        }
    }

    return low.inv()
}

@Suppress("NOTHING_TO_INLINE")
inline fun binarySearch(array: LongArray, size: Int, key: Long): Int {
    var low = 0
    var high = size - 1

    while (low <= high) {
        // It doesn't matter if it overflows
        val mid = (low + high) ushr 1
        val value = array[mid]

        when {
            value < key -> low = mid + 1
            value > key -> high = mid - 1
            else -> return mid // key found
        }
    }

    return low.inv()
}

@JvmField
val EMPTY_INTS = IntArray(0)

@JvmField
val EMPTY_OBJECTS = arrayOf<Any>()
