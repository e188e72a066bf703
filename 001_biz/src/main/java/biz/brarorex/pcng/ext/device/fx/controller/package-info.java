/**
 * Annotates this package with EverythingIsNonnullByDefault from the common annotations package.
 */
@EverythingIsNonnullByDefault
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
