/*
 * This wires a module's dependencies toward a local aar repository and sets up publishing for
 * modules that have not been published yet. At construction it tries to add the local repository
 * to the settings-level repositories. processReady scans the local repository and loads the
 * dependency cache. After all projects are evaluated, it registers two root tasks: one runs clean
 * plus the publish task through the wrapper in a separate process, and the other depends on every
 * subproject's publish task. processProject filters, records and rewires each module, and release
 * resolves and persists what was recorded.
 */
package speed.raptor.strategy.aar

import java.io.File

import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.initialization.resolve.RepositoriesMode
import org.gradle.api.invocation.Gradle
import org.gradle.api.tasks.Exec
import org.gradle.kotlin.dsl.extra

import speed.raptor.FalconConstants
import speed.raptor.FalconContext
import speed.raptor.core.ModuleClassifier
import speed.raptor.strategy.BuildStrategy
import speed.raptor.util.disableLint
import speed.raptor.util.identityPath
import speed.raptor.util.isAndroidApplication
import speed.raptor.util.setAbortOnErrorFalse
import speed.raptor.util.shouldSkipByPlugin

class AarReplaceStrategy(
    private val ctx: FalconContext
) : BuildStrategy {

    private val localRepo = LocalAarRepo(ctx)
    private val depManager = DependencyManager(ctx, localRepo)
    private val publisher = AarPublisher(ctx)

    init {
        // This runs in the constructor, before processReady. Any exception while reading the
        // settings repository configuration is swallowed, and the repositories are then left
        // unchanged.
        tryAddAarRepository()
    }

    private fun tryAddAarRepository() {
        try {
            val repositoriesMode = ctx.settings.dependencyResolutionManagement.repositoriesMode.get()
            ctx.log.debug("tryAddAarRepository -> gradle:${ctx.settings.gradle.hashCode()} -> repositoriesMode: $repositoriesMode")

            // 确保后面用
            ctx.settings.gradle.extra["repositoriesMode"] = repositoriesMode

            // Only these two modes make settings repositories take effect over project ones. Under
            // any other mode, the per-project tryAddAarRepository call in processProject supplies
            // the repository instead.
            if (repositoriesMode == RepositoriesMode.PREFER_SETTINGS
                || repositoriesMode == RepositoriesMode.FAIL_ON_PROJECT_REPOS
            ) {
                // 只有仓库不被 project 覆盖的情况下才能生效
                val repositories = ctx.settings.dependencyResolutionManagement.repositories
                localRepo.tryAddAarRepository(repositories)
                ctx.settings.dependencyResolutionManagement.repositories.forEach { repo ->
                    if (repo is MavenArtifactRepository) {
                        ctx.log.debug("${ctx.settings.dependencyResolutionManagement.repositories} -> repo: ${repo.name} => ${repo.url}")
                    } else {
                        ctx.log.debug("${ctx.settings.dependencyResolutionManagement.repositories} -> repo: ${repo.name}")
                    }
                }
            }
        } catch (e: Exception) {
            // 忽略异常：无法读取 settings 仓库配置时不添加 aar 仓库
        }
    }

    // 清理并发布 aar
    internal fun cleanAndPublishAar(rootProject: Project) {
        val rootDir = rootProject.projectDir

        // macOS / Linux 用 gradlew
        val isWindows = System.getProperty("os.name").contains("windows", ignoreCase = true)

        // register is lazy, so this configuration block runs only when the task is realised. The
        // command starts a fresh wrapper build rather than running clean inside the current one.
        rootProject.tasks.register(FalconConstants.Aar.CLEAN_AND_PUBLISH_TASK, Exec::class.java) {
            group = FalconConstants.TASK_GROUP
            workingDir = rootDir

            doFirst {
                if (!isWindows) {
                    // This sets the execute bit just before running, because the sh -c ./gradlew
                    // command launches the script directly.
                    File(rootDir, "gradlew").setExecutable(true)
                }
            }

            if (isWindows) {
                commandLine(
                    "cmd", "/c",
                    "gradlew.bat clean ${FalconConstants.Aar.PUBLISH_TASK_NAME}"
                )
            } else {
                commandLine(
                    "sh", "-c",
                    "./gradlew clean ${FalconConstants.Aar.PUBLISH_TASK_NAME}"
                )
            }
        }
    }

    // 统一 publish aar
    internal fun publishToAars(rootProject: Project) {
        rootProject.tasks.register(FalconConstants.Aar.AGGREGATE_TASK) {
            group = FalconConstants.TASK_GROUP
            // This lookup runs inside the lazy configuration block, so it only sees publish tasks
            // that exist when the aggregate task is realised. Subprojects without one add no
            // dependency.
            rootProject.subprojects.forEach { subProj ->
                subProj.tasks.findByName(FalconConstants.Aar.PUBLISH_TASK_NAME)?.let {
                    ctx.log.info(" 🔥 find publish task in [${subProj.name}] 🔥")
                    dependsOn(it)
                }
            }
        }
    }

    // Ready 阶段: 扫描本地 aar + 恢复依赖缓存 + 注册任务
    override fun processReady(gradle: Gradle) {
        localRepo.scan()

        // 尝试恢复上次的依赖状态
        depManager.loadCache()

        // Task registration waits until every project has been evaluated, because the aggregate
        // task looks up publish tasks across all subprojects.
        gradle.projectsEvaluated {
            val rootProject = gradle.rootProject
            cleanAndPublishAar(rootProject)
            publishToAars(rootProject)
        }
    }

    // 逐 project 分发
    override fun processProject(project: Project) {
        val identityPath = project.identityPath()

        val classification = ctx.classification
        // Both skips return before any side effect. A module without an android or java plugin, or
        // one marked ignored, is neither recorded nor given the aar repository.
        if (project.shouldSkipByPlugin()) {
            ctx.log.debug("AAR: skip [$identityPath] no android/java plugin")
            return
        }
        if (classification.isIgnore(identityPath)) {
            ctx.log.debug("AAR: skip [$identityPath] ignored")
            return
        }

        // 统一入口: 尝试添加 aar repository
        project.disableLint()
        localRepo.tryAddAarRepository(project)

        val isApp = project.isAndroidApplication()

        // 录制所有非 app 的 project (含 focus)
        if (!isApp) {
            ctx.log.debug("AAR: record [$identityPath]")
            // Recording happens before the build-command check, so recorded state is still
            // collected when a non-build command returns early below.
            depManager.record(project)
        }

        if (!ctx.shouldRunBuild()) {
            ctx.log.debug("AAR: record-only [$identityPath] non-build command: ${ctx.taskRequests}，${ctx.buildCommand}")
            return
        }

        // Worked cases: an app module is rewired with isApp true and abortOnError off, and a focus
        // library is rewired with isApp false. Another library that is already published is left
        // untouched. One that is not yet published is rewired and then configured for publishing.
        val isFocus = classification.isFocus(identityPath)

        // app 或 focus 模块: 替换依赖；其余模块: 未发布时配置发布
        if (isApp || isFocus) {
            project.disableLint()
            if (isApp) {
                // app 模块关闭 abortOnError
                project.setAbortOnErrorFalse(ctx)
            }

            ctx.log.info("AAR: 🔨replace [$identityPath] because ${if (isApp) "app" else "focus"}")
            depManager.replaceDependencies(project, isApp, classification.focusModules)

        } else {
            // 如果尚未发布就配置发布，否则跳过
            if (localRepo.isPublished(identityPath)) {
                ctx.log.debug("AAR: skip [$identityPath] already published")
            } else {
                ctx.log.info("AAR: 🔥 [$identityPath] have no published next to do publish config 🔥")

                project.disableLint()
                ctx.log.info("AAR: 🔨replace [$identityPath] because publish")
                depManager.replaceDependencies(project, false, classification.focusModules)
                ctx.log.info("AAR: 🔨config [$identityPath] publish")
                publisher.configure(project)
            }
        }
    }

    // 释放: 本次构建的 resolve + 缓存持久化
    override fun release() {
        // This runs after every project has been processed. It resolves and stores what record
        // collected, so loadCache in a later processReady can restore it.
        depManager.resolveAndCache()
    }
}
