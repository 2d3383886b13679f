package speed.raptor

/**
 * Falcon 构建加速策略
 */
enum class SpeedStrategy {
    /** 将非变更模块替换为 .aar 产物依赖 */
    AAR,

    /** 禁用非变更模块的构建任务 */
    DISABLE_TASK,
}
