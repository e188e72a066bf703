package biz.brarorex.pcng.service.customreports

import java.io.File
import java.util.Date
import net.sf.jasperreports.engine.JRException
import net.sf.jasperreports.engine.design.JasperDesign
import net.sf.jasperreports.engine.xml.JRXmlLoader
import org.apache.commons.codec.digest.DigestUtils

/**
 * Simple Constructor to parse a Jasper Template file for its parameters. Also creates an id for the template
 * based on the filename.
 */
fun CustomReport(jasperTemplate: File, example: File? = null): CustomReport {
    try {
        val design = JRXmlLoader.load(jasperTemplate)

        // for now we do not accept any reports with scriptlets
        design.scriptlets.let {
            if (it.isNotEmpty())
                throw CustomReportContainsScriptlets(it.map { it.name })
        }

        // generate an id for the report from the file name
        val uuid = DigestUtils.md5Hex(jasperTemplate.name)

        return CustomReport(uuid, design.name, jasperTemplate, example,
                CustomReportParameters(design))
    } catch (ex: JRException) {
        // Re-throw the exception as a CustomReportIsNotValid
        throw CustomReportIsNotValid(ex.message?:ex.toString())
    }
}

/**
 * Given a parsed jasper template check if we have support for specific parameters.
 *
 * Here is the list of specially supported parameter elements:
 *
 * Date Range Parameters (DATE_FROM & DATE_TO) are supported if the parameter name and class are found
 */
private fun CustomReportParameters(design: JasperDesign) =
        CustomReportParameters( design.parameters.run {
            any { it.name == "DATE_FROM" && it.valueClass == Date::class.java } &&
            any { it.name == "DATE_TO" && it.valueClass == Date::class.java }
        } )
