/**
 * Places both imported annotations on the whole proxy service package declaration.
 */
@ReturnValuesAreNonnullByDefault
@MethodsAreNonnullByDefault
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.common.annotations.MethodsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;
