/*
 * Binds the Spring bean "diagnosticFileGenerator" for injection wherever a DiagnosticFileGenerator
 * is requested.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.diagnostics.DiagnosticFileGenerator;

public class DiagnosticFileGeneratorProvider extends AbstractBeanBinder<DiagnosticFileGenerator> {
    public DiagnosticFileGeneratorProvider() {
        super(DiagnosticFileGenerator.class, "diagnosticFileGenerator");
    }
}
