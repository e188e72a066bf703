/**
 * Applies the nonnull-by-default annotation to every class in this package.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.delivery.cloud;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
