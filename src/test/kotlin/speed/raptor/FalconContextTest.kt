/*
 * Builds FalconContext directly from a command string and a set of task requests, with a fake
 * Settings that answers no Settings method. It checks when a run counts as a clean build and when
 * Falcon's build runs.
 */
package speed.raptor

import java.io.File
import org.gradle.api.initialization.Settings
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FalconContextTest {

    private fun context(command: String, vararg tasks: String) =
        FalconContext(File("build"), FalconExtension(), command, tasks.toSet(), fake(Settings::class.java))

    @Test
    fun `only a lone clean request is a clean build`() {
        assertTrue(context("", "clean").isClean())
        assertTrue(context("", ":lib:clean").isClean())
        assertFalse(context("assemble", "clean", "assemble").isClean())
    }

    @Test
    fun `without a build command only Falcon's publish tasks run the build`() {
        assertTrue(context("assembleDebug", "assembleDebug").shouldRunBuild())
        assertFalse(context("", "help").shouldRunBuild())
        // A module-prefixed publish task runs the build even with an empty build command.
        assertTrue(context("", ":lib:PublishAarDebug").shouldRunBuild())
    }
}
