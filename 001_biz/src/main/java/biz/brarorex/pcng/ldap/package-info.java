/**
 * Marks parameters and return values throughout this package as nonnull by default.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
