/**
 * Marks the delivery package with the EverythingIsNonnullByDefault annotation.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
