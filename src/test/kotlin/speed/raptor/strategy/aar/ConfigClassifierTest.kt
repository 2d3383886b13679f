/*
 * Pins the string rules for configuration names: the build-type prefix, the
 * implementation-to-runtimeOnly rename, and which names count as normal dependencies.
 */
package speed.raptor.strategy.aar

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConfigClassifierTest {

    @Test
    fun `build type prefix is the name without its configuration suffix`() {
        assertEquals("internalDebug", buildTypePrefix("internalDebugApi"))
        assertEquals("dev", buildTypePrefix("devImplementation"))
        assertEquals("", buildTypePrefix("runtimeOnly"))
        // After ksp the rest is the prefix, keeping its capital letter.
        assertEquals("InternalDebug", buildTypePrefix("kspInternalDebug"))
        assertEquals("", buildTypePrefix("annotationProcessor"))
    }

    @Test
    fun `implementation maps to the runtimeOnly of the same prefix`() {
        assertEquals("internalRuntimeOnly", "internalImplementation".implToRuntimeOnly())
        assertEquals("runtimeOnly", "implementation".implToRuntimeOnly())
    }

    @Test
    fun `ksp prefix is case-sensitive, the suffixes are not`() {
        assertTrue(isNormalDependency("kspDebug"))
        assertFalse(isNormalDependency("KspDebug"))
        // Lower-case suffixes still match, while a classpath name such as debugRuntimeClasspath is
        // rejected.
        assertTrue(isNormalDependency("debugcompileonly"))
        assertFalse(isNormalDependency("debugRuntimeClasspath"))
    }
}
