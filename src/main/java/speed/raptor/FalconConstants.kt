/*
 * Shared string constants: the extension name, the task group, the cache and local AAR repository
 * directories relative to the root, and AAR publication coordinates plus the task names that
 * FalconContext matches against requested tasks.
 */
package speed.raptor

object FalconConstants {
    const val EXTENSION_NAME = "falcon"
    const val TASK_GROUP = "🦅"

    object Path {
        const val CACHE_DIR = "build/falcon"
        const val LOCAL_REPO_DIR = "build/aars"
    }

    object Aar {
        const val GROUP = "aar"
        const val VERSION = "dev"

        const val MAVEN_REPO_NAME = "falcon"
        const val PUBLICATION_NAME = "Falcon"
        const val PUBLISH_TASK_NAME = "publishFalconPublicationToAarRepository"

        const val PUBLISH_TASK_KEYWORD = "publishAar"
        const val AGGREGATE_TASK = "🚀FalconAar"
        const val CLEAN_AND_PUBLISH_TASK = "🔥CleanFalconAar"
    }
}
