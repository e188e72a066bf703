/**
 * Declares package-wide nullness default annotations that apply to every type in this package.
 */
@MethodsAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.service.userSync;

import biz.brarorex.pcng.common.annotations.MethodsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;
