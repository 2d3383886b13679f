// Compile-time stand-in for Gradle 9's HiddenInDefinition. Read by kotlinc only, never compiled or shipped.
package org.gradle.declarative.dsl.model.annotations;

public @interface HiddenInDefinition {
}
