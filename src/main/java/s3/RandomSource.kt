package s3

import java.util.Random

abstract class RandomSource {
    abstract fun getRandom(): Random
}
