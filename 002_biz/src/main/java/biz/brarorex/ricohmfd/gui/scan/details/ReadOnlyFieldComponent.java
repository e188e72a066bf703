package biz.brarorex.ricohmfd.gui.scan.details;

import biz.brarorex.extdevice.client.scan.ScanActionField;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;

/**
 * Display a single field in a read only mode at the given location split into
 * two columns; the label and the value. The label takes a third of the width,
 * the value takes the rest after a space.
 * 
 * The height of the component is calculated from the necessary lines to display
 * the text.
 * 
 * If maxLinesToWrap is specified then the text will be wrapped to the specified
 * number of lines. This is useful when you know the upper limit of the line
 * height you want the component to take up (for example, the number of lines
 * that will fit on the screen).
 */
public class ReadOnlyFieldComponent {

    public static final int LINE_HEIGHT = BaseDialog.LABEL_AREA_LINE_HEIGHT;

    private final Window window;
    private final int labelWidth;
    private final int valueWidth;
    private final LabelArea label;
    private final LabelArea value;

    public ReadOnlyFieldComponent(Window window, ScanActionField scanActionField, int width, int maxLinesToWrap) {
        this.window = window;
        // The label column gets a third of the width, rounded down. For example, a width of 470
        // gives a 156-pixel label and a value column of 470 - space - 156.
        labelWidth = width / 3;
        label = createCenteredLabelArea(scanActionField.getLabel(), labelWidth, maxLinesToWrap);

        // Only the value has backslashes replaced. The label text is used as given.
        String escapedValue = RicohUtils.replaceBackslash(scanActionField.getValue());
        valueWidth = width - BaseDialog.getSpace() - labelWidth;
        value = BaseDialog.newLabelArea(escapedValue, valueWidth, maxLinesToWrap);
    }

    public void layout(int x, int y) {
        // Bounds are set to the full row height, matching the step callers take via getHeight.
        label.setBounds(x, y, labelWidth, getHeight());
        window.add(label);
        // The value column starts after the label's actual width plus one space.
        int fieldValueXPos = x + label.getWidth() + BaseDialog.getSpace();
        value.setBounds(fieldValueXPos, y, valueWidth, getHeight());
        window.add(value);
    }

    /**
     * Uses the taller of the two columns, so the row fits whichever side wraps to more lines.
     */
    public int getHeight() {
        return LINE_HEIGHT * getMaximumNumberOfLines();
    }

    private int getMaximumNumberOfLines() {
        return Math.max(value.getRows(), label.getRows());
    }

    private LabelArea createCenteredLabelArea(String text, int width, int maxLinesToWrap) {
        LabelArea labelArea = BaseDialog.newLabelArea(text, width, maxLinesToWrap);
        BaseDialog.centerLines(labelArea, width);
        return labelArea;
    }
}
