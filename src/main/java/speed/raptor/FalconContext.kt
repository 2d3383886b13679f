/*
 * Holds per-build state built from the settings: root-relative directories, a logger, a file
 * cache, and the classification that Falcon fills in later. It also has helpers that read the
 * requested task names to decide whether a build should proceed.
 */
package speed.raptor

import java.io.File
import org.gradle.api.initialization.Settings
import speed.raptor.core.FileCache
import speed.raptor.core.ModuleClassifier
import speed.raptor.util.Log

class FalconContext(
    val rootDir: File,
    val extension: FalconExtension,
    val buildCommand: String,
    val taskRequests: Set<String>,
    val settings: Settings,
) {
    /**
     * True if CI or GITHUB_ACTIONS equals "true", or if JENKINS_HOME is set to any value.
     */
    val isCI: Boolean by lazy {
            System.getenv("CI") == "true" ||
            System.getenv("GITHUB_ACTIONS") == "true" ||
            System.getenv("JENKINS_HOME") != null
    }
    /**
     * Lazy, so the root project is looked up only on first read, which Gradle allows only once
     * projects are loaded; the logger below uses extension.debug instead.
     */
    val debug: Boolean by lazy {
        settings.gradle.rootProject.findProperty("falcon.log.debug") == "true"
    }

    val cacheDir = File(rootDir, FalconConstants.Path.CACHE_DIR)
    val localRepoDir = File(rootDir, FalconConstants.Path.LOCAL_REPO_DIR)

    val log = Log(extension.debug)
    val cache = FileCache(cacheDir)

    /**
     * Set by Falcon after git diffing, and reading it earlier throws.
     */
    lateinit var classification: ModuleClassifier.Classification

    fun isClean(): Boolean {
        // For example, ["clean"] gives true, while ["clean", "assembleDebug"] gives false, though
        // hasClean is true for both.
        return taskRequests.size == 1 && taskRequests.first().contains("clean")
    }

    val hasClean: Boolean
        get() = taskRequests.any { it.contains("clean") }

    fun shouldRunBuild(): Boolean {
        // Without an assemble/install command, the build proceeds only for Falcon publish tasks,
        // so ["publishAar"] gives true and ["test"] gives false; the keyword check ignores case.
        if (buildCommand.isEmpty()) {
            val isFalconPublish = taskRequests.any { task ->
                task.contains(FalconConstants.Aar.PUBLISH_TASK_NAME) ||
                        task.contains(FalconConstants.Aar.PUBLISH_TASK_KEYWORD, ignoreCase = true) ||
                        task.contains(FalconConstants.Aar.AGGREGATE_TASK) ||
                        task.contains(FalconConstants.Aar.CLEAN_AND_PUBLISH_TASK)
            }
            if (!isFalconPublish) {
                return false
            }
        }
        return true
    }
}
