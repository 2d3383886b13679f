/*
 * Sets up publishing of a Gradle project as an aar into a local Maven repository. configure runs
 * three steps in order. First it makes sure maven-publish is applied and, for Android library
 * modules, uses reflection to tell the Android publishing block which variants to expose as
 * components. Then it registers a publication backed by a found component wrapped in filtering
 * decorators. Last it chains the publish task after the first build task it finds. The wrappers
 * pass the component through unchanged except for dependencies, reduced to external modules
 * outside the aar group, and, in single-variant mode, attribute keys with the Android attributes
 * prefix hidden.
 */
package speed.raptor.strategy.aar

import org.gradle.api.Action
import org.gradle.api.Incubating
import org.gradle.api.Named
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencyConstraint
import org.gradle.api.artifacts.ExcludeRule
import org.gradle.api.artifacts.ModuleDependency
import org.gradle.api.artifacts.PublishArtifact
import org.gradle.api.attributes.Attribute
import org.gradle.api.attributes.AttributeContainer
import org.gradle.api.capabilities.Capability
import org.gradle.api.component.SoftwareComponent
import org.gradle.api.internal.artifacts.dependencies.DefaultExternalModuleDependency
import org.gradle.api.internal.attributes.AttributeContainerInternal
import org.gradle.api.internal.attributes.AttributeEntry
import org.gradle.api.internal.attributes.ImmutableAttributes
import org.gradle.api.internal.component.SoftwareComponentInternal
import org.gradle.api.internal.component.UsageContext
import org.gradle.api.provider.Provider
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.declarative.dsl.model.annotations.HiddenInDefinition
import org.gradle.kotlin.dsl.getByType
import org.gradle.kotlin.dsl.register
import speed.raptor.FalconConstants
import speed.raptor.FalconContext
import speed.raptor.util.green
import speed.raptor.util.identityPath
import speed.raptor.util.toAarArtifactId

/**
 * Aar 发布策略：配置 maven-publish 插件、注册本地 aar 仓库、创建 MavenPublication。
 */
internal class AarPublisher(private val ctx: FalconContext) {

    /**
     * applyMavenPublish must run before configurePublication, because the latter fetches
     * PublishingExtension with getByType, which throws when no publishing plugin has added it.
     */
    fun configure(project: Project) {
        applyMavenPublish(project)
        configurePublication(project)
        hookPublishTask(project)
    }

    private fun applyMavenPublish(project: Project) {
        // The guard only keeps the debug log limited to projects where the plugin is newly
        // applied.
        if (!project.pluginManager.hasPlugin("maven-publish")) {
            ctx.log.debug("publisher: [${project.name}] apply maven-publish")
            project.pluginManager.apply("maven-publish")
        }

        // withPlugin runs the block now if the Android library plugin is already applied, or later
        // when it is applied; non-Android projects never reach it and rely on the kotlin or java
        // component instead.
        project.pluginManager.withPlugin("com.android.library") {
            ctx.log.debug("publishing => singleVariant: [${project.name}] withPlugin: com.android.library")
            // Falls back to androidComponents; if neither extension exists, the !! throws a
            // NullPointerException.
            val androidExtension = project.extensions.findByName("android")
                ?: project.extensions.findByName("androidComponents")!!
            if (ctx.extension.multipleVariants) {
                publishMultipleVariants(androidExtension, ctx)
            } else {
                publishSingleVariant(androidExtension, ctx)
            }
        }
    }

    private fun publishMultipleVariants(androidExtension: Any, ctx: FalconContext) {
        // Reflection keeps Android Gradle plugin types out of this code's compile classpath; !!
        // throws if no public getPublishing method is found.
        val getPublishingMethod = androidExtension.javaClass.methods
            .firstOrNull { it.name == "getPublishing" }!!
        val publishingObj = getPublishingMethod.invoke(androidExtension)

        // Picks the multipleVariants overload that takes a single Action, as opposed to any other
        // overload with the same name.
        val multipleVariantsMethod = publishingObj.javaClass.methods
            .firstOrNull { m ->
                m.name == "multipleVariants" &&
                m.parameterTypes.size == 1 &&
                Action::class.java.isAssignableFrom(m.parameterTypes[0])
            }!!

        @Suppress("UNCHECKED_CAST")
        val variantsAction = Action<Any> {
            try {
                val allVariantsMethod = javaClass.methods
                    .firstOrNull { it.name == "allVariants" }
                allVariantsMethod?.invoke(this)

                if (ctx.extension.withSourcesJar) {
                    val withSourcesJarMethod = javaClass.methods
                        .firstOrNull { it.name == "withSourcesJar" }
                    withSourcesJarMethod?.invoke(this)
                }
            } catch (e: Exception) {
                println("Error configuring multipleVariants: ${e.message}")
            }
        }

        // Registering the variants here is what later lets configurePublication find Android
        // components in afterEvaluate.
        multipleVariantsMethod.invoke(publishingObj, variantsAction)
        ctx.log.debug(
            """
            android {
                publishing {
                    显式定义发布变体，确保 components.find { ... } 以后能拿到数据
                    但是模块如果配置了flavor，AGP 8.0+ 要求必须使用完整的 {flavor}{BuildType} 名称，而不能只用 debug 或 release，会导致无法找到component，无法发布
                    multipleVariants {
                        allVariants()  // 发布所有变体
                        withSourcesJar()
                    }
            }
        """.trimIndent()
        )
    }

