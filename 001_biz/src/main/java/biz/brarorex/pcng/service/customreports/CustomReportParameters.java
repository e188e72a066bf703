/*
 * Records whether a report design can take a date range. The flag is derived once from the
 * declared parameters and is the only state used for equality and hashing.
 */
package biz.brarorex.pcng.service.customreports;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Objects;

import net.sf.jasperreports.engine.design.JasperDesign;

import org.jetbrains.annotations.Nullable;

public final class CustomReportParameters {

    private final boolean dateRangeSupported;

    /**
     * Default for reports not loaded from a design: no date range.
     */
    public CustomReportParameters() {
        this.dateRangeSupported = false;
    }

    /**
     * True only when both DATE_FROM and DATE_TO exist and each can hold a Timestamp. A
     * java.util.Date or Object parameter qualifies, but a String one does not, and a design with
     * only DATE_FROM gives false.
     */
    public CustomReportParameters(final JasperDesign design) {
        this.dateRangeSupported =
                Arrays.stream(design.getParameters())
                .anyMatch(it -> "DATE_FROM".equals(it.getName()) &&
                                it.getValueClass().isAssignableFrom(Timestamp.class))
                &&
                Arrays.stream(design.getParameters())
                .anyMatch(it -> "DATE_TO".equals(it.getName()) &&
                                it.getValueClass().isAssignableFrom(Timestamp.class));
    }

    public boolean getDateRangeSupported() {
        return dateRangeSupported;
    }

    @Override
    public String toString() {
        return "CustomReportParameters(dateRangeSupported=" + this.getDateRangeSupported() + ")";
    }

    @Override
    public boolean equals(@Nullable final Object object) {
        if (object instanceof CustomReportParameters) {
            return Objects.equals(
                this.dateRangeSupported,
                ((CustomReportParameters) object).getDateRangeSupported()
            );
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDateRangeSupported());
    }
}
