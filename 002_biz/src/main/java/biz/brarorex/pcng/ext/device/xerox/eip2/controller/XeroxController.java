/*
 * Composed annotation: putting it on a class makes it a Spring controller tagged @Xerox, with
 * method validation, routed under "/xerox". DeviceId parameters are validated through
 * XeroxDeviceIdWrapper in a transaction.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceIdWrapper;

import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.validation.ExtendParameterValidation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * RUNTIME retention keeps the meta-annotations visible to Spring's scanning; TYPE limits use to
 * classes.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Xerox
@Controller
@Validated
@RequestMapping("/xerox")
@ExtendParameterValidation(constraint = DeviceId.class, wrapper = XeroxDeviceIdWrapper.class, transactional = true)
public @interface XeroxController {
}