    private fun publishSingleVariant(androidExtension: Any, ctx: FalconContext) {
        val getPublishingMethod = androidExtension.javaClass.methods
            .firstOrNull { it.name == "getPublishing" }!!
        val publishingObj = getPublishingMethod.invoke(androidExtension)

        // Picks the two-parameter overload whose second parameter is an Action, so the variant
        // name can go first.
        val singleVariantMethod = publishingObj.javaClass.methods
            .firstOrNull { m ->
                m.name == "singleVariant" &&
                m.parameterTypes.size == 2 &&
                Action::class.java.isAssignableFrom(m.parameterTypes[1])
            }!!
        @Suppress("UNCHECKED_CAST")
        val variantAction = Action<Any> {
            if (ctx.extension.withSourcesJar) {
                val withSourcesJarMethod = javaClass.methods
                    .firstOrNull { it.name == "withSourcesJar" }
                withSourcesJarMethod?.invoke(this)
            }
        }
        // The variant name is fixed to debug, so only a component for that variant is requested.
        singleVariantMethod.invoke(publishingObj, "debug", variantAction)
        ctx.log.debug(
            """
            android {
                publishing {
                    显式定义发布变体，确保 components.find { ... } 以后能拿到数据
                    singleVariant("debug") { withSourcesJar() }
                    但是模块如果配置了flavor，AGP 8.0+ 要求必须使用完整的 {flavor}{BuildType} 名称，而不能只用 debug 或 release，会导致无法找到component，无法发布
                }
            }
        """.trimIndent()
        )
    }

    private fun configurePublication(project: Project) {
        project.extensions.getByType<PublishingExtension>().apply {
            publications {
                repositories {
                    maven {
                        // Publications of this project can target this repository by the name aar;
                        // its location is ctx.localRepoDir.
                        name = "aar"
                        setUrl(ctx.localRepoDir.path)
                    }
                }
                // Group and version are constants shared by every module; only artifactId varies,
                // derived from the project's identity path.
                register<MavenPublication>(FalconConstants.Aar.PUBLICATION_NAME) {
                    groupId = FalconConstants.Aar.GROUP
                    artifactId = project.identityPath().toAarArtifactId()
                    version = FalconConstants.Aar.VERSION

                    // A null result leads to a deferred lookup in afterEvaluate, where Android
                    // variant components registered above are looked for.
                    val component: SoftwareComponent? =
                        project.components.findByName("kotlin")
                            ?: project.components.findByName("java")
                    if (component == null) {
                        project.afterEvaluate {
                            // Chooses in order: a component whose name ends the build command,
                            // matched case-sensitively; the first whose name ends with debug in
                            // any case, e.g. freeDebug; otherwise the first component. With
                            // components debug and release and a command ending in release,
                            // release wins.
                            val c = components.firstOrNull { ctx.buildCommand.endsWith(it.name) }
                                ?: components.firstOrNull { it.name.endsWith("debug", ignoreCase = true) }
                                ?: components.firstOrNull()
                            if (c != null) {
                                from(wrapNoProjectDeps(c, ctx))
                                ctx.log.info("publisher: [${project.name}] component=${c.name} (deferred)".green)
                                // Returning here skips the exception below, which is thrown only
                                // when the project has no components at all.
                                return@afterEvaluate
                            }
                            throw IllegalAccessException(
                                """
                    publisher: [${project.name}] no component found !!!!
                    //补充配置
                    falcon {
                        multipleVariants = true
                    }
            """.trimIndent()
                            )
                        }
                    } else {
                        // Kotlin or Java components are present at this point, so no deferral is
                        // needed.
                        from(wrapNoProjectDeps(component, ctx))
                        ctx.log.info("publisher: [${project.name}] component=${component.name}".green)
                    }
                }
            }
        }
    }

    private fun hookPublishTask(project: Project) {

        // preBuild exists on Android modules, compileKotlin or compileJava on JVM modules; with
        // none of them, or without the publish task, nothing is hooked and no error is raised.
        val firstBuildTask =
            project.tasks.findByName("preBuild")
            ?: project.tasks.findByName("compileKotlin")
            ?: project.tasks.findByName("compileJava")
            ?: return
        val publishTask = project.tasks.findByName(FalconConstants.Aar.PUBLISH_TASK_NAME) ?: return

        // finalizedBy does not add a dependency: the publish task runs after the build task
        // whenever that task runs, even if it fails.
        firstBuildTask.finalizedBy(publishTask)
        ctx.log.info("publisher: [${project.name}] ${firstBuildTask.name} finalizedBy ${FalconConstants.Aar.PUBLISH_TASK_NAME}")
    }

