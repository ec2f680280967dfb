/*
 * Narrows a Context source to its application context, reading the inner source again on every
 * get.
 */
package sources

import android.content.Context

/**
 * Gives the Context of [source] adapted to the application: its applicationContext.
 */
class AdaptedSource(val id: Int, private val source: Source<Context>) : Source<Context> {

    override fun get(): Context = source.get().applicationContext
}
