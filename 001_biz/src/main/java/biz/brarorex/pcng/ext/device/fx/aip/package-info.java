/**
 * Applies the project's nonnull-by-default annotations for return values and methods to this whole
 * package.
 */
@ReturnValuesAreNonnullByDefault
@MethodsAreNonnullByDefault
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.common.annotations.MethodsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;