    /**
     * 包装 SoftwareComponent，过滤 aar publication 中不必要的项目依赖。
     *
     * 过滤规则：
     * 1. 只保留 DefaultExternalModuleDependency，项目间依赖被去掉
     * 2. 去掉 group 为 aar 的依赖
     */
    @Suppress("UnstableApiUsage")
    private fun wrapNoProjectDeps(component: SoftwareComponent, ctx: FalconContext): SoftwareComponent {
        // The cast throws ClassCastException for components that do not implement
        // SoftwareComponentInternal.
        return FilteredSoftwareComponent(component as SoftwareComponentInternal, ctx)
    }

    @Suppress("UnstableApiUsage")
    private class FilteredSoftwareComponent(
        private val delegate: SoftwareComponentInternal,
        private val ctx: FalconContext
    ) : SoftwareComponentInternal {
        override fun getName(): String = delegate.name
        /**
         * Each call builds fresh wrappers around the delegate's current usages, so nothing is
         * cached between calls.
         */
        override fun getUsages(): Set<UsageContext> {
            return delegate.usages.map { original ->
                FilteredUsageContext(original, ctx)
            }.toMutableSet()
        }
    }

    @Suppress("UnstableApiUsage")
    private class FilteredUsageContext(
        private val delegate: UsageContext,
        private val ctx: FalconContext
    ) : UsageContext {
        override fun getName(): String {
            return delegate.name
        }

        override fun getDependencies(): Set<ModuleDependency> {
            // filterIsInstance drops project dependencies and any other ModuleDependency type; the
            // group check then drops the aar group. For example, an external library plus
            // project(":lib") yields only the library.
            return delegate.dependencies.filterIsInstance<DefaultExternalModuleDependency>().filter {
                it.group != FalconConstants.Aar.GROUP
            }.toMutableSet()
        }

        override fun getAttributes(): AttributeContainer {
            // In multiple-variant mode the Android attributes stay, since they tell variants
            // apart; otherwise they are hidden by the wrapper.
            return when {
                ctx.extension.multipleVariants -> delegate.attributes
                else -> NoBuildTypeAttributeContainer(delegate.attributes as AttributeContainerInternal)
            }
        }

        /**
         * Artifacts, constraints, capabilities and excludes pass through unchanged; only
         * dependencies and attributes are altered.
         */
        override fun getArtifacts(): Set<PublishArtifact> {
            return delegate.artifacts
        }

        override fun getDependencyConstraints(): Set<DependencyConstraint> {
            return delegate.dependencyConstraints
        }

        override fun getCapabilities(): Set<Capability> {
            return delegate.capabilities
        }

        override fun getGlobalExcludes(): Set<ExcludeRule> {
            return delegate.globalExcludes
        }
    }

    private class NoBuildTypeAttributeContainer(val attributeContainer: AttributeContainerInternal) :
        AttributeContainerInternal {

        @HiddenInDefinition
        override fun getAttributes(): AttributeContainer {
            return attributeContainer.attributes
        }

        /**
         * Only key listing is filtered, by substring of the attribute name:
         * com.android.build.api.attributes.BuildTypeAttr is dropped, while org.gradle.usage is
         * kept.
         */
        override fun keySet(): MutableSet<Attribute<*>?> {
            return attributeContainer.keySet()
                .filter { !it.name.contains("com.android.build.api.attributes") }
                .toMutableSet()
        }

        /**
         * asMap, getAttribute and contains still see every entry, including the Android ones
         * hidden from keySet.
         */
        override fun asMap(): Map<Attribute<*>, *> {
            return attributeContainer.asMap()
        }

        override fun getEntriesProvider(): Provider<Map<Attribute<*>, AttributeEntry<*>>> {
            return attributeContainer.entriesProvider
        }

        override fun asImmutable(): ImmutableAttributes {
            return attributeContainer.asImmutable()
        }

        /**
         * Writes go to the wrapped container and return its result, not this wrapper, so chained
         * calls continue on the unfiltered container.
         */
        override fun <T : Any> attribute(key: Attribute<T>, value: T): AttributeContainer {
            return attributeContainer.attribute(key, value)
        }

        /**
         * Same as attribute: the provider is stored on the wrapped container, which is also what
         * the call returns.
         */
        override fun <T : Any?> attributeProvider(
            key: Attribute<T>,
            provider: Provider<out T?>
        ): AttributeContainer {
            return attributeContainer.attributeProvider(key, provider)
        }

        @Incubating
        override fun addAllLater(other: AttributeContainer): AttributeContainer {
            // Also delegated: the entries of other are added to the wrapped container, and that
            // container is returned.
            return attributeContainer.addAllLater(other)
        }

        override fun <T : Any?> getAttribute(key: Attribute<T>): T? {
            return attributeContainer.getAttribute(key)
        }

        override fun isEmpty(): Boolean {
            return attributeContainer.isEmpty()
        }

        override fun contains(key: Attribute<*>): Boolean {
            return attributeContainer.contains(key)
        }

        @Incubating
        override fun <T : Named> named(type: Class<T>, name: String): T {
            // Creates the named value through the wrapped container; the filtering in keySet plays
            // no part here.
            return attributeContainer.named(type, name)
        }
    }
}
