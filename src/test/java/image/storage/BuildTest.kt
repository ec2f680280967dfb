/*
 * Checks ImageStorage.build() under Robolectric. It confirms the context source yields the
 * application, that root and sharedCache return the identical object on repeated reads, and that
 * building without a context fails with a named message.
 */
package image.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {

    @Test
    fun wiresTheGraphAroundTheContext() {
        val application = RuntimeEnvironment.getApplication()
        val graph = ImageStorage(application).build()

        assertSame(application, graph.contextSource.get())
        val root = graph.root.get()
        assertSame(root, graph.root.get())

        val shared = graph.sharedCache.get()
        assertSame(shared, graph.sharedCache.get())
        val (assembly, registration, bootstrap) = root
        // These indices follow each class's declared slot order: the assembly's store and
        // secondaryStore, the registration's three stores and the bootstrap's two. All of them
        // must be the one shared pair.
        val stores = listOf(assembly[3], assembly[4], registration[2], registration[5], registration[6], bootstrap[1], bootstrap[3])
        stores.forEach { assertSame(shared, it) }
        assertEquals(Pair(application, application), shared)
    }

    @Test
    fun failsWithoutAContext() {
        val error = assertThrows(IllegalStateException::class.java) { ImageStorage().build() }
        assertEquals("android.content.Context must be set", error.message)
    }
}
