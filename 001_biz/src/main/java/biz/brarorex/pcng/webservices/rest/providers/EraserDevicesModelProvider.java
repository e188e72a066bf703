/*
 * Passes AbstractBeanBinder the EraserDevicesModel type with a bean name that differs from the
 * type's own name.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import com.papercut.server.lang.ext.device.EraserDevicesModel;

public class EraserDevicesModelProvider extends AbstractBeanBinder<EraserDevicesModel> {

    public EraserDevicesModelProvider() {
        super(EraserDevicesModel.class, "toshibaEraserManager");
    }
}
