/*
 * Merges the authentication and pull-print port interfaces into one type that declares both sets
 * of operations.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import com.konicaminolta.service.extopenapi.AuthenticationServicePortTypes;
import com.konicaminolta.service.extopenapi.PullPrintServicePortTypes;

public interface DevicePortTypes extends AuthenticationServicePortTypes, PullPrintServicePortTypes  {
}
