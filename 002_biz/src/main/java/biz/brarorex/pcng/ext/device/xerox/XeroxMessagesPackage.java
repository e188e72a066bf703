/*
 * Marker bean that registers a Xerox-qualified DeviceMessagesPackage with Spring and adds no
 * members.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.device.web.resource.DeviceMessagesPackage;

import org.springframework.stereotype.Component;

@Xerox
@Component
public class XeroxMessagesPackage implements DeviceMessagesPackage {
}
