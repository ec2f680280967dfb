/*
 * A singleton source that always yields an empty, read-only map of defaults.
 */
package wiring

import sources.Source

/**
 * The source of the graph's defaults. Nothing sets one, so they are an empty map.
 */
class DefaultSource private constructor() : Source<Map<String, Any>> {

    override fun get(): Map<String, Any> = emptyMap()

    companion object {
        val instance = DefaultSource()
    }
}
