/*
 * Spring condition that reads the ConditionalOnFeature annotation on the element, takes its value
 * as a PaperCutFeatures constant, and matches when that feature reports itself active.
 */
package biz.brarorex.pcng.server.config;

import com.papercut.server.lang.feature.PaperCutFeatures;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the feature named by {@link ConditionalOnFeature} is active.
 */
public class FeatureCondition implements Condition {

    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
        final Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnFeature.class.getName());
        // An element without the annotation gives null attributes, and then the condition does not
        // match.
        return attributes != null && ((PaperCutFeatures) attributes.get("value")).isActive();
    }
}
