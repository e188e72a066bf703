/*
 * Carries license status for the REST API as an immutable Jackson payload. Null and empty fields
 * are left out of the output, and dates are written as strings.
 */
package biz.brarorex.pcng.webservices.rest.api

import biz.brarorex.pcng.util.ApplicationEdition

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonInclude

import java.util.Date

/**
 * NON_EMPTY drops null dates, empty strings and an empty extras map from the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
data class LicenseInfo (
    val licensed:             Boolean,
    val status:               String,
    val edition:              ApplicationEdition? = ApplicationEdition.NG,
    val licensedVersion:      Int,
    val organizationName:     String,
    val customerReferenceNo:  String,
    val trialLicense:         Boolean,

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    val issuedDate:           Date,

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    val expiryDate:           Date?,

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    val gracePeriodExpiryDate:Date?,

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    val supportExpiryDate:    Date?,

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    val updatesExpiryDate:    Date?,

    val unrestrictedExtras:   Boolean,
    val extras:               Map<String, String>
)
