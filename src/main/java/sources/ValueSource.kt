/*
 * Puts either a fixed value or another source behind one read function.
 */
package sources

/**
 * Gives its value; where the value is itself a [Source], that source's value.
 */
class ValueSource<T> private constructor(val id: Int, private val read: () -> T) : Source<T> {

    constructor(id: Int, value: T) : this(id, { value })

    /**
     * Reads through to source on every get, so the result is not cached.
     */
    constructor(id: Int, source: Source<T>) : this(id, source::get)

    override fun get(): T = read()
}
