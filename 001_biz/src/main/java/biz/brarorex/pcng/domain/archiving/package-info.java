@EverythingIsNonnullByDefault
package biz.brarorex.pcng.domain.archiving;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
