/**
 * Makes fields, parameters and return values across the package non-null by default, so nullable
 * ones need explicit annotations.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.common.annotations.FieldsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
