/**
 * Annotates the whole package with EverythingIsNonnullByDefault through its package declaration.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.service.impl.emailprinting;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
