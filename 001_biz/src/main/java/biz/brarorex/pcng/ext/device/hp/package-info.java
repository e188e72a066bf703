/**
 * Applies the package-wide non-null default annotation to every type here, including PaperSizeMap.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
