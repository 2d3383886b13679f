package speed.raptor.strategy.aar

// ── 配置名分类 ──
fun String.isNormalDependency() = isImplConfig() || isApiConfig()
        || isCompileOnlyConfig() || isRuntimeOnlyConfig()
        || isKspConfig()

/**
 * Covers the same configurations as isNormalDependency except ksp, so ksp dependencies are never
 * treated as transitive.
 */
fun String.needsTransitive() = isApiConfig() || isImplConfig() || isRuntimeOnlyConfig() || isCompileOnlyConfig()

fun String.isApiConfig() = endsWith("Api", ignoreCase = true)

fun String.isImplConfig() = endsWith("Implementation", ignoreCase = true)

/**
 * Case-sensitive, unlike the suffix checks. "kspDebug" matches, but "KspDebug" does not.
 */
fun String.isKspConfig() = startsWith("ksp", ignoreCase = false)
fun String.isRuntimeOnlyConfig() = endsWith("RuntimeOnly", ignoreCase = true)

fun String.isCompileOnlyConfig() = endsWith("CompileOnly", ignoreCase = true)

// internalDebugApi → internalDebug，devImplementation → dev
fun String.buildTypePrefix(): String {
    // Suffixes are checked in this order, and the first match wins. A name that matches none of
    // them and is not a ksp config gives an empty prefix.
    for (suffix in listOf("Api", "Implementation", "RuntimeOnly", "CompileOnly")) {
        if (endsWith(suffix, ignoreCase = true)) return dropLast(suffix.length)
    }
    // ksp 类配置: kspInternalDebug → InternalDebug
    if (isKspConfig()) return removePrefix("ksp")
    return ""
}

// internalImplementation.implToRuntimeOnly() => internalRuntimeOnly
// implementation.implToRuntimeOnly() => runtimeOnly
fun String.implToRuntimeOnly() = this.substring(0, this.length - "Implementation".length).let {
    // An empty prefix means plain "implementation", so no camel-cased prefix is added.
    if (it.isEmpty()) "runtimeOnly" else "${it}RuntimeOnly"
}
