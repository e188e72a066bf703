/**
 * Declares fields, parameters and return values in this package non-null unless annotated
 * otherwise.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.domain.event;

import biz.brarorex.pcng.common.annotations.FieldsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
