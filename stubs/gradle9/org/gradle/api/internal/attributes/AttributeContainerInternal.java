// Compile-time stand-in: Gradle 8.11.1's AttributeContainerInternal plus Gradle 9's
// getEntriesProvider. Read by kotlinc only, never compiled or shipped.
package org.gradle.api.internal.attributes;

import java.util.Map;
import org.gradle.api.attributes.Attribute;
import org.gradle.api.attributes.AttributeContainer;
import org.gradle.api.provider.Provider;

public interface AttributeContainerInternal extends AttributeContainer {
    ImmutableAttributes asImmutable();

    Map<Attribute<?>, ?> asMap();

    Provider<Map<Attribute<?>, AttributeEntry<?>>> getEntriesProvider();
}
