/*
 * Turns a table option template into the matching TableOption by looking up a builder keyed on the
 * template's source. CSV templates go through the shared cache, with the template data as the file
 * name, while dropdown and user templates get a new instance on each call.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.UserManager;

import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;

import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TableOptionFactory {

    private final Map<TableOptionSource, Function<TableOptionTemplate, TableOption>> sourceHandlers;

    @Autowired
    public TableOptionFactory(TableOptionCsvCache tableOptionCsvCache, UserManager userManager) {
        this.sourceHandlers = Map.of(
            TableOptionSource.CSV,
            t -> tableOptionCsvCache.get(t.getData()),
            TableOptionSource.DROPDOWN,
            t -> new TableOptionDropdown(t.getLabel(), t.getData()),
            TableOptionSource.USERS,
            t -> new TableOptionUsers(t.getData(), userManager)
        );
    }

    /**
     * A source that has no builder in the map is rejected with IllegalArgumentException, and the
     * message names the raw source value.
     */
    public TableOption get(TableOptionTemplate template) {
        TableOptionSource tableSource = template.getSourceEnum();
        Function<TableOptionTemplate, TableOption> source = sourceHandlers.get(tableSource);
        if (source != null) {
            return source.apply(template);
        }
        throw new IllegalArgumentException("Unsupported table option source: " + template.getSource());
    }
}
