/*
 * Resolves each module's project dependencies per configuration from a map of direct dependencies.
 * Every configuration starts from its direct set and is then widened according to its kind: api
 * and implementation follow api chains, and the modules they reach push their same-variant
 * implementation and runtimeOnly closures into a runtimeOnly configuration; runtimeOnly takes the
 * full closure; compileOnly follows api chains; KSP stays direct. Two depth-first helpers do the
 * walking. They share instance-level caches and visiting sets, so a module's reachable set is
 * computed once per instance. A configuration that matches none of the checks keeps only its
 * direct dependencies.
 */
package speed.raptor.strategy.aar

/**
 * 构建项目间传递依赖图。
 *
 * 输入：模块 → Configuration → 该 Configuration 的**直接**项目依赖集合
 * 输出：模块 → Configuration → 该 Configuration 的 resolved 依赖集合
 *       (对于 api / implementation，resolved 包含通过其他模块 api 链传递到达的项目；
 *        这些项目在同变体下的 implementation / runtimeOnly 依赖及其完整传递闭包
 *        会被补入对应变体的 runtimeOnly)
 */
class DependencyGraph {

    /**
     * 构建传递依赖闭包。
     *
     * - KSP：仅保留直接依赖。
     * - api / implementation：直接依赖 + 沿 api 链可达的项目；
     *   再对其中每个模块，将其同变体的 impl / runtimeOnly 依赖补入对应的 runtimeOnly。
     * - runtimeOnly：直接依赖 + 完整传递闭包。
     * - compileOnly：直接依赖 + 沿 api 链可达的项目。
     *
     * @param rawDeps 模块 → Configuration 名 → direct project 依赖
     * @return 模块 → Configuration 名 → resolved project 依赖
     */
    fun resolve(
        rawDeps: Map<String, Map<String, Set<String>>>
    ): Map<String, Map<String, Set<String>>> {
        val result = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()

        for ((module, configDeps) in rawDeps) {
            // Modules are keyed as they appear in rawDeps, and configurations are added to this
            // same map while the loop runs, so the helpers below can write into sibling
            // configurations.
            val resolvedConfigs = result.getOrPut(module) { mutableMapOf() }

            for ((configName, directDeps) in configDeps) {
                // getOrPut matters here because expandToRuntimeOnly may already have created this
                // runtimeOnly set from an earlier api or implementation entry. In that case the
                // direct dependencies are merged into it rather than replacing it, whatever order
                // the configurations come in.
                val resolvedDeps = resolvedConfigs.getOrPut(configName) { mutableSetOf() }
                resolvedDeps.addAll(directDeps)

                // The variant prefix of the parent configuration; only same-variant configurations
                // of dependencies are merged into runtimeOnly.
                val parentPrefix = buildTypePrefix(configName)

                when {
                    // KSP: 不做传递展开，仅保留直接依赖
                    isKspConfig(configName) -> {
                    }

                    // api / implementation: api 传递 + runtimeOnly 补入
                    isApiConfig(configName) || isImplConfig(configName) -> {
                        for (dep in directDeps) {
                            resolvedDeps.addAll(collectApiReachable(dep, rawDeps))
                        }

                        // 对 resolvedDeps 中的每个模块，将其同变体的 impl / runtimeOnly
                        // 依赖及其完整传递闭包补入当前模块对应变体的 runtimeOnly
                        for (dep in resolvedDeps.toSet()) {
                            // The loop iterates a copy (toSet), so adding to any set during
                            // expansion cannot disturb it. Expansion covers both direct and
                            // api-reached modules.
                            expandToRuntimeOnly(dep, resolvedConfigs, rawDeps, parentPrefix)
                        }
                    }

                    // runtimeOnly: 完整传递闭包
                    isRuntimeOnlyConfig(configName) -> {
                        for (dep in directDeps) {
                            resolvedDeps.addAll(collectAllReachable(dep, rawDeps))
                        }
                    }

                    // compileOnly: api 传递
                    isCompileOnlyConfig(configName) -> {
                        for (dep in directDeps) {
                            resolvedDeps.addAll(collectApiReachable(dep, rawDeps))
                        }
                    }
                }
            }
        }

        return result
    }

