/*
 * Checks whether a charge-rate string is valid by trying the full parse with
 * ChargeRate.stringToList and turning success or failure into a boolean.
 */
package biz.brarorex.pcng.component.web;

import biz.brarorex.pcng.common.ChargeRate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ChargeRateValidator {
    private static final Logger logger = LoggerFactory.getLogger(ChargeRateValidator.class);

    public boolean isValidChargeRate(String chargeRateFormat) {
        try {
            // The parsed list is discarded, because only whether parsing throws matters.
            ChargeRate.stringToList(chargeRateFormat);
            return true;
        } catch (Exception e) {
            // Any exception counts as invalid and is logged only at debug level, so callers see
            // just false.
            logger.debug("Error parsing charge rates: {}.", chargeRateFormat, e);
            return false;
        }
    }

}
