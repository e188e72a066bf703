/**
 * Sets package-wide nullness defaults: the JSR-305 annotation makes parameters non-null unless
 * annotated otherwise, alongside two project annotations for fields and return values.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.common.annotations.FieldsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
