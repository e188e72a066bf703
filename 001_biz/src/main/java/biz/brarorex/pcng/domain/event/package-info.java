/**
 * Applies the project's non-null-by-default annotation to this whole event package.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.domain.event;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
