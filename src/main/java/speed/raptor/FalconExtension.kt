package speed.raptor

/**
 * Falcon 扩展配置，用于在 settings.gradle / settings.gradle.kts 中配置插件行为。
 *
 * 使用方式：
 * ```kotlin
 * // settings.gradle.kts
 * falcon {
 *     enabled = true
 *     strategy = SpeedStrategy.AAR
 *     debug = false
 *     withSourcesJar = false
 *     focus("wallet", "wallet:changed")
 *     ignore("wallet:seldom")
 * }
 * ```
 */
open class FalconExtension {
    /** 是否启用插件 */
    var enabled: Boolean = true

    /** 是否支持多 variant */
    var multipleVariants: Boolean = false

    /** 是否生成 sources.jar */
    var withSourcesJar: Boolean = false

    /** 构建加速策略 */
    var strategy: SpeedStrategy = SpeedStrategy.AAR

    /** 是否开启调试模式 */
    var debug: Boolean = false

    // ==================== Module Classification ====================

    /**
     * 通过 focus 声明的模块路径
     * 如: focus(":wallet", ":wallet:changed")
     */
    internal val focusModules: MutableSet<String> = mutableSetOf()

    /**
     * 通过 ignore 声明的模块路径, 默认包含 :buildSrc
     * 如: ignore(":wallet", ":wallet:seldom")
     */
    internal val ignoreModules: MutableSet<String> = mutableSetOf(":buildSrc")

    // ==================== DSL Methods ====================

    /**
     * 添加 focus 模块路径
     */
    fun focus(vararg paths: String) {
        // Backed by a set, so duplicate paths collapse.
        focusModules.addAll(paths)
    }

    /**
     * 添加 ignore 模块路径
     */
    fun ignore(vararg paths: String) {
        // Adds to the default :buildSrc entry rather than replacing it.
        ignoreModules.addAll(paths)
    }
}
