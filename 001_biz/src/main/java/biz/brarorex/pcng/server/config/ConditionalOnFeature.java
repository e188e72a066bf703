/*
 * Annotation that lets Spring register the marked class or bean method only when FeatureCondition
 * matches, with the required feature given as value().
 */
package biz.brarorex.pcng.server.config;

import com.papercut.server.lang.feature.PaperCutFeatures;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(FeatureCondition.class)
public @interface ConditionalOnFeature {
    PaperCutFeatures value();
}
