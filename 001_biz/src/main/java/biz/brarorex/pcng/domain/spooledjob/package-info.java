/**
 * Applies the package-level default annotation to the spooled job package.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.domain.spooledjob;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
