/*
 * Maps scan template fields onto a fixed set of five advanced field kinds, built on the
 * commons-lang Enum pattern. Kinds can be looked up by name, with null or empty names falling back
 * to TEXT. They can also be derived from a Field by pairing its lowercased template name with its
 * table source.
 */
package biz.brarorex.pcng.domain.scanaction;

import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Strings;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AdvancedFieldType extends org.apache.commons.lang.enums.Enum {
    public static final AdvancedFieldType TEXT = new AdvancedFieldType("TEXT");
    public static final AdvancedFieldType NUMBER = new AdvancedFieldType("NUMBER");
    public static final AdvancedFieldType TABLE_CSV = new AdvancedFieldType("TABLE_CSV");
    public static final AdvancedFieldType TABLE_USERS = new AdvancedFieldType("TABLE_USERS");
    public static final AdvancedFieldType TABLE_DROPDOWN = new AdvancedFieldType("TABLE_DROPDOWN");
    /**
     * The key is (lowercased template name, table source); non-table fields use an empty source.
     * Map.of rejects duplicate keys at class initialisation, so each pair must stay unique.
     */
    private static final Map<Pair<String, String>, AdvancedFieldType> FIELD_TYPE_MAP = Map.of(
            Pair.from("NUMBER".toLowerCase(), ""), NUMBER,
            Pair.from("TEXT".toLowerCase(), ""), TEXT,
            Pair.from("TABLE_TEMPLATE".toLowerCase(), TableOptionSource.CSV.getName()), TABLE_CSV,
            Pair.from("TABLE_TEMPLATE".toLowerCase(), TableOptionSource.DROPDOWN.getName()), TABLE_DROPDOWN,
            Pair.from("TABLE_TEMPLATE".toLowerCase(), TableOptionSource.USERS.getName()), TABLE_USERS
    );
    private static final long serialVersionUID = 2412152865844106774L;

    public AdvancedFieldType(String name) {
        super(name);
    }

    /**
     * Null or empty names give TEXT. Any other name is resolved by the commons-lang name lookup,
     * which returns null when no constant has that name.
     */
    public static AdvancedFieldType getAdvancedFieldType(String name) {
    	if (Strings.isNullOrEmpty(name)) {
    		return getDefault();
    	}
        return (AdvancedFieldType) getEnum(AdvancedFieldType.class, name);
    }

    public static AdvancedFieldType getDefault() {
        return TEXT;
    }

    /**
     * Only TableOptionTemplate fields contribute a source; all others use "". For example, a
     * template name "Number" lowercases to "number", pairs with "", and resolves to NUMBER. The
     * source is matched case-sensitively, and any unmatched pair falls back to TEXT.
     */
    public static AdvancedFieldType getAdvancedFieldFromField(@NotNull Field field) {
        String templateName = field.getTemplateName().toLowerCase();
        final String source = field instanceof TableOptionTemplate ?
                ((TableOptionTemplate) field).getSource() :
                "";
        return FIELD_TYPE_MAP.getOrDefault(Pair.from(templateName, source), TEXT);
    }
}
