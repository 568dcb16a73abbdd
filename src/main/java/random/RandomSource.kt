/*
 * Abstract supplier of a java.util.Random; each subclass decides which instance it returns.
 */
package random

import java.util.Random

abstract class RandomSource {
    abstract fun getRandom(): Random
}
