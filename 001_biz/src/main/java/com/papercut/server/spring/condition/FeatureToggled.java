package com.papercut.server.spring.condition;

import com.papercut.server.lang.feature.PaperCutFeatures;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method, or every method of a class, as guarded by a feature toggle. While the feature is
 * off, AspectConfig.FeaturesAspect skips the call and returns the default value of the method's
 * return type instead.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface FeatureToggled {

    /**
     * The feature that must be active for the call to go ahead.
     */
    PaperCutFeatures value();
}
