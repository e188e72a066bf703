package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

/**
 * This toggle button is used in a similar way to a checkbox. Namely a button
 * with label is shown and then a second button to the right that indicates the
 * state.
 */
public class ToggleButton
{
    private final Window _window;
    private final PanelButton _labelButton;
    private final PanelButton _stateButton;
    private boolean _state;


    /**
     * Create a button
     * @param window  window the button will be added to
     * @param label   button label
     * @param initialState  initial state (on/off)
     */
    public ToggleButton(Window window, final String label, boolean initialState)
    {
        // The icon set is chosen by panel size and loaded separately for each button.
        final boolean useSmallIcon = ClientConfig.getInstance().isDevicePanelSmall();     
        _iconFalse = BaseDialog.loadIconFromFile(useSmallIcon ? "checkbox-small.bmp" : "checkbox.bmp");
        _iconTrue = BaseDialog.loadIconFromFile(useSmallIcon ? "checkbox-tick-small.bmp" : "checkbox-tick.bmp");

        _window = window;
        _labelButton = BaseDialog.newButton(label);
        // The state button starts with the icon for initialState. getIcon does not read _state, so
        // setting _state afterwards is fine.
        _stateButton = BaseDialog.newImageButton(getIcon(initialState));
        _stateButton.setAttributeColor(BaseDialog.newAttributeColor(Color.BLACK, Color.WHITE));
        _stateButton.setShape(BaseDialog.BUTTON_SHAPE_NONE);
        _stateButton.setHorizontalAlignment(HorizontalAlignment.LEFT);
        _state = initialState;

        // Shared by both buttons, so tapping the label or the box flips the state, reports the tap
        // and redraws the icon.
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                boolean state = !_state;
                reportActivity("toggle to " + state + ": " + label);
                setState(state);
            }
        };

        _labelButton.addActionListener(listener);
        _stateButton.addActionListener(listener);
    }


    /**
     * Position the buttons and add to the container
     *
     * @param x              x position
     * @param y              y position
     * @param minLabelWidth  minimum label width
     * @param width          field with
     * @param height         field height
     */
    public void layout(int x, int y, int minLabelWidth, int width, int height)
    {
        int space = BaseDialog.getSpace();
        // For example, width 760 with minLabelWidth 304 gives a label of max(304, 253) = 304.
        int labelWidth = Math.max(minLabelWidth, width / 3);
        _labelButton.setBounds(x, y, labelWidth, height);
        _window.add(_labelButton);
        // The state button is square, height by height, one space to the right of the label. The
        // rest of the given width is not used.
        _stateButton.setBounds(x + labelWidth + space, y, height, height);
        _window.add(_stateButton);
    }


    /**
     * Position the buttons and add to the container
     *
     * @param x         x position
     * @param y         y position
     * @param width     field with
     * @param height    field height
     */
    public void layout(int x, int y, int width, int height)
    {
        // With a minimum of 0, the label is always a third of the width.
        layout(x, y, 0, width, height);
    }


    /**
     * If the toggle button is on or off.
     *
     * @return  state
     */
    public boolean getState()
    {
        return _state;
    }


    /**
     * Set the new button state.
     *
     * @param state desired state
     */
    public void setState(boolean state)
    {
        _state = state;
        updateDisplay();
    }


    /**
     * Set button visible or hidden.
     * @param visible  set to <code>true</code> for visible otherwise hidden.
     */
    public void setVisible(boolean visible)
    {
        _labelButton.setVisible(visible);
        _stateButton.setVisible(visible);
    }


    //*************************************************************************

    // The data used for the toggle buttons
    private final ImageIcon _iconFalse;
    private final ImageIcon _iconTrue;

    // Get the right icon
    private ImageIcon getIcon(boolean state)
    {
        return state ? _iconTrue : _iconFalse;
    }


    // Helper
    private void reportActivity(String reason)
    {
        Controller controller = Controller.getInstance();
        if (controller != null) {
            controller.reportActivity(reason);
        }
    }


    // Refresh the button
    private void updateDisplay()
    {
        // The icon is swapped before the repaint so the new state is the one drawn.
        _stateButton.setIcon(getIcon(_state));
        _stateButton.repaint();
    }
}
