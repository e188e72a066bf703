/*
 * Serves an HTTP GET endpoint that reads the current licence from LicenseManager and copies its
 * status and fields into a LicenseInfo object, which becomes the response.
 */
package biz.brarorex.pcng.webservices.rest.api

import biz.brarorex.pcng.service.LicenseManager
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class LicenseInfoController @Autowired constructor (private val licenseManager: LicenseManager) {

    private val logger = KotlinLogging.logger {}

    companion object {
        const val PATH = "/internal/license"
    }

    @GetMapping(PATH)
    fun licenseInfo() : LicenseInfo {
        val licence = licenseManager.licenceWithoutChecks

        // The lambda form builds the message only when debug logging is enabled.
        logger.debug { "Getting license info: $licence" }

        val status = licence.status

        // Arguments are positional, so their order must match LicenseInfo's constructor
        // parameters.
        return LicenseInfo(
            status.isLicensed(),             
            status.getName(),           
            licence.edition,
            licence.licensedVersion, 
            licence.organizationName, 
            licence.customerReferenceNo,
            licence.isTrialLicense(),
            licence.issuedDate,
            licence.expiryDate,
            licence.gracePeriodExpiry,
            licence.supportExpiryDate,
            licence.updatesExpiryDate,
            licence.hasUnrestrictedExtras(),
            licence.extras
        )
    }
}
