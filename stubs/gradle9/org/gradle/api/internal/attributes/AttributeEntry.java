// Compile-time stand-in for Gradle 9's AttributeEntry. Read by kotlinc only, never compiled or shipped.
package org.gradle.api.internal.attributes;

public interface AttributeEntry<T> {
}
