/**
 * Makes return values in this package non-null by default.
 */
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.service.userSync.gsuite;

import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;
