/*
 * Joins the authentication and pull-print port interfaces so one reference offers both services'
 * operations.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

import com.konicaminolta.service.extopenapi.AuthenticationServicePortTypes;
import com.konicaminolta.service.extopenapi.PullPrintServicePortTypes;

public interface DevicePortTypes extends AuthenticationServicePortTypes, PullPrintServicePortTypes {
}
