package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.controller.Controller;

import jp.co.velralio.dsdk.panel.Font;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

/**
 * Radio button component which internally supports a key string.
 */
public class RadioButton extends PanelButton {

    private static final long serialVersionUID = 1L;
    /**
     * Selection is held only in the shape: isSelected compares against SELECTED_SHAPE, so any
     * other setShape call changes the reported state.
     */
    private static final Shape SELECTED_SHAPE = BaseDialog.BUTTON_SHAPE_GRAY;
    private static final Shape DESELECTED_SHAPE = Shape.COL_XS_N_02B;

    private final String key;

    /**
     * Constructor.
     * @param key the key to associate with this radio button
     * @param label the text label to display on the radio button
     * @param radioButtonGroup the group this radio button belongs to
     */
    public RadioButton(final String key, final String label,
            final RadioButtonGroup radioButtonGroup) {
        super(label);
        this.key = key;

        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Tapping an already selected button does nothing. Otherwise the group is told, by
                // key, to make this option the selected one.
                if (!isSelected()) {
                    Controller.getInstance().reportActivity("radioButton: " + label);
                    radioButtonGroup.setSelectedOption(key);
                }
            }
        });
        setFont(Font.F16);
        setAttributeColor(BaseDialog.BUTTON_COLOR);
        setShape(DESELECTED_SHAPE);
    }

    public boolean isSelected() {
        return SELECTED_SHAPE.equals(getShape());
    }

    public String getKey() {
        return key;
    }

    public void setSelected(boolean selected) {
        // The shape is set only when the state actually changes.
        if (selected != isSelected()) {
            setShape(selected ? SELECTED_SHAPE : DESELECTED_SHAPE);
        }
    }
}
