package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceIdWrapper;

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
 * Marks a class as controller for the {@code Toshiba}.
 * <p>
 * Also makes the bean a singleton.
 * <p>
 * This is bean is also subject to validation.
 *
 * @see DeviceId
 * @see ExtendParameterValidation
 * @see ToshibaDeviceIdWrapper
 * @see Toshiba
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Toshiba
@Controller
@Validated
@RequestMapping("/toshiba")
@ExtendParameterValidation(constraint = DeviceId.class, wrapper = ToshibaDeviceIdWrapper.class, transactional = true)
public @interface ToshibaController {
}
