/*
 * Once Gradle's task graph is ready, this disables every task of modules judged not to need a
 * rebuild. processReady registers a whenReady callback that walks all tasks and decides per module
 * through shouldDisableProject. It caches each answer by identity path so every module is checked
 * once, then logs how many tasks were disabled per module. On a first build nothing is disabled,
 * and processProject does nothing.
 */
package speed.raptor.strategy

import org.gradle.api.Project
import org.gradle.api.invocation.Gradle

import speed.raptor.FalconContext
import speed.raptor.util.identityPath
import speed.raptor.util.isAndroidApplication

/**
 * 任务屏蔽策略
 *
 * 在 [TaskDisableStrategy.processReady] 阶段遍历整张任务图，按模块名过滤禁用任务：
 * - 首次构建：不禁用任何任务
 * - focusModules 中的模块：不禁用
 * - changedModules 中的模块：不禁用
 * - 有构建缓存（buildDir ≥ 4 个文件）且不在 focus/changed 中：禁用
 * - 无构建缓存：不禁用（冷编译）
 * - Android Application 模块：始终不禁用
 *
 * [processProject] 为空实现。
 */
class TaskDisableStrategy(
    private val ctx: FalconContext
) : BuildStrategy {

    override fun processReady(gradle: Gradle) {
        gradle.taskGraph.whenReady {
            if (ctx.classification.isFirstBuild) {
                ctx.log.info("TaskDisableStrategy: first build detected, skip disabling")
                return@whenReady
            }

            ctx.log.debug("focus modules:   ${ctx.classification.focusModules}")
            ctx.log.debug("changed modules: ${ctx.classification.changedModules}")

            // 按模块缓存判断结果，避免同一模块的多个 task 重复检查
            val shouldDisableCache = mutableMapOf<String, Boolean>()
            val disabledCountMap = mutableMapOf<String, Int>()

            // Example: a module with 30 tasks in the graph runs shouldDisableProject once. If that
            // returns true, all 30 are disabled and the module is logged as having 30 disabled
            // tasks.
            allTasks.forEach { task ->
                val project = task.project
                val identityPath = project.identityPath()
                val disable = shouldDisableCache.getOrPut(identityPath) {
                    shouldDisableProject(project, identityPath)
                }
                if (disable) {
                    task.enabled = false
                    disabledCountMap.merge(identityPath, 1) { a, b -> a + b }
                }
            }

            if (disabledCountMap.isEmpty()) {
                ctx.log.info("TaskDisableStrategy: no project matched, nothing disabled")
            } else {
                disabledCountMap.forEach { (project, count) ->
                    ctx.log.info("【${project}】disabled $count tasks")
                }
            }
        }
    }

    override fun processProject(project: Project) {
        // no-op
    }

    /** 判断指定模块是否应该禁用其所有任务。
     *  [identityPath] 直接传入，避免重复计算。 */
    private fun shouldDisableProject(project: Project, identityPath: String): Boolean {
        // Any one match keeps the module's tasks enabled, and the cheap classification checks run
        // before the file-system check.
        if (project.isAndroidApplication()) return false
        if (ctx.classification.isFocus(identityPath)) return false
        if (ctx.classification.isChanged(identityPath)) return false
        if (!hasBuildCache(project)) return false

        ctx.log.info("should disable all tasks ---> $identityPath")
        return true
    }

    /** 仅通过文件系统判断：buildDir 至少有 4 个文件才算有效缓存 */
    private fun hasBuildCache(project: Project): Boolean {
        val buildDir = project.layout.buildDirectory.get().asFile
        if (!buildDir.exists()) return false
        // This counts files and subdirectories directly inside the build directory, and a null
        // listing counts as zero. With three entries the module is treated as a cold build and its
        // tasks stay enabled.
        return (buildDir.listFiles()?.size ?: 0) >= 4
    }
}
