/*
 * Loads a JasperReports XML template into a CustomReport, rejecting designs with scriptlets and
 * deriving an id and parameter flags; loader errors become CustomReportIsNotValid.
 */
@file:JvmName("CustomReportKt")

package biz.brarorex.pcng.service.customreports

import java.io.File
import java.sql.Timestamp

import net.sf.jasperreports.engine.JRException
import net.sf.jasperreports.engine.design.JasperDesign
import net.sf.jasperreports.engine.xml.JRXmlLoader

import org.apache.commons.codec.digest.DigestUtils

fun CustomReport(jasperTemplate: File, example: File? = null): CustomReport {
    return try {
        val design = JRXmlLoader.load(jasperTemplate)

        // The exception lists every scriptlet name and is not a JRException, so the catch below
        // lets it through unchanged.
        if (design.scriptlets.isNotEmpty()) throw CustomReportContainsScriptlets(design.scriptlets.map { it.name })

        // The id hashes only the file name, not its contents, so equal names give equal ids.
        CustomReport(
            DigestUtils.md5Hex(jasperTemplate.name),
            design.name,
            jasperTemplate,
            example,
            design.parametersOf()
        )
    } catch (e: JRException) {
        throw CustomReportIsNotValid(e.message ?: e.toString())
    }
}

private fun JasperDesign.parametersOf(): CustomReportParameters {
    // True only when both DATE_FROM and DATE_TO exist with a value class that accepts a Timestamp.
    val dateRangeSupported =
        parameters.any { it.name == "DATE_FROM" && it.valueClass.isAssignableFrom(Timestamp::class.java) } &&
            parameters.any { it.name == "DATE_TO" && it.valueClass.isAssignableFrom(Timestamp::class.java) }

    return CustomReportParameters(
        dateRangeSupported = dateRangeSupported
    )
}
