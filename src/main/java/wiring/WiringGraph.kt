/*
 * Holds the graph's named source slots. Each one is lateinit, so reading a slot before build()
 * assigns it throws.
 */
package wiring

import android.content.Context
import sources.Source

/**
 * The sources that ImageStorage.build() wires.
 */
class WiringGraph {
    lateinit var defaults: Source<Map<String, Any>>
    lateinit var contextSource: Source<Context>
    lateinit var contextCache: Source<Pair<Context, Context>>
    lateinit var contextAdapter: Source<Context>
    lateinit var sharedCache: Source<Pair<Context, Context>>
    /**
     * The test reads its value as the assembly, registration and bootstrap lists, in that order.
     */
    lateinit var root: Source<Triple<List<Any?>, List<Any?>, List<Any?>>>
}
