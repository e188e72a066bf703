/*
 * Describes a report template and its optional example file, built either from given values or by
 * loading a JasperReports JRXML design. Loading rejects designs that declare scriptlets by
 * throwing CustomReportContainsScriptlets with their names, and turns any JRException into
 * CustomReportIsNotValid. All fields are final, and instances compare by all five of them.
 */
package biz.brarorex.pcng.service.customreports;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRScriptlet;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CustomReport {

    @NotNull
    private final String id;

    @NotNull
    private final String name;

    @NotNull
    private final File template;

    @Nullable
    private final File example;

    @NotNull
    private final CustomReportParameters parameters;

    public CustomReport(
        final @NotNull String id, final @NotNull String name, final @NotNull File template, final @Nullable File example,
        final @NotNull CustomReportParameters parameters) {
        this.id = id;
        this.name = name;
        this.template = template;
        this.example = example;
        this.parameters = parameters;
    }

    /**
     * The scriptlet check runs before any field is set, so a design with scriptlets never produces
     * an instance. That exception is unchecked, so it passes out of the JRException catch
     * untouched.
     */
    public CustomReport(final File jasperTemplate, final @Nullable File example) {
        try {
            JasperDesign design = JRXmlLoader.load(jasperTemplate);
            if (design.getScriptlets().length != 0) {
                throw new CustomReportContainsScriptlets(
                    Arrays.stream(design.getScriptlets()).map(JRScriptlet::getName).collect(Collectors.toList()));
            }

            // The id is the MD5 hex of the file name only, not its path or contents, so
            // "sales.jrxml" in two folders gets the same 32-character id, and editing the file
            // keeps the same id.
            this.id = DigestUtils.md5Hex(jasperTemplate.getName());
            this.name = design.getName();
            this.template = jasperTemplate;
            this.example = example;
            // Date-range support is derived from the parameters the design declares.
            this.parameters = new CustomReportParameters(design);
        } catch (JRException e) {
            // A JRException message can be null; toString then supplies the text, so
            // CustomReportIsNotValid always receives a non-null message.
            throw new CustomReportIsNotValid(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull File getTemplate() {
        return template;
    }

    public @Nullable File getExample() {
        return example;
    }

    public @NotNull CustomReportParameters getParameters() {
        return parameters;
    }

    @Override public String toString() {
        return "CustomReport(id=" + this.getId() + ", name=" + this.getName() + ", template=" + this.getTemplate()
                + ", example=" + this.getExample() + ", parameters=" + this.getParameters() + ")";
    }

    /**
     * Compares all five fields, matching hashCode, so two reports built from the same template
     * with different example files are not equal.
     */
    @Override
    public boolean equals(@Nullable final Object object) {
        if (object instanceof CustomReport) {
            CustomReport customReport = (CustomReport) object;
            return Objects.equals(id, customReport.getId()) &&
                Objects.equals(name, customReport.getName()) &&
                Objects.equals(template, customReport.getTemplate()) &&
                Objects.equals(example, customReport.getExample()) &&
                Objects.equals(parameters, customReport.getParameters());
        }
        return false;
    }

    @Override public int hashCode() {
        return Objects.hash(id, name, template, example, parameters);
    }
}
