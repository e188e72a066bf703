/**
 * Makes parameters non-null by default across this package, alongside
 * ReturnValuesAreNonnullByDefault.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
