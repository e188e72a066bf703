package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList.SelectablePrinterCategory;
import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Interface used to define a Strategy for categorising printers.
 *
 * @param <T> the type of objects to categorise. Must extend from {@link SelectableId}.
 */
public interface SelectablePrinterCategorizer<T extends SelectableId> {

    /**
     * Categorize a list of objects.
     *
     * @param objects to be categorized.
     * @return map with category id as key and {@link SelectablePrinterCategory} objects.
     */
    Map<String, SelectablePrinterCategory<T>> categorize(List<T> objects);

    /**
     * Puts each printer into the category of the first filter it matches; filters and category ids
     * are paired by index.
     */
    default Map<String, SelectablePrinterCategory<T>> applyCategories(
            final List<T> printers,
            final List<SelectablePrinterCategoryIdLabel> categoryIds,
            final List<Predicate<T>> filters) {

        // A new set of categories is made on every call, one per id and in the same order,
        // including categories that end up empty.
        List<SelectablePrinterCategory<T>> categories = new ArrayList<>();
        categoryIds.forEach(s -> categories.add(
                new SelectablePrinterCategory<>(SelectablePrinterCategoryIdLabel.of(s.getId(), s.getLabel()))));

        for (T printer : printers) {
            // Filters are paired with categories by index, so there must be no more filters than
            // category ids. Each printer goes to the first filter it matches; a printer that
            // matches none appears in no category.
            for (int i = 0; i < filters.size(); i++) {
                Predicate<T> filter = filters.get(i);
                if (filter.test(printer)) {
                    categories.get(i).addPrinter(printer);
                    break;
                }
            }
        }
        return categories.stream()
                .collect(Collectors.toMap(cat -> cat.getIdLabel().getId(), Function.identity(), (val, valNew) -> valNew, LinkedHashMap::new));
    }
}
