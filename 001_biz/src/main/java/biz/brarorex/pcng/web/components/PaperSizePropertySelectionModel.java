/*
 * Supplies the choices for a Tapestry paper-size drop-down, in list order. When asked, it first
 * lists the common sizes for the locale, then a null entry that shows as a dashed separator, then
 * the full list of sizes. Each option's value is the size name, and translateValue turns a
 * submitted name back into the size.
 */
package biz.brarorex.pcng.web.components;

import com.google.common.collect.Lists;
import com.papercut.server.lang.PaperSizeEnum;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;

public class PaperSizePropertySelectionModel implements IPropertySelectionModel
{
    private static final String SEPARATOR_LABEL = "----------------";
    private final List<PaperSizeEnum> _paperSizes;

    public PaperSizePropertySelectionModel(Locale locale, boolean includeCustomSize, boolean duplicateCommonSizesAtTop)
    {
        final List<PaperSizeEnum> paperSizes = Lists.newArrayList();
        if (duplicateCommonSizesAtTop)
        {
            // The common sizes are copied into the list ahead of the full list, so each of them
            // appears twice: once at the top and once in its usual place.
            final List<PaperSizeEnum> commonSizes = Lists.newArrayList(PaperSizeEnum.getCommonSizesFor(locale));
            paperSizes.addAll(0, commonSizes);
            // The null marks the separator row that getLabel, getValue and getOption each handle.
            paperSizes.add(null);
        }
        paperSizes.addAll(PaperSizeEnum.getEnumList());

        if (!includeCustomSize)   
        {
            // List.remove(Object) removes only the first CUSTOM it finds. If the common sizes
            // contain CUSTOM, the copy in the full list stays.
            paperSizes.remove(PaperSizeEnum.CUSTOM);
        }

        _paperSizes = Collections.unmodifiableList(paperSizes);
    }

    @Override
    public int getOptionCount()
    {
        return _paperSizes.size();
    }

    @Override
    public Object getOption(int index)
    {
        final PaperSizeEnum size = _paperSizes.get(index);
        if (size == null)
        {
            // Choosing the separator row returns the first entry, the first common size, so a
            // selection always maps to a real size.
            return _paperSizes.getFirst(); // Treat a NULL as the first Common size.
        }
        else
        {
            return _paperSizes.get(index);
        }
    }

    @Override
    public String getLabel(int index)
    {
        final PaperSizeEnum size = _paperSizes.get(index);
        if (size == null)
            return SEPARATOR_LABEL;
        return size.getDisplayName();
    }

    @Override
    public String getValue(int index)
    {
        final PaperSizeEnum size = _paperSizes.get(index);
        
        // The separator row has the value "", as it has no size name.
        if(size == null)
            return "";
        
        return size.getName();
    }

    @Override
    public Object translateValue(String value)
    {
        return PaperSizeEnum.getEnum(value);
    }
}
