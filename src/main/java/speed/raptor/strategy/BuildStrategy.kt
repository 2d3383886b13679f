package speed.raptor.strategy

import org.gradle.api.Project
import org.gradle.api.invocation.Gradle

/**
 * 策略接口：定义各构建策略的执行入口。
 *
 * - [processReady]：Gradle ready 阶段回调（可选实现）
 * - [processProject]：对单个模块执行策略操作
 * - [release]：构建结束后的收尾操作（可选实现）
 */
interface BuildStrategy {
    /** Gradle ready 阶段回调 - 默认空实现 */
    fun processReady(gradle: Gradle) {}

    /** 处理单个 project */
    fun processProject(project: Project)

    /** 所有 project 处理完毕后收尾 - 默认空实现 */
    fun release() {}
}
