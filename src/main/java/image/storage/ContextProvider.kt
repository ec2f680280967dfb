/*
 * Lets a component expose a settable, nullable Context, where null means none is set.
 */
package image.storage

import android.content.Context

/**
 * Holds the Context that a component works with.
 */
interface ContextProvider {
    var context: Context?
}
