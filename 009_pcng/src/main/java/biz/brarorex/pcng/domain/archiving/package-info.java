/**
 * Fields, parameters and return values here default to non-null; exceptions are marked
 * CheckForNull.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.domain.archiving;

import biz.brarorex.pcng.common.annotations.FieldsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
