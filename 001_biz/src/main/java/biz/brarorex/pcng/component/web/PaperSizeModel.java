/*
 * Builds a paper-size selection model whose values are the known paper sizes preceded by a null
 * entry. Each label is the size's display name, or an empty label for the null.
 */
package biz.brarorex.pcng.component.web;

import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.papercut.server.lang.PaperSizeEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.springframework.stereotype.Component;

@Component
public class PaperSizeModel {

    public IPropertySelectionModel getPaperSizeModel() {
        final List<PaperSizeEnum> paperSizes = new ArrayList<>(PaperSizeEnum.getEnumList().size() + 1);

        // Add a blank as first item
        paperSizes.addFirst(null);
        // Add rest of the values
        paperSizes.addAll(1, PaperSizeEnum.getEnumList());

        final List<String> paperSizeLabels = new ArrayList<>(paperSizes.size());
        for (PaperSizeEnum paperSizeEnum : paperSizes) {
            if (paperSizeEnum == null) {
                paperSizeLabels.add("");
                continue;
            }
            paperSizeLabels.add(paperSizeEnum.getDisplayName());
        }

        return new ValueAndLabelSelectionModel(paperSizes, paperSizeLabels);
    }
}
