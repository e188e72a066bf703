/**
 * Applies the package-wide non-null default annotations for methods and return values.
 */
@MethodsAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.annotations.MethodsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;