    /**
     * 将模块 dep 的 impl / runtimeOnly 依赖（及其完整传递闭包）补入
     * resolvedConfigs 中对应变体的 runtimeOnly 配置。
     *
     * 仅处理与 parentPrefix 同变体的配置（精确匹配，或一方为空表示未选维度）。
     */
    private fun expandToRuntimeOnly(
        dep: String,
        resolvedConfigs: MutableMap<String, MutableSet<String>>,
        rawDeps: Map<String, Map<String, Set<String>>>,
        parentPrefix: String
    ) {
        // A dependency with no entry in rawDeps contributes nothing to runtimeOnly.
        val depConfigs = rawDeps[dep] ?: return

        for ((cfgName, cfgDeps) in depConfigs) {
            // api configurations of the dependency are skipped here because resolve already
            // reached them through collectApiReachable.
            if (!isImplConfig(cfgName) && !isRuntimeOnlyConfig(cfgName)) continue

            val depPrefix = buildTypePrefix(cfgName)
            // 仅匹配同源码集的 impl/runtimeOnly（精确匹配，或一方为空表示未选维度）
            if (parentPrefix.isNotEmpty() && depPrefix.isNotEmpty() &&
                parentPrefix != depPrefix
            ) continue

            // Suppose the parent prefix is "debug". A dependency prefix of "release" was skipped
            // above. A dependency prefix of "" takes "debug" and gives "debugRuntimeOnly". If both
            // prefixes are "", the target is plain "runtimeOnly".
            val effectivePrefix = depPrefix.ifEmpty { parentPrefix }
            val rtConfig = if (effectivePrefix.isEmpty()) "runtimeOnly"
                           else "${effectivePrefix}RuntimeOnly"

            // 合并该配置的直接依赖及其完整传递闭包
            val rtSet = resolvedConfigs.getOrPut(rtConfig) { mutableSetOf() }
            // The target runtimeOnly set gets the direct entries and then each entry's full
            // closure.
            rtSet.addAll(cfgDeps)
            for (d in cfgDeps) {
                rtSet.addAll(collectAllReachable(d, rawDeps))
            }
        }
    }

    /** 收集从 module 出发沿 api 父模块链可达的所有项目（深度优先，带缓存）。 */
    private fun collectApiReachable(
        module: String,
        rawDeps: Map<String, Map<String, Set<String>>>
    ): Set<String> {
        val cached = apiReachableCache[module]
        if (cached != null) return cached

        // A module already on the current path returns an empty set. This cuts recursion on cyclic
        // api chains, and the module's own entry finishes its set.
        if (module in apiVisiting) return emptySet()
        apiVisiting.add(module)

        // All configurations that pass isApiConfig are merged, so every api variant of the module
        // counts as api.
        val directApiDeps = rawDeps[module]?.filterKeys { isApiConfig(it) }
            ?.values?.flatten()?.toSet() ?: emptySet()
        val allReachable = mutableSetOf<String>()
        allReachable.addAll(directApiDeps)
        for (dep in directApiDeps) {
            allReachable.addAll(collectApiReachable(dep, rawDeps))
        }

        apiVisiting.remove(module)
        // The result is stored per module name only, so later calls on this instance reuse it
        // whatever rawDeps they pass.
        apiReachableCache[module] = allReachable
        return allReachable
    }

    /**
     * 收集从 module 出发的**完整传递闭包**（所有 api & implementation & runtimeOnly 直接依赖的递归，带缓存）。
     */
    private fun collectAllReachable(
        module: String,
        rawDeps: Map<String, Map<String, Set<String>>>
    ): Set<String> {
        val cached = allReachableCache[module]
        if (cached != null) return cached

        if (module in allReachableVisiting) return emptySet()
        allReachableVisiting.add(module)

        val result = mutableSetOf<String>()
        // A module with no configurations still gets an empty cached entry and leaves the visiting
        // set, so it is not treated as in progress later.
        val configs = rawDeps[module] ?: run {
            allReachableVisiting.remove(module)
            allReachableCache[module] = result
            return result
        }

        for ((cfgName, deps) in configs) {
            // compileOnly and KSP configurations of transitive modules are not followed.
            if (isApiConfig(cfgName) || isImplConfig(cfgName) || isRuntimeOnlyConfig(cfgName)) {
                result.addAll(deps)
                for (dep in deps) {
                    result.addAll(collectAllReachable(dep, rawDeps))
                }
            }
        }

        allReachableVisiting.remove(module)
        allReachableCache[module] = result
        return result
    }


    /**
     * These four collections live on the instance, so one resolve call's caches carry into the
     * next.
     */
    private val apiReachableCache = mutableMapOf<String, Set<String>>()
    private val apiVisiting = mutableSetOf<String>()
    private val allReachableCache = mutableMapOf<String, Set<String>>()
    private val allReachableVisiting = mutableSetOf<String>()
}
