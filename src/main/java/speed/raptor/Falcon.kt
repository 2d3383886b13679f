/*
 * Gradle settings plugin that picks which modules to speed up from a git diff and hands them to a
 * build strategy. apply creates the extension and registers this object for build and
 * project-evaluation callbacks. Once settings are evaluated, it builds the shared FalconContext,
 * classifies modules against the cached commit and chooses a strategy. Later callbacks forward to
 * that strategy only when one was set: processReady after projects load, processProject after each
 * leaf module is evaluated, and release when the build finishes.
 */
package speed.raptor

import org.gradle.BuildListener
import org.gradle.BuildResult
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.ProjectEvaluationListener
import org.gradle.api.ProjectState
import org.gradle.api.initialization.Settings
import org.gradle.api.invocation.Gradle
import speed.raptor.core.GitDiff
import speed.raptor.core.ModuleClassifier
import speed.raptor.strategy.BuildStrategy
import speed.raptor.strategy.TaskDisableStrategy
import speed.raptor.strategy.aar.AarReplaceStrategy
import speed.raptor.util.green
import speed.raptor.util.identityPath
import speed.raptor.util.isLeafProject
import speed.raptor.util.isRootProject

class Falcon : Plugin<Settings>, BuildListener, ProjectEvaluationListener {

    /**
     * Assigned only in settingsEvaluated; the other callbacks read it only after finding a
     * non-null strategy, which is set after ctx.
     */
    private lateinit var ctx: FalconContext
    /**
     * Stays null when the plugin is disabled or only a clean task is requested, which turns every
     * later callback into a no-op.
     */
    private var strategy: BuildStrategy? = null
    private lateinit var extension: FalconExtension

    override fun apply(settings: Settings) {
        extension = settings.extensions.create(FalconConstants.EXTENSION_NAME, FalconExtension::class.java)
        settings.gradle.addBuildListener(this)
        settings.gradle.addProjectEvaluationListener(this)
    }

    /**
     * Every argument of every task request goes into the set, but only one build command is kept:
     * the first assemble/install match of each request, with later requests overwriting earlier
     * ones. For example, args ["clean", ":app:assembleDebug"] give tasks {clean,
     * :app:assembleDebug} and cmd ":app:assembleDebug".
     */
    private fun createContext(settings: Settings, extension: FalconExtension): FalconContext {
        val startParameter = settings.gradle.startParameter
        val tasks = mutableSetOf<String>()
        var cmd = ""
        startParameter.taskRequests.forEach { request ->
            tasks.addAll(request.args)
            val buildTask = request.args.find { arg ->
                arg.startsWith("assemble") ||
                        arg.startsWith("install") ||
                        arg.contains(":assemble") ||
                        arg.contains(":install")
            }
            if (buildTask != null) {
                cmd = buildTask
            }
        }
        println("taskRequests => $tasks".green)
        println("buildCommand => $cmd".green)
        return FalconContext(
            rootDir = settings.rootDir,
            extension = extension,
            buildCommand = cmd,
            taskRequests = tasks,
            settings = settings
        )
    }

    // ==================== BuildListener ====================

    override fun beforeSettings(settings: Settings) {}

    override fun settingsEvaluated(settings: Settings) {
        // Returning here leaves ctx uninitialized and strategy null.
        if (!extension.enabled) return

        ctx = createContext(settings, extension)

        // Only a request made of exactly one clean task skips the plugin; clean combined with
        // other tasks still runs it.
        if (ctx.isClean()) {
            ctx.log.info("clean build detected, skipping falcon")
            return
        }

        if (ctx.isCI) {
            ctx.log.info("🎉 📣 🎗️ 🔥 📜 💯 📸 🎲 🚀 💡 🔔 ☃️ ✨ 🔪")
        }

        // Runs before the strategy is constructed, so ctx.classification is already set when ctx
        // is handed to the strategy.
        computeChangedModules()
        strategy = resolveStrategy()
        ctx.log.info("strategy: ${extension.strategy}")
    }

    override fun projectsLoaded(gradle: Gradle) {
        val strat = strategy ?: return
        ctx.log.debug("projectsLoaded")
        strat.processReady(gradle)
    }

    override fun projectsEvaluated(gradle: Gradle) {}

    override fun buildFinished(result: BuildResult) {
        val strat = strategy ?: return
        ctx.log.debug("buildFinished: ${result.action}")
        strat.release()
    }

    // ==================== ProjectEvaluationListener ====================

    override fun beforeEvaluate(project: Project) {}

    override fun afterEvaluate(project: Project, state: ProjectState) {
        val strat = strategy ?: return
        // Only leaf modules reach the strategy; the root project and projects with children are
        // skipped.
        if (shouldSkipProject(project)) return
        ctx.log.debug("afterEvaluate: ${project.identityPath()}")
        strat.processProject(project)
    }

    // ==================== Internal ====================

    private fun shouldSkipProject(project: Project): Boolean {
        return project.isRootProject() || !project.isLeafProject()
    }

    private fun computeChangedModules() {
        // Null on the first build, when nothing was cached yet.
        val cachedCommitId = ctx.cache.read(CACHE_KEY_COMMIT_ID)
        val changed = GitDiff.detect(ctx, cachedCommitId)
        ctx.log.info("current commitId: ${changed.currentCommitId}")
        ctx.log.info("cached  commitId: ${cachedCommitId ?: "(none, first build)"}")

        val classifier = ModuleClassifier(ctx.extension)
        ctx.classification = classifier.classify(changed)
        // The current commit is stored during settings evaluation, before any task runs, so the
        // next build diffs against it whatever this build's outcome.
        ctx.cache.write(CACHE_KEY_COMMIT_ID, changed.currentCommitId)
        ctx.log.info("focus modules:   ${ctx.classification.focusModules}")
        ctx.log.info("changed modules: ${ctx.classification.changedModules}")
        ctx.log.info("ignore modules:  ${ctx.classification.ignoreModules}")
    }

    private fun resolveStrategy(): BuildStrategy {
        // Exhaustive over SpeedStrategy, so a new enum value needs a branch here.
        return when (ctx.extension.strategy) {
            SpeedStrategy.AAR -> AarReplaceStrategy(ctx)
            SpeedStrategy.DISABLE_TASK -> TaskDisableStrategy(ctx)
        }
    }

    companion object {
        const val CACHE_KEY_COMMIT_ID = "commitId"
    }
}
