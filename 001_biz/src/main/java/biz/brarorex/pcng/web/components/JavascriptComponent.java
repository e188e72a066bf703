package biz.brarorex.pcng.web.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component class whose script (the path given as value) the admin border loads
 * automatically when the component is on the page.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JavascriptComponent {

    /**
     * @return the path of the component's script
     */
    String value();
}
