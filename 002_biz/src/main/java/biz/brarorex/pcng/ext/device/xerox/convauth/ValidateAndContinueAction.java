package biz.brarorex.pcng.ext.device.xerox.convauth;

import com.xerox.webservices.office.smart_auth._1.AbortException_Exception;
import com.xerox.webservices.office.smart_auth._1.ValidateAndContinueResponse;

/**
 * What the workflow does next when the user answers a screen (for example Yes or No on a
 * confirmation message). The session keeps the pending actions until the device reports the
 * answer.
 */
@FunctionalInterface
public interface ValidateAndContinueAction {

    ValidateAndContinueResponse handle(ConvAuthSession session) throws AbortException_Exception;
}
