/*
 * Exception carrying the names of scriptlets found in a rejected template.
 */
package biz.brarorex.pcng.service.customreports

class CustomReportContainsScriptlets(val scriptletNames: List<String>) : RuntimeException()
