/*
 * Tests GitDiff, ModuleClassifier and FileCache without a Gradle build. The Settings and project
 * descriptors are proxies from fake that answer only the getters given, and git runs for real on a
 * temporary repository through Shell.
 */
package speed.raptor.core

import java.io.File
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import speed.raptor.FalconContext
import speed.raptor.FalconExtension
import speed.raptor.fake
import speed.raptor.util.Shell

class CoreTest {

    @TempDir
    lateinit var top: File

    /**
     * getPath, getProjectDir and getChildren are all that GitDiff reads from a descriptor.
     */
    private fun project(path: String, dir: File, vararg children: ProjectDescriptor): ProjectDescriptor =
        fake(ProjectDescriptor::class.java, "getPath" to path, "getProjectDir" to dir, "getChildren" to children.toSet())

    /**
     * The author identity is passed per command, so commits work without any global git user.
     */
    private fun git(command: String) = Shell.exec("git -c user.name=t -c user.email=t@t $command", top).output

    private fun write(path: String, text: String = path) = File(top, path).apply { parentFile.mkdirs() }.writeText(text)

    @Test
    fun `GitDiff maps committed, uncommitted and untracked changes to the deepest module below the root`() {
        // The build's root lies below the repository's top.
        val root = File(top, "proj")
        val settings = fake(Settings::class.java, "getRootProject" to project(":", root,
            project(":app", File(root, "app")),
            project(":other", File(root, "other")),
            project(":lib", File(root, "lib"), project(":lib:nested", File(root, "lib/nested"))),
        ))
        val ctx = FalconContext(root, FalconExtension(), "", emptySet(), settings)
        // outside.txt is in the repository but above proj, so no project owns it.
        listOf("outside.txt", "proj/app/a.txt", "proj/lib/nested/n.txt", "proj/other/o.txt").forEach { write(it) }
        // This rule hides x.log, written later under :other, from ls-files --exclude-standard.
        write("proj/.gitignore", "*.log\n")
        git("init -q")
        git("add -A")
        git("commit -qm first")
        val first = git("rev-parse HEAD")

        val firstBuild = GitDiff.detect(ctx, null)
        assertTrue(firstBuild.isFirstBuild)
        assertEquals(emptySet<String>(), firstBuild.changedModules)
        assertEquals(first, firstBuild.currentCommitId)

        // One change per project: a committed edit in :app, an uncommitted one in :lib:nested, an
        // untracked file in :lib, an ignored file in :other and an edit outside every project.
        write("proj/app/a.txt", "committed")
        git("commit -qam second")
        write("proj/lib/nested/n.txt", "uncommitted")
        write("proj/lib/new.txt", "untracked")
        write("proj/other/x.log", "ignored")
        write("outside.txt", "outside every project")
        val next = GitDiff.detect(ctx, first)
        assertFalse(next.isFirstBuild)
        assertEquals(git("rev-parse HEAD"), next.currentCommitId)
        // n.txt goes to :lib:nested as the deeper project, and :lib comes only from new.txt.
        // Neither :other nor the root project appears.
        assertEquals(setOf(":app", ":lib", ":lib:nested"), next.changedModules)
    }

    @Test
    fun `ModuleClassifier adds ignore paths to the default buildSrc`() {
        val extension = FalconExtension().apply { focus(":feature"); ignore(":legacy") }
        val classification = ModuleClassifier(extension).classify(GitDiff.Result("id", setOf(":lib"), false))
        assertTrue(classification.isFocus(":feature") && classification.isChanged(":lib"))
        // :buildSrc is ignored though only :legacy was added, so ignore extends a default list.
        assertTrue(classification.isIgnore(":buildSrc") && classification.isIgnore(":legacy"))
        assertFalse(classification.isChanged(":feature") || classification.isFirstBuild)
    }

    @Test
    fun `FileCache answers null for a key never written`() {
        val cache = FileCache(File(top, "build/falcon"))
        // Nothing has been written under top yet, so neither file exists.
        assertNull(cache.read("commitId"))
        assertNull(cache.readJson("projectsConfigDependencies_v2"))
    }
}
