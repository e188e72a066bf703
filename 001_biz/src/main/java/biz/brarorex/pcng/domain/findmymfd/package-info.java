/**
 * Treats parameters and return values in this package as non-null unless annotated otherwise.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package biz.brarorex.pcng.domain.findmymfd;

import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
