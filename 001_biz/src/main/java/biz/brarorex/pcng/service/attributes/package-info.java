/**
 * The annotation is declared once here for the whole package.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.service.attributes;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
