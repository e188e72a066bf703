/**
 * Declares non-null defaults for methods and return values throughout this package.
 */
@MethodsAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.service.usertoken;

import biz.brarorex.pcng.common.annotations.MethodsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;
