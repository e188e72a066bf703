/*
 * Loads a JRXML template into a CustomReport, turning scriptlets or load errors into its own
 * exceptions and recording whether the template takes a date range.
 */
package biz.brarorex.pcng.service.customreports

import java.io.File
import java.sql.Timestamp

import net.sf.jasperreports.engine.JRException
import net.sf.jasperreports.engine.design.JasperDesign
import net.sf.jasperreports.engine.xml.JRXmlLoader

import org.apache.commons.codec.digest.DigestUtils

fun CustomReport(jasperTemplate: File, example: File? = null): CustomReport {
    try {
        val design = JRXmlLoader.load(jasperTemplate)

        // Templates that declare scriptlets are rejected.
        if (design.scriptlets.isNotEmpty()) {
            throw CustomReportContainsScriptlets(design.scriptlets.map { it.name })
        }

        // The report id is derived from the template file name.
        val id = DigestUtils.md5Hex(jasperTemplate.name)
        return CustomReport(id, design.name, jasperTemplate, example, CustomReportParameters(design))
    } catch (e: JRException) {
        throw CustomReportIsNotValid(e.message ?: e.toString())
    }
}

private fun CustomReportParameters(design: JasperDesign): CustomReportParameters {
    // A parameter qualifies when its declared type is Timestamp or a supertype of it, such as
    // java.util.Date.
    val dateFrom = design.parameters.any { it.name == "DATE_FROM" && it.valueClass.isAssignableFrom(Timestamp::class.java) }
    // DATE_TO counts only when DATE_FROM also qualifies, so a template declaring just DATE_TO
    // yields false.
    val dateTo = dateFrom && design.parameters.any { it.name == "DATE_TO" && it.valueClass.isAssignableFrom(Timestamp::class.java) }

    return CustomReportParameters(dateTo)
}
