/*
 * Builds a row of RadioButton options from a key-to-label map and places it, under a 22-pixel
 * caption label, into the owner window. The constructor only creates the buttons, and nothing
 * appears until layout adds the label and controls. Editable groups give each option a button;
 * read-only groups draw a lock icon and only the selected option's label. The read-only label is
 * read from selectedOption when layout runs, so setSelectedOption should be called before layout
 * for a choice to appear. setSelectedOption keeps each button's selected flag and the
 * selectedOption field in step.
 */
package biz.brarorex.ricohmfd.gui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is not a panel in the traditional sense, it is a container for a combobox like
 * collection of panel buttons.  If the field is editable all the options are presented
 * as equal width buttons that allow selection, otherwise if read only mode only the
 * selected option is displayed.
 */
public class RadioButtonGroup implements Serializable
{
    private static final long serialVersionUID = 1;
    private static final Logger logger = Logger.getLogger(RadioButtonGroup.class);

    private static final int LABEL_VERTICAL_CENTERING_OFFSET = 3;
    private static final int LOCK_IMAGE_RIGHT_PADDING_PX = 10;

    private final boolean editable;
    private final Label label;
    private final List options = new ArrayList();
    /**
     * Set once per instance from BaseDialog, so every option button in the group shares one
     * height.
     */
    private final int OPTION_HEIGHT = BaseDialog.getButtonHeight();
    private RadioButton selectedOption;
    private final Window owner;


    public RadioButtonGroup(Window owner, String label, Map options, boolean editable) {
        this.owner = owner;
        this.label = BaseDialog.newLabel(label);
        this.editable = editable;
        addOptions(options);
    }


    /**
     * Map keys are unique, so at most one button matches and is selected while each other button
     * is cleared. A blank key changes nothing and is only logged.
     */
    public void setSelectedOption(String optionKey) {
        if (StringUtils.isNotBlank(optionKey)) {
            for (int i = 0; i < options.size(); i++) {
                RadioButton option = (RadioButton) options.get(i);
                if (StringUtils.equals(optionKey, option.getKey())) {
                    setOptionAsSelected(option);
                }
                else {
                    option.setSelected(false);
                }
            }
            repaintButtons();
        }
        else {
            logger.debug("No option set for blank option key for group: " + label.getText());
        }
    }


    public void layout(int x, int y, int width) {
        // The 22-pixel label height must stay equal to the constant used in getHeight, or callers
        // stacking groups will overlap them.
        label.setBounds(x, y, width, 22);
        owner.add(label);
        addOptionControls(x, y + label.getHeight(), width, OPTION_HEIGHT);
    }


    public String getSelectedKey() {
        if (selectedOption != null) {
            return (selectedOption.getKey());
        }
        return "";
    }


    /**
     * Caption row plus one option row, matching what layout places.
     */
    public int getHeight() {
        return 22 + OPTION_HEIGHT;
    }


    public boolean isEditable() {
        return (editable);
    }


    /**
     * The map's iteration order becomes the left-to-right order of the buttons.
     */
    private void addOptions(Map optionKeyValuePairs) {
        for (Iterator it = optionKeyValuePairs.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            String label = (String) entry.getValue();
            options.add(new RadioButton(key, label, this));
        }
    }


    private void setOptionAsSelected(RadioButton option) {
        option.setSelected(true);
        selectedOption = option;
    }


    private void addOptionControls(int x, int y, int width, int height) {
        // An empty map adds no controls, which also keeps addEditableOptions from dividing by
        // zero.
        if (!options.isEmpty()) {
            if (isEditable()) {
                addEditableOptions(x, y, width, height);
            }
            else {
                addReadOnlySelectedOption(x, y, width, height);
            }
        }
    }


    private void addReadOnlySelectedOption(int x, int y, int width, int height) {
        // Note only one option!
        ImageIcon lockImage = BaseDialog.loadIconFromFile("lock.bmp");
        // Centres the icon with integer division, shifted up by the offset; for example, height 60
        // and icon height 30 give (60 - 30 - 3) / 2 = 13, so iconY = y + 13.
        int iconY = y + (height - lockImage.getHeight() - LABEL_VERTICAL_CENTERING_OFFSET) / 2;
        lockImage.paintIcon(owner, x, iconY);
        // When nothing is selected, getSelectedOptionValue returns null and that is passed to
        // newLabel.
        Label selectedOption = BaseDialog.newLabel(getSelectedOptionValue());
        int optionLabelX = x + lockImage.getWidth() + LOCK_IMAGE_RIGHT_PADDING_PX;
        // The label takes the width left after the icon and its 10-pixel padding.
        int optionLabelWidth = width - lockImage.getWidth() - LOCK_IMAGE_RIGHT_PADDING_PX;
        selectedOption.setBounds(optionLabelX, y, optionLabelWidth, height);
        owner.add(selectedOption);
    }


    private String getSelectedOptionValue() {
        if (selectedOption != null) {
            return (selectedOption.getLabel());
        }
        return null;
    }


    private void addEditableOptions(int x, int y, int width, int height) {
        // The width is shared among all options, hidden ones included, so hidden options leave
        // empty space at the right. For example, 600 across 4 options gives 150 each, and with one
        // hidden the three visible buttons cover 450.
        int buttonWidth = width / options.size();
        int currentX = x;
        for (int i = 0; i < options.size(); i++) {
            RadioButton option = (RadioButton) options.get(i);
            if (option.isVisible()) {
                option.setBounds(currentX, y, buttonWidth, height);
                owner.add(option);
                // Advances by the width the button reports after setBounds, so each button starts
                // where the previous one ends.
                currentX += option.getWidth();
            }
        }
    }


    private void repaintButtons() {
        owner.repaint();
        for (int i = 0; i < options.size(); i++) {
            RadioButton option = (RadioButton) options.get(i);
            option.repaint();
        }
    }
}
