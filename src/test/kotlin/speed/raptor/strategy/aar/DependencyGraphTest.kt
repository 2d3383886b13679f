/*
 * resolve turns each module's direct project dependencies per configuration into its full sets.
 * implementation and compileOnly follow api edges, whatever is reached only at run time lands in a
 * runtimeOnly of the same build type, and cycles end.
 */
package speed.raptor.strategy.aar

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DependencyGraphTest {

    // :x -> :a; :a api :b, implementation :c; :b api :d; :c runtimeOnly :e
    private val modules = mapOf(
        ":a" to mapOf("api" to setOf(":b"), "implementation" to setOf(":c")),
        ":b" to mapOf("api" to setOf(":d")),
        ":c" to mapOf("runtimeOnly" to setOf(":e")),
    )

    /**
     * Adds :x with one configuration pointing at :a and returns only :x's result.
     */
    private fun resolve(config: String) =
        DependencyGraph().resolve(modules + (":x" to mapOf(config to setOf(":a"))))[":x"]!!

    @Test
    fun `implementation follows the api chain and adds the rest to runtimeOnly`() {
        val x = resolve("implementation")
        // :b comes through :a's api and :d through :b's api. :c lies behind implementation and :e
        // behind runtimeOnly, so both reach :x only at run time.
        assertEquals(setOf(":a", ":b", ":d"), x["implementation"])
        assertEquals(setOf(":c", ":e"), x["runtimeOnly"])
    }

    @Test
    fun `runtimeOnly takes the whole closure, compileOnly the api chain, ksp only the direct dependency`() {
        assertEquals(mapOf("runtimeOnly" to setOf(":a", ":b", ":c", ":d", ":e")), resolve("runtimeOnly"))
        assertEquals(mapOf("compileOnly" to setOf(":a", ":b", ":d")), resolve("compileOnly"))
        assertEquals(mapOf("kspDebug" to setOf(":a")), resolve("kspDebug"))
    }

    @Test
    fun `runtime dependencies stay within the build type`() {
        val raw = mapOf(
            ":x" to mapOf("debugImplementation" to setOf(":v")),
            ":v" to mapOf(
                "debugImplementation" to setOf(":w"),
                "releaseImplementation" to setOf(":r"),
                "implementation" to setOf(":u"),
            ),
        )
        // :w and :u move into debugRuntimeOnly, while :r from releaseImplementation is dropped.
        assertEquals(
            mapOf("debugImplementation" to setOf(":v"), "debugRuntimeOnly" to setOf(":w", ":u")),
            DependencyGraph().resolve(raw)[":x"],
        )
    }

    @Test
    fun `an api cycle ends`() {
        val raw = mapOf(":a" to mapOf("api" to setOf(":b")), ":b" to mapOf("api" to setOf(":a")))
        // :a's api set includes :a itself, reached back through :b.
        assertEquals(setOf(":a", ":b"), DependencyGraph().resolve(raw)[":a"]!!["api"])
    }
}
