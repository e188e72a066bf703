/*
 * Declares lookups of table option rows by source, search text and filter text, and processing of
 * template fields, plus a static check on which template sources count as site-server friendly.
 */
package biz.brarorex.pcng.service;

import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;

import java.util.List;

/**
 * Manages scan table fields.
 */
public interface ScanTableOptionManager {

    List<TableOptionRow> getRows(String source, String searchText, String filterText);

    List<Field> processFieldsForTemplate(List<Field> fields);


    /**
     * Compares case-insensitively with the names of just two sources, dropdown and users. Any
     * other source, including a null one, gives false.
     */
    static boolean isTemplateSiteServerFriendly(TableOptionTemplate template) {
        return TableOptionSource.DROPDOWN.getName().equalsIgnoreCase(template.getSource()) ||
                TableOptionSource.USERS.getName().equalsIgnoreCase(template.getSource());
    }

}
