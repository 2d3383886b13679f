/*
 * classify joins the focus and ignore lists, read from FalconExtension at call time, with one
 * GitDiff.Result into a Classification. Its isFocus, isChanged and isIgnore are plain membership
 * checks on full project paths such as :lib.
 */
package speed.raptor.core

import speed.raptor.FalconExtension

/**
 * 按 falcon { } 配置与本次 git 变更，把模块分为 focus / changed / ignore。
 */
class ModuleClassifier(private val extension: FalconExtension) {

    class Classification(
        val focusModules: Set<String>,
        val changedModules: Set<String>,
        val ignoreModules: Set<String>,
        val isFirstBuild: Boolean,
    ) {
        fun isFocus(path: String) = path in focusModules
        fun isChanged(path: String) = path in changedModules
        fun isIgnore(path: String) = path in ignoreModules
    }

    fun classify(changed: GitDiff.Result) = Classification(
        focusModules = extension.focusModules.toSet(),
        changedModules = changed.changedModules,
        ignoreModules = extension.ignoreModules.toSet(),
        isFirstBuild = changed.isFirstBuild,
    )
}
