/*
 * Declares on a type a mapping from attribute names to domain classes, and AttributeHelper turns
 * that declaration into a map from name to class.
 */
package biz.brarorex.pcng.service.attributes;

import biz.brarorex.pcng.domain.Domain;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectIdAttributes {

    ObjectIdAttribute[] mappings();

    class AttributeHelper extends AnnotationHelper {

        public static Map<String, Class<? extends Domain>> getObjectIdAttributes(final Class<?> clazz) {

            ObjectIdAttributes targetAnnotation = clazz.getAnnotation(ObjectIdAttributes.class);

            // This annotation is not marked @Inherited, so a superclass's mappings are not found,
            // and an unannotated class gets an empty immutable map.
            if (targetAnnotation == null) {
                return ImmutableMap.of();
            }

            Set<ObjectIdAttribute> objectIdAttributes = Stream.of(targetAnnotation)
                    .flatMap(attributes -> Arrays.stream(attributes.mappings())).collect(Collectors.toSet());

            // The set has already merged identical mappings, but two different mappings with the
            // same name make uniqueIndex throw IllegalArgumentException.
            Map<String, ObjectIdAttribute> objectIdAttributeMap = Maps
                    .uniqueIndex(objectIdAttributes, ObjectIdAttribute::name);

            // Returns a view keyed by name; for example, a mapping named "a" with objectClass X
            // gives {"a" -> X}.
            return Maps.asMap(objectIdAttributeMap.keySet(),
                    (attributeName) -> objectIdAttributeMap.get(attributeName).objectClass());
        }
    }

}
