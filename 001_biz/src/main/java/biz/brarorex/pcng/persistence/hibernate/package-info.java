/**
 * Sets package-wide nullness defaults: parameters count as nonnull unless annotated otherwise,
 * plus a return-value default.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
