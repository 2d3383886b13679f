/*
 * Helpers for Gradle projects. They classify a project by the plugins it applies, convert between
 * project paths and AAR artifact ids, read a project dependency's path on different Gradle
 * versions, and switch off lint's abort-on-error setting through reflection. The path converters
 * work as a pair: toAarArtifactId turns ":a:b" into "a_b", and toIdentityPath turns it back into
 * ":a:b".
 */
package speed.raptor.util

import org.gradle.api.Project
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import org.gradle.util.GradleVersion
import speed.raptor.FalconContext

private const val AAR_PATH_SEGMENT_SEP = "_"

internal fun Project.identityPath(): String = path

internal fun Project.isRootProject(): Boolean {
    return this == rootProject
}

internal fun Project.isAndroidApplication(): Boolean {
    return pluginManager.hasPlugin("com.android.application")
}

internal fun Project.isAndroidLibrary(): Boolean {
    return pluginManager.hasPlugin("com.android.library")
}

internal fun Project.isJavaLibrary(): Boolean {
    return pluginManager.hasPlugin("java-library")
        || pluginManager.hasPlugin("org.jetbrains.kotlin.jvm")
}

internal fun Project.isLeafProject(): Boolean {
    return this.childProjects.isEmpty()
}

/**
 * True only when none of these are applied: the Android application plugin, the Android library
 * plugin, java-library, or Kotlin JVM.
 */
internal fun Project.shouldSkipByPlugin(): Boolean {
    return !isAndroidLibrary() && !isAndroidApplication() && !isJavaLibrary()
}

internal fun DefaultProjectDependency.identityPath(): String {
    // The base version drops pre-release qualifiers, so a 9.0 release candidate takes the direct
    // branch too.
    return if (GradleVersion.current().baseVersion >= GradleVersion.version("9.0")) {
        // From Gradle 9 on the path is read directly; older versions go through reflection
        path
    } else {
        // Calls getDependencyProject and then getIdentityPath by reflection; the !! throws if the
        // first call returns null.
        method("getDependencyProject").call()!!.method("getIdentityPath").call().toString()
    }
}

/**
 * For example, ":feature:login" becomes "login"; a string with no colon comes back unchanged.
 */
internal fun String.toModuleName(): String {
    return this.substringAfterLast(":")
}

/**
 * For example, ":feature:login" becomes "feature_login".
 */
internal fun String.toAarArtifactId(): String {
    return removePrefix(":").replace(":", AAR_PATH_SEGMENT_SEP)
}

/**
 * For example, "feature_login" becomes ":feature:login". Any underscore that was part of a segment
 * name is also turned into a colon.
 */
internal fun String.toIdentityPath(): String {
    return ":${replace(AAR_PATH_SEGMENT_SEP, ":")}"
}

internal fun Project.setAbortOnErrorFalse(ctx: FalconContext) {
    // Looks for the "android" extension first, then "androidComponents", and returns quietly if
    // neither exists.
    val androidExtension = extensions.findByName("android")
        ?: extensions.findByName("androidComponents")
        ?: return

    // Accepts either getter name, getLint or getLintOptions, and takes the first public method
    // that matches.
    val getLintMethod = androidExtension.javaClass.methods.find {
        it.name == "getLint" || it.name == "getLintOptions"
    }

    val lintObj = getLintMethod?.invoke(androidExtension) ?: return

    val setAbortOnErrorMethod = lintObj.javaClass.methods.find {
        it.name == "setAbortOnError" && it.parameterCount == 1
    }

    setAbortOnErrorMethod?.invoke(lintObj, false)
    // This logs even when no setter was found, in which case it prints null.
    ctx.log.info(">>>>> $setAbortOnErrorMethod => (false)")
}
