/*
 * A source that always returns the integer it was built with.
 */
package constants

import sources.Source

class ConstantSource(private val value: Int) : Source<Int> {

    override fun get(): Int = value
}
