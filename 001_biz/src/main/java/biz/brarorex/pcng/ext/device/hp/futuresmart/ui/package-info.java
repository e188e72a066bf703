@EverythingIsNonnullByDefault
package biz.brarorex.pcng.ext.device.hp.futuresmart.ui;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
