/*
 * Supplies the calling thread's ThreadLocalRandom as the `RandomSource` generator.
 */
package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomSource() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
