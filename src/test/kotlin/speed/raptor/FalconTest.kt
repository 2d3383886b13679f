/*
 * Every test drives real builds through ExampleBuild and asserts on the printed log, the cache
 * under build/falcon, the repository under build/aars/aar and the zipped debug outputs, so the
 * checks follow Falcon's exact log wording. Builds within one test share its temporary directory,
 * so a later build sees the commit id, graph and AARs the earlier ones left.
 */
package speed.raptor

import java.io.File
import java.util.zip.ZipFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Falcon's builds, each run on a git-initialised copy of example/ through stubs/gradle. */
class FalconTest {

    @TempDir
    lateinit var tmp: File

    private fun entries(file: File) = ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }

    @Test
    fun `first build records and publishes, next build swaps in the AARs, a change republishes`() {
        val build = ExampleBuild(tmp)
        val first = build.gradle(":app:assembleDebug", "-Pfalcon.log.debug=true")
        assertTrue("taskRequests => [:app:assembleDebug]" in first, first)
        assertTrue("buildCommand => :app:assembleDebug" in first)
        assertTrue("rawDeps (original)" in first)
        assertTrue("publisher: [lib] component=debug (deferred)" in first)
        // commitId holds HEAD's id exactly, with no line break, since only git's output is
        // trimmed.
        assertEquals(build.git("rev-parse", "HEAD").trim(), build.file("build/falcon/commitId").readText())
        val graph = build.file("build/falcon/projectsConfigDependencies_v2.json").readText()
        // Any whitespace may sit between entries, so this pins only an implementation list whose
        // first two entries are :lib and :core.
        assertTrue(Regex(""""implementation": \[\s*":lib",\s*":core"""").containsMatchIn(graph), graph)
        // The first build publishes only core and lib; the focus module feature and app get no
        // AAR.
        assertEquals(listOf("core", "lib"), build.file("build/aars/aar").list()!!.sorted())
        val module = build.file("build/aars/aar/lib/dev/lib-dev.module").readText()
        assertTrue("lib-dev.aar" in module)
        // With a single variant the module file has no Android attributes and no dependencies; the
        // multipleVariants test expects BuildTypeAttr instead.
        assertFalse("com.android.build.api.attributes" in module || "dependencies" in module, module)

        val next = build.gradle(":app:assembleDebug", ":app:lintDebug")
        // The next build swaps :lib for its AAR in :app and :feature, adds :core's AAR
        // transitively, and keeps :feature as source.
        assertTrue("replace: 🔨 [:app] implementation(:lib) -> aar:lib:dev" in next, next)
        assertTrue("replace: 🔨 [:app] transitive implementation(aar:core:dev) from :lib" in next)
        assertTrue("replace: 🔨 [:app] implementation(:feature) no AAR, keep source" in next)
        assertTrue("replace: 🔨 [:feature] implementation(:lib) -> aar:lib:dev" in next)
        assertTrue("Lint.setAbortOnError(boolean) => (false)" in next)
        assertTrue("> Task :app:lintDebug SKIPPED" in next)
        // Top-level names with a dot are the packed archives. The -dev names show :core and :lib
        // came from the AAR repository, while :feature came from its own debug build.
        assertEquals(listOf("core-dev.jar", "feature-debug.aar", "lib-dev.aar"),
            entries(build.file("app/build/outputs/apk/app-debug.apk")).filter { '.' in it && "/" !in it }.sorted())

        // Appending to a resource of :lib and committing makes the diff against the cached commit
        // report :lib alone.
        build.file("lib/src/main/res/values/strings.xml").appendText("<!-- changed -->\n")
        build.commit("change lib")
        val changed = build.gradle(":app:assembleDebug")
        assertTrue("changed modules: [:lib]" in changed, changed)
        // The old AAR of :lib is deleted and republished within the same build.
        assertTrue("scan: delete changed module AAR【:lib】-> true" in changed)
        assertTrue("> Task :lib:publishFalconPublicationToAarRepository" in changed)
        assertTrue(build.file("build/aars/aar/lib/dev/lib-dev.aar").exists())
    }

    @Test
    fun `multipleVariants with sources, ignored module and runtime-only transitive dependencies`() {
        val build = ExampleBuild(tmp)
        build.edit("settings.gradle", "focus(':feature')",
            "focus(':feature')\n    multipleVariants = true\n    withSourcesJar = true\n    ignore(':core')")
        // With :core ignored and only an implementation dependency of :lib, the next build logs
        // :core as a runtimeOnly project from :lib instead of a transitive AAR.
        build.edit("lib/build.gradle", "api project(':core')", "implementation project(':core')")
        build.commit("variants")
        val first = build.gradle(":app:assembleDebug")
        // multipleVariants publishes the component named default rather than debug.
        assertTrue("publisher: [lib] component=default (deferred)" in first, first)
        assertTrue(build.file("build/aars/aar/lib/dev/lib-dev-sources.jar").exists())
        assertTrue("com.android.build.api.attributes.BuildTypeAttr" in build.file("build/aars/aar/lib/dev/lib-dev.module").readText())
        assertEquals(listOf("lib"), build.file("build/aars/aar").list()!!.toList())
        assertFalse("\":core\": {" in build.file("build/falcon/projectsConfigDependencies_v2.json").readText())

        val next = build.gradle(":app:assembleDebug")
        assertTrue("replace: 🔨 [:app] implementation(:lib) -> aar:lib:dev" in next, next)
        assertTrue("replace: 🔨 [:app] no transitive, deleted project runtimeOnly(:core) from :lib" in next)
        assertTrue("core.jar" in entries(build.file("app/build/outputs/apk/app-debug.apk")))
    }

    @Test
    fun `root tasks publish every module, and a request holding clean wipes build aars`() {
        val build = ExampleBuild(tmp)
        val publish = build.gradle("🚀FalconAar")
        assertTrue("find publish task in [lib]" in publish, publish)
        assertEquals(listOf("core", "lib"), build.file("build/aars/aar").list()!!.sorted())

        build.file("build/aars/aar/stale").mkdirs()
        // 🔥CleanFalconAar requests clean and the publish task together, so the stale folder is
        // wiped and only the republished core and lib remain.
        val clean = build.gradle("🔥CleanFalconAar")
        assertTrue("taskRequests => [clean, publishFalconPublicationToAarRepository]" in clean, clean)
        assertEquals(listOf("core", "lib"), build.file("build/aars/aar").list()!!.sorted())
    }

    @Test
    fun `a lone clean or enabled = false leaves Falcon idle`() {
        val build = ExampleBuild(tmp)
        assertTrue("clean build detected, skipping falcon" in build.gradle("clean"))
        // enabled = false is left uncommitted. With it, Falcon logs no task requests and writes
        // neither build/falcon nor build/aars.
        build.edit("settings.gradle", "focus(':feature')", "focus(':feature')\n    enabled = false")
        val disabled = build.gradle(":app:assembleDebug")
        assertFalse("taskRequests" in disabled, disabled)
        assertFalse(build.file("build/falcon").exists() || build.file("build/aars").exists())
    }

    @Test
    fun `DISABLE_TASK disables every task of a built module that is not app, focus or changed`() {
        val build = ExampleBuild(tmp)
        build.edit("settings.gradle", "focus(':feature')", "focus(':feature')\n    strategy = 'DISABLE_TASK'")
        build.commit("disable tasks")
        // The first build has no cached commit, so nothing is disabled.
        assertTrue("first build detected, skip disabling" in build.gradle(":app:assembleDebug"))
        val next = build.gradle(":app:assembleDebug")
        assertTrue("> Task :lib:preBuild SKIPPED" in next && "> Task :lib:assembleDebug SKIPPED" in next, next)
        assertTrue("【:lib】disabled 2 tasks" in next)
        assertFalse(Regex("> Task :(app|feature|core):\\S+ SKIPPED").containsMatchIn(next))
    }
}
