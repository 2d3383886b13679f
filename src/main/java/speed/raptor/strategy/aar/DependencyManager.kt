/*
 * Swaps project-to-project dependencies for locally published AAR notations and re-adds each
 * swapped module's transitive dependencies from a cached dependency map. record collects each
 * module's direct project dependencies into rawDeps. resolveAndCache passes them to
 * DependencyGraph, merges the result over the loaded cache and writes it under CACHE_KEY.
 * loadCache fills expandedDeps from that JSON, and replacement reads only expandedDeps and
 * localRepo, so loadCache must run before replaceDependencies for anything to be replaced.
 * processDep picks which transitive configurations to follow from the configuration the dependency
 * was declared in.
 */
package speed.raptor.strategy.aar

import org.gradle.api.Project
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import org.gradle.kotlin.dsl.project
import speed.raptor.FalconContext
import speed.raptor.util.blue
import speed.raptor.util.green
import speed.raptor.util.red
import speed.raptor.util.identityPath

class DependencyManager(
    private val ctx: FalconContext,
    private val localRepo: LocalAarRepo
) {
    companion object {
        /**
         * Key of the JSON entry shared by loadCache and resolveAndCache; a new key ignores any
         * cache written under the old one.
         */
        private const val CACHE_KEY = "projectsConfigDependencies_v2"
    }

    /**
     * Direct project dependencies seen by record, shaped as module identity path to configuration
     * name to dependency identity paths.
     */
    private val rawDeps = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
    /**
     * Same shape, as read by loadCache; the only map that collectDeps and the empty-cache guard
     * consult.
     */
    private var expandedDeps: Map<String, Map<String, Set<String>>> = emptyMap()

    fun loadCache() {
        val parsed = ctx.cache.readJson(CACHE_KEY) ?: return
        // Empty dependency lists are dropped, and a module whose lists were all empty is dropped
        // too, so no empty module reaches expandedDeps.
        expandedDeps = parsed.mapNotNull { (module, configsRaw) ->
            // entries whose value is not a map are skipped
            @Suppress("UNCHECKED_CAST")
            val configs = configsRaw as? Map<String, List<String>> ?: return@mapNotNull null
            val converted = configs.mapNotNull { (configName, deps) ->
                if (deps.isNotEmpty()) configName to deps.toSet() else null
            }.toMap().takeIf { it.isNotEmpty() }
            if (converted != null) module to converted else null
        }.toMap()
    }

    fun resolveAndCache() {
        // With nothing recorded there is nothing to resolve, and the existing cache entry is left
        // untouched.
        if (rawDeps.isEmpty()) return

        val resolved = DependencyGraph().resolve(rawDeps)
        val merged = expandedDeps.toMutableMap()
        // putAll replaces a module's whole configuration map, so a freshly resolved module
        // discards its older cached configurations while unrecorded modules keep theirs. Example:
        // 10 cached and 3 resolved, one of them new, gives 11 merged, logged as 3 resolved + 8
        // cached.
        merged.putAll(resolved)

        if (ctx.debug || ctx.extension.debug) {
            ctx.log.table(
                "📝 rawDeps (original)", rawDeps,
                Triple("module", "config", "dependencies")
            )
            ctx.log.table(
                "📦 merged  (final cache)", merged,
                Triple("module", "config", "dependencies")
            )
        }

        ctx.cache.writeJson(CACHE_KEY, merged)
        ctx.log.info("dependency cache updated: ${merged.size} modules (${resolved.size} resolved + ${merged.size - resolved.size} cached)")
    }

    fun record(project: Project) {
        val modulePath = project.identityPath()
        // The module entry is created even when it has no project dependencies, so any record call
        // makes rawDeps non-empty.
        val moduleDeps = rawDeps.getOrPut(modulePath) { mutableMapOf() }
        project.configurations
            .filter { isNormalDependency(it.name) }
            .forEach { config ->
                config.dependencies
                    .filterIsInstance<DefaultProjectDependency>()
                    .forEach { dep ->
                        val depPath = dep.identityPath()
                        // Set storage keeps a dependency declared twice in one configuration only
                        // once.
                        moduleDeps.getOrPut(config.name) { mutableSetOf() }.add(depPath)
                        ctx.log.debug("record: 📸 [$modulePath] ${config.name}(project($depPath))")
                    }
            }
    }

    fun replaceDependencies(
        project: Project,
        isApp: Boolean,
        focusIdentityPaths: Set<String>
    ) {
        // Replacing without published AARs or without the cached graph would remove a project
        // dependency without restoring what it exported, so either gap keeps every dependency as
        // source.
        if (localRepo.published.isEmpty()) {
            ctx.log.info("replace: 🔨 [${project.name}] no AAR published, skip (first build?)")
            return
        }
        if (expandedDeps.isEmpty()) {
            ctx.log.info("replace: 🔨 [${project.name}] no cached dependencies, skip (first build?)")
            return
        }
        val configs = project.configurations
            .filter { isNormalDependency(it.name) }
        configs.forEach { config ->
            config.dependencies
                .filterIsInstance<DefaultProjectDependency>()
                .toList()
                .forEach { dep ->
                    processDep(project, config.name, dep, isApp, focusIdentityPaths)
                }
        }
    }

    private fun processDep(
        project: Project,
        configName: String,
        dep: DefaultProjectDependency,
        isApp: Boolean,
        focusIdentityPaths: Set<String>
    ) {
        val depPath = dep.identityPath()
        // A missing notation and a focus module both leave the source dependency in place and add
        // no transitives.
        val notation = localRepo.getNotation(depPath)
        if (notation == null) {
            ctx.log.warn("replace: 🔨 [${project.identityPath()}] $configName($depPath) no AAR, keep source")
            return
        }

        if (focusIdentityPaths.contains(depPath)) {
            ctx.log.warn("replace: 🔨 [${project.identityPath()}] $configName($depPath) is focus, keep source")
            return
        }

        // Removal comes before the add, so the configuration never holds both the project and its
        // AAR.
        project.configurations.getByName(configName).dependencies.remove(dep)
        project.dependencies.add(configName, notation)
        ctx.log.info("replace: 🔨 [${project.identityPath()}] $configName($depPath) -> $notation   🔥".green)

        // Branches are tested in the order compileOnly, runtimeOnly, ksp, then the default, and
        // each returns, so a name matching several takes the first. compileOnly only restores the
        // api dependencies of the replaced module.
        if (isCompileOnlyConfig(configName)) {
            val prefix = buildTypePrefix(configName)
            collectApiDeps(depPath, prefix).forEach { transDep ->
                addDep(project, configName, transDep, depPath, focusIdentityPaths)
            }
            return
        }


        // runtimeOnly: api + implementation + runtimeOnly 全部传递
        if (isRuntimeOnlyConfig(configName)) {
            val prefix = buildTypePrefix(configName)
            val allDeps = collectApiDeps(depPath, prefix) + collectRuntimeDeps(depPath, prefix)
            allDeps.forEach { transDep -> addDep(project, configName, transDep, depPath, focusIdentityPaths) }
            return
        }

        val prefix = buildTypePrefix(configName)

        // ksp: api + implementation 都需要传递
        if (isKspConfig(configName)) {
            val kspDeps = collectApiAndImplDepsForKsp(depPath, prefix)
            kspDeps.forEach { transDep -> addDep(project, configName, transDep, depPath, focusIdentityPaths) }
            return
        }

        // api 传递给声明方
        collectApiDeps(depPath, prefix).forEach { transDep ->
            addDep(project, configName, transDep, depPath, focusIdentityPaths)
        }

        // implementation + runtimeOnly: 仅 app 需要，lib 只需编译传递链即可
        if (isApp) {
            // Implementation and runtimeOnly dependencies go to a runtime configuration rather
            // than configName. With prefix "debug" that is debugRuntimeOnly, and with an empty
            // prefix it is plain runtimeOnly.
            val rtConfig = if (prefix.isEmpty()) "runtimeOnly" else "${prefix}RuntimeOnly"
            collectRuntimeDeps(depPath, prefix).forEach { transDep ->
                addDep(project, rtConfig, transDep, depPath, focusIdentityPaths)
            }
        }
    }

    private fun collectDeps(
        depPath: String,
        prefix: String,
        configFilter: (String) -> Boolean
    ): Set<String> {
        // A module absent from the cache yields no transitive dependencies.
        val depConfigs = expandedDeps[depPath] ?: return emptySet()
        val result = mutableSetOf<String>()
        depConfigs.forEach { (configName, deps) ->
            if (!configFilter(configName)) return@forEach
            val cfgPrefix = buildTypePrefix(configName)
            // Unprefixed configurations always pass, and prefixed ones pass only on a
            // case-insensitive prefix match. With prefix "debug", configuration prefixes "" and
            // "Debug" pass and "release" does not. With an empty prefix, every prefixed
            // configuration is skipped.
            if (cfgPrefix.isNotEmpty() && !cfgPrefix.equals(prefix, ignoreCase = true)) return@forEach
            // Collecting into a set merges paths that appear in several configurations.
            result.addAll(deps)
        }
        return result
    }

    private fun collectApiDeps(depPath: String, prefix: String): Set<String> =
        collectDeps(depPath, prefix) { isApiConfig(it) }

    private fun collectApiAndImplDepsForKsp(depPath: String, prefix: String): Set<String> =
        collectDeps(depPath, prefix) { isApiConfig(it) || isImplConfig(it) }

    private fun collectRuntimeDeps(depPath: String, prefix: String): Set<String> =
        collectDeps(depPath, prefix) { isImplConfig(it) || isRuntimeOnlyConfig(it) }

    private fun addDep(
        project: Project,
        configName: String,
        depPath: String,
        fromModule: String,
        focusIdentityPaths: Set<String>
    ) {
        val notation = localRepo.getNotation(depPath)
        // A published AAR wins. Otherwise a path starting with ":" is re-added as a project
        // dependency, and anything else is dropped without a log line.
        if (notation != null) {
            project.dependencies.add(configName, notation)
            ctx.log.info("replace: 🔨 [${project.identityPath()}] transitive $configName($notation) from $fromModule".green)
        } else if (depPath.startsWith(":")) {
            project.dependencies.add(configName, project.dependencies.project(depPath))
            // Only the log colour and wording depend on focus; the project dependency is added
            // either way.
            if (depPath in focusIdentityPaths) {
                ctx.log.info("replace: 🔨 [${project.identityPath()}] transitive src $configName($depPath) from $fromModule".blue)
            } else {
                ctx.log.info("replace: 🔨 [${project.identityPath()}] no transitive, deleted project $configName($depPath) from $fromModule".red)
            }

        }
    }
}
