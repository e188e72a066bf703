/**
 * Marks fields, parameters and return values in this package as non-null unless stated otherwise.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.annotations.FieldsAreNonnullByDefault;
import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
