/*
 * Runs git through Shell in the build's root directory and turns its answers into project paths.
 * detect returns HEAD's id to be cached. Once a cached id exists, it maps each changed or new file
 * to the project that owns it, giving the Result that ModuleClassifier.classify consumes.
 */
package speed.raptor.core

import java.io.File
import org.gradle.api.initialization.ProjectDescriptor
import speed.raptor.FalconContext
import speed.raptor.util.Shell

/**
 * 通过 git 找出自上次缓存的 commit 以来有文件变更的模块。
 */
object GitDiff {

    class Result(
        val currentCommitId: String,
        val changedModules: Set<String>,
        val isFirstBuild: Boolean,
    )

    /**
     * 变更文件 = cachedCommitId 与工作区之间的差异（含未提交的修改）+ 未被 .gitignore 忽略的新文件；
     * 每个文件归属于包含它的最深的 project。没有 cachedCommitId 即首次构建：无变更。
     */
    fun detect(ctx: FalconContext, cachedCommitId: String?): Result {
        val currentCommitId = git(ctx, "rev-parse HEAD")
        if (cachedCommitId == null) return Result(currentCommitId, emptySet(), true)

        val top = File(git(ctx, "rev-parse --show-toplevel"))
        val files = (git(ctx, "diff --name-only $cachedCommitId") + "\n" +
                git(ctx, "ls-files --others --exclude-standard --full-name")).lines().filter { it.isNotBlank() }

        // 最深的目录排在前面，第一个包含该文件的 project 即其归属
        val projects = allProjects(ctx.settings.rootProject)
            .map { it.path to it.projectDir.canonicalPath + File.separator }
            .sortedByDescending { it.second.length }
        val changed = files.mapNotNull { file ->
            val path = File(top, file).canonicalPath
            // Project directories end in a separator, so /lib does not claim /library/x. A file
            // that no project contains, such as one above the root project, gets null and is
            // dropped.
            projects.firstOrNull { path.startsWith(it.second) }?.first
        }.toSet()
        return Result(currentCommitId, changed, false)
    }

    private fun allProjects(p: ProjectDescriptor): List<ProjectDescriptor> =
        listOf(p) + p.children.flatMap { allProjects(it) }

    /**
     * A failing git command yields empty output instead of an error, so failing diff and ls-files
     * calls report no changed modules.
     */
    private fun git(ctx: FalconContext, args: String): String =
        Shell.exec("git $args", ctx.rootDir).let { if (it.success) it.output else "" }
}
