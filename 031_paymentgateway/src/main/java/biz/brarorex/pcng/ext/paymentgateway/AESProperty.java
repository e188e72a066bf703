package biz.brarorex.pcng.ext.paymentgateway;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static String field of a gateway plugin naming a config key whose value is held
 * AES-encrypted (found by the plugin manager's AES plugins through reflection).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface AESProperty {
}
