/*
 * Orders scan fields by their ids, and both comparators here share one rule in compareInternal.
 * One comparator reads ids from ScanJobField and the other from ScanJobDefinitionXML.ScanField.
 * Ids that start with "action." come first and are ordered among themselves by String.compareTo.
 * "type-field.subject" comes next, and every other id follows. Both comparators hold no state and
 * are Serializable, so a sorted collection built on them can be serialized.
 */
package biz.brarorex.pcng.domain.scan;

import com.papercut.server.lang.scan.ScanJobField;

import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class ScanFieldComparatorsFactory {

    private static final Pattern ACTION_FIELD_PATTERN = Pattern.compile("action\\..*");

    public static ScanJobFieldComparator scanJobField() {
        return new ScanJobFieldComparator();
    }

    public static ScanXMLFieldComparator scanXMLField() {
        return new ScanXMLFieldComparator();
    }

    private static class ScanJobFieldComparator implements Comparator<ScanJobField>, Serializable {

        private static final long serialVersionUID = 3624903487575356633L;


        @Override
        public int compare(final ScanJobField o1, final ScanJobField o2) {
            final String fieldId1 = o1.getId();
            final String fieldId2 = o2.getId();

            return compareInternal(fieldId1, fieldId2);
        }
    }

    private static class ScanXMLFieldComparator implements Comparator<ScanJobDefinitionXML.ScanField>, Serializable {

        private static final long serialVersionUID = -3766897672682764354L;

        @Override
        public int compare(final ScanJobDefinitionXML.ScanField o1, final ScanJobDefinitionXML.ScanField o2) {
            final String fieldId1 = o1.getId();
            final String fieldId2 = o2.getId();

            return compareInternal(fieldId1, fieldId2);
        }
    }

    /**
     * Two equal ids, including two null ids, give 0. A single null id makes Pattern.matcher throw
     * NullPointerException. For example, "action.b" against "x" gives -1, "x" against "action.b"
     * gives 1, and "type-field.subject" against "type-field.a" gives -1.
     */
    private static int compareInternal(final String fieldId1, final String fieldId2) {
        if (StringUtils.equals(fieldId1, fieldId2)) {
            return 0;
        }

        final boolean actionFieldId1 = ACTION_FIELD_PATTERN.matcher(fieldId1)
            .matches();

        if (actionFieldId1) {
            return ACTION_FIELD_PATTERN.matcher(fieldId2).matches() ? fieldId1.compareTo(fieldId2) : -1;
        }

        final boolean actionFieldId2 = ACTION_FIELD_PATTERN.matcher(fieldId2)
            .matches();

        if (actionFieldId2) {
            return 1;
        }

        // Ordinary fields that are neither action nor subject are ordered by their ids.
        return "type-field.subject".equals(fieldId1) ? -1
            : "type-field.subject".equals(fieldId2) ? 1 : fieldId1.compareTo(fieldId2);
    }
}
