// Stand-in for the four gradle-kotlin-dsl extensions Falcon imports (gradle-kotlin-dsl is not
// served); each is a plain call of the Gradle API. Ships in the stubs jar beside the plugin jar.
package org.gradle.kotlin.dsl

import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.PolymorphicDomainObjectContainer
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.ExtraPropertiesExtension

val ExtensionAware.extra: ExtraPropertiesExtension
    get() = extensions.extraProperties

inline fun <reified T : Any> ExtensionContainer.getByType(): T = getByType(T::class.java)

inline fun <reified U : Any> PolymorphicDomainObjectContainer<in U>.register(
    name: String,
    noinline configuration: U.() -> Unit
): NamedDomainObjectProvider<U> = register(name, U::class.java, Action(configuration))

/**
 * Unlike the Kotlin DSL, takes no configuration argument.
 */
fun DependencyHandler.project(path: String): ProjectDependency =
    project(mapOf("path" to path)) as ProjectDependency
