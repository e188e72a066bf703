/*
 * Supplies the device web resources for the Toshiba module. It inherits the default behaviour and
 * overrides the script list so it holds one common script under the module's URI prefix.
 */
package biz.brarorex.pcng.ext.device.toshiba.resource;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.controller.Toshiba;

import com.papercut.device.web.resource.DefaultDeviceResources;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Toshiba
@Component
public class ToshibaDeviceResources extends DefaultDeviceResources {

    private final ToshibaDeviceManager manager;

    @Autowired
    public ToshibaDeviceResources(
            @Toshiba final com.papercut.device.web.Module module,
            final ToshibaDeviceManager manager){
        super(module);
        this.manager = manager;
    }


    public List<String> getJavaScriptSources(final HttpServletRequest request) {
        // With a URI prefix of "toshiba", this yields /device-web/js/toshiba/common.js. The
        // request is not consulted.
        return Collections.singletonList("/device-web/js/" + module.uriPrefix() + "/common.js");
    }


}
