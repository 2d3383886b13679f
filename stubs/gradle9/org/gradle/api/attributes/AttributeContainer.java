// Compile-time stand-in: Gradle 8.11.1's AttributeContainer plus the two Gradle 9 members that
// AarPublisher.NoBuildTypeAttributeContainer overrides. Read by kotlinc only, never compiled or
// shipped; at run time Gradle's own interface is used.
package org.gradle.api.attributes;

import java.util.Set;
import javax.annotation.Nullable;
import org.gradle.api.Named;
import org.gradle.api.provider.Provider;

public interface AttributeContainer extends HasAttributes {
    Set<Attribute<?>> keySet();

    <T> AttributeContainer attribute(Attribute<T> key, T value);

    <T> AttributeContainer attributeProvider(Attribute<T> key, Provider<? extends T> provider);

    AttributeContainer addAllLater(AttributeContainer other);

    @Nullable
    <T> T getAttribute(Attribute<T> key);

    boolean isEmpty();

    boolean contains(Attribute<?> key);

    <T extends Named> T named(Class<T> type, String name);
}
