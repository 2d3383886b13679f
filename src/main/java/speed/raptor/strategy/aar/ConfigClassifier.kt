/*
 * Classifies Gradle configuration names by suffix or prefix and derives related names.
 * isNormalDependency accepts implementation, api, compileOnly, runtimeOnly and ksp names, while
 * needsTransitive accepts the same set minus ksp.
 */
package speed.raptor.strategy.aar

// ── 配置名分类 ──
fun isNormalDependency(name: String) = isImplConfig(name) || isApiConfig(name)
        || isCompileOnlyConfig(name) || isRuntimeOnlyConfig(name)
        || isKspConfig(name)

fun needsTransitive(name: String) = isApiConfig(name) || isImplConfig(name) || isRuntimeOnlyConfig(name) || isCompileOnlyConfig(name)

/**
 * Suffix checks ignore case, so both api and debugApi match. The ksp check is case-sensitive:
 * kspDebug matches, but KspDebug does not.
 */
fun isApiConfig(name: String) = name.endsWith("Api", ignoreCase = true)

fun isImplConfig(name: String) = name.endsWith("Implementation", ignoreCase = true)

fun isKspConfig(name: String) = name.startsWith("ksp", ignoreCase = false)
fun isRuntimeOnlyConfig(name: String) = name.endsWith("RuntimeOnly", ignoreCase = true)

fun isCompileOnlyConfig(name: String) = name.endsWith("CompileOnly", ignoreCase = true)

// internalDebugApi → internalDebug，devImplementation → dev
fun buildTypePrefix(name: String): String {
    // Trace: debugImplementation becomes debug, and implementation becomes an empty prefix. A name
    // like kspDebugImplementation matches a suffix first and yields kspDebug.
    for (suffix in listOf("Api", "Implementation", "RuntimeOnly", "CompileOnly")) {
        if (name.endsWith(suffix, ignoreCase = true)) return name.dropLast(suffix.length)
    }
    // ksp 类配置: kspInternalDebug → InternalDebug
    if (isKspConfig(name)) return name.removePrefix("ksp")
    return ""
}

// internalImplementation.implToRuntimeOnly() => internalRuntimeOnly
// implementation.implToRuntimeOnly() => runtimeOnly
fun String.implToRuntimeOnly() = this.substring(0, this.length - "Implementation".length).let {
    if (it.isEmpty()) "runtimeOnly" else "${it}RuntimeOnly"
}
