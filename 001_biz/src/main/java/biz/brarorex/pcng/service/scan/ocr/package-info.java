/**
 * Applies EverythingIsNonnullByDefault package-wide, so nullable members must carry an explicit
 * Nullable annotation.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
