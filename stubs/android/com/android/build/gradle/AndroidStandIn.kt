// Stand-in for the Android Gradle plugin (not served here), registered as com.android.application
// and com.android.library. It holds only what Falcon and example/ use: Gradle's base plugin, the
// android extension members Falcon reaches by reflection (publishing, lint), the dependency
// configurations, preBuild, lintDebug, assembleDebug (resources zipped into an .aar; the app also
// gathers its debug runtime class path) and a consumable debug variant, published through a
// software component for each singleVariant / multipleVariants call.
package com.android.build.gradle

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.attributes.Attribute
import org.gradle.api.attributes.AttributeContainer
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.DocsType
import org.gradle.api.attributes.Usage
import org.gradle.api.component.SoftwareComponentFactory
import org.gradle.api.tasks.bundling.Zip
import org.gradle.jvm.tasks.Jar

val BUILD_TYPE_ATTRIBUTE: Attribute<String> = Attribute.of("com.android.build.api.attributes.BuildTypeAttr", String::class.java)

class AppPlugin @Inject constructor(factory: SoftwareComponentFactory) : AndroidPlugin(false, factory)

class LibraryPlugin @Inject constructor(factory: SoftwareComponentFactory) : AndroidPlugin(true, factory)

open class AndroidPlugin(private val library: Boolean, private val factory: SoftwareComponentFactory) : Plugin<Project> {

    override fun apply(project: Project) {
        project.pluginManager.apply("base")
        val android = AndroidExtension { name, variant -> publish(project, name, variant) }
        project.extensions.add("android", android)
        val configurations = project.configurations
        // Only these five declarable configurations exist, where the Android Gradle plugin also
        // creates ones such as releaseImplementation and testImplementation.
        val declared: List<Configuration> = listOf("api", "implementation", "compileOnly", "runtimeOnly", "debugImplementation").map {
            configurations.create(it) { isCanBeConsumed = false; isCanBeResolved = false }
        }
        val runtime = declared.filterNot { it.name == "compileOnly" }

        val preBuild = project.tasks.register("preBuild") {
            doLast { listOf("intermediates", "generated", "tmp").forEach { project.layout.buildDirectory.dir(it).get().asFile.mkdirs() } }
        }
        project.tasks.register("lintDebug") {
            // lintDebug only logs abortOnError; the Android Gradle plugin's task runs lint checks
            // and fails on errors when abortOnError is set.
            doLast { logger.lifecycle("lint ${project.path}: abortOnError=${android.lint.abortOnError}") }
        }
        val kind = if (library) "aar" else "apk"
        val debugRuntimeClasspath = configurations.create("debugRuntimeClasspath") {
            isCanBeConsumed = false
            setExtendsFrom(runtime)
            debugAttributes(project, attributes)
        }
        val assembleDebug = project.tasks.register("assembleDebug", Zip::class.java) {
            dependsOn(preBuild)
            from("src/main")
            if (!library) from(debugRuntimeClasspath)
            archiveFileName.set("${project.name}-debug.$kind")
            archiveExtension.set(kind)
            destinationDirectory.set(project.layout.buildDirectory.dir("outputs/$kind"))
        }
        // assemble depends on assembleDebug alone, where the Android Gradle plugin also builds the
        // release variant.
        project.tasks.named("assemble") { dependsOn(assembleDebug) }
        configurations.create("debugRuntimeElements") {
            isCanBeResolved = false
            setExtendsFrom(runtime)
            debugAttributes(project, attributes)
            outgoing.artifact(assembleDebug)
        }
    }

    private fun debugAttributes(project: Project, attributes: AttributeContainer) {
        attributes.attribute(Usage.USAGE_ATTRIBUTE, project.objects.named(Usage::class.java, Usage.JAVA_RUNTIME))
        attributes.attribute(Category.CATEGORY_ATTRIBUTE, project.objects.named(Category::class.java, Category.LIBRARY))
        attributes.attribute(BUILD_TYPE_ATTRIBUTE, "debug")
    }

    /** 为发布的变体建一个 software component，名为 [name]，含 debug 变体（及 sources jar） */
    private fun publish(project: Project, name: String, variant: PublishingVariant) {
        val component = factory.adhoc(name)
        project.components.add(component)
        component.addVariantsFromConfiguration(project.configurations.getByName("debugRuntimeElements")) {}
        if (!variant.sourcesJar) return
        val sourcesJar = project.tasks.register("${name}SourcesJar", Jar::class.java) {
            archiveClassifier.set("sources")
            from("src/main")
        }
        val sourcesElements = project.configurations.create("${name}SourcesElements") {
            isCanBeResolved = false
            attributes.attribute(Category.CATEGORY_ATTRIBUTE, project.objects.named(Category::class.java, Category.DOCUMENTATION))
            attributes.attribute(DocsType.DOCS_TYPE_ATTRIBUTE, project.objects.named(DocsType::class.java, DocsType.SOURCES))
            outgoing.artifact(sourcesJar)
        }
        component.addVariantsFromConfiguration(sourcesElements) {}
    }
}

class AndroidExtension(publish: (String, PublishingVariant) -> Unit) {
    val publishing = Publishing(publish)
    val lint = Lint()
}

class Lint {
    var abortOnError = true
}

class Publishing(private val publish: (String, PublishingVariant) -> Unit) {
    /**
     * The component always carries the debug variant, whatever name is given, where the Android
     * Gradle plugin publishes the variant that name selects.
     */
    fun singleVariant(name: String, action: Action<PublishingVariant>) = publish(name, PublishingVariant().also { action.execute(it) })

    fun multipleVariants(action: Action<PublishingVariant>) = publish("default", PublishingVariant().also { action.execute(it) })
}

class PublishingVariant {
    internal var sourcesJar = false

    /** 只有 debug 一个变体 */
    fun allVariants() {}

    fun withSourcesJar() {
        sourcesJar = true
    }
}
