package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is not a panel in the traditional sense, it is a container for a label/button
 * combination that allows editing of textual data via the onscreen soft keyboard.
 */
public class TextField
{
    private static final Logger logger = Logger.getLogger(TextField.class);

    private final boolean _passwordField;

    private final boolean _leftAlign = true;
    private final PanelButton _labelButton;
    private final PanelButton _textButton;

    private String _enteredText = "";
    private Window _owner;


    public TextField(final Window owner, final String fieldLabel, final boolean passwordField,
            final boolean forceQwerty)
    {
        _owner = owner;
        _labelButton = BaseDialog.newButton(fieldLabel);

        _passwordField = passwordField;
        _textButton = BaseDialog.newButton("");
        _textButton.setAttributeColor(BaseDialog.newAttributeColor(Color.BLACK, Color.WHITE));
        _textButton.setShape(BaseDialog.BUTTON_SHAPE_NONE);
        _textButton.setHorizontalAlignment(HorizontalAlignment.LEFT);

        // The same listener is used on the label button and the text button, so tapping either one
        // opens the soft keyboard.
        ActionListener editListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                if (logger.isDebugEnabled()) {
                    logger.debug("Activating keyboard for: " + fieldLabel);
                }
                reportActivity("show keyboard");
                try {
                    // The keyboard is seeded with the real entered text, not the masked label. The
                    // length limit is read on each tap, so setMaxLength takes effect the next time
                    // the keyboard opens.
                    RicohUtils.displaySoftKeyboard(owner, fieldLabel,
                        _enteredText, _maxLength, passwordField, forceQwerty,
                        new RicohUtils.SoftKeyboardResultListener()
                        {
                            public void result(String value)
                            {
                                // A null result leaves the current text unchanged.
                                if (value != null) {
                                    setText(value);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Input for field: " + fieldLabel
                                                + ": " + _textButton.getLabel());
                                    }
                                }
                            }
                        });
                }
                catch (Exception e) {
                    // Any failure opening the keyboard restarts the client through the controller.
                    Controller.getInstance().restartDueToError(
                        "Error occurred opening keyboard for: " + fieldLabel +
                                ". " + e.getMessage(), e);
                }
            }
        };

        _labelButton.addActionListener(editListener);
        _textButton.addActionListener(editListener);
    }


    /**
     * If no controller instance exists yet, the activity is simply not reported.
     */
    private void reportActivity(String reason)
    {
        Controller controller = Controller.getInstance();
        if (controller != null) {
            controller.reportActivity(reason);
        }
    }


    /**
     * Position the field and add to the container.
     *
     * @param x           x position
     * @param y           y position
     * @param minLabelWidth minimum lable width
     * @param width       field width
     * @param height      field height
     */
    public void layout(Window owner, int x, int y, int minLabelWidth, int width,
            int height)
    {
        int space = BaseDialog.getSpace();
        // For example, width 760 with minLabelWidth 304 and spacing 10 gives a label of 304 and
        // text of 760 - 10 - 304 = 446.
        int labelWidth = Math.max(minLabelWidth, width / 3);
        int textWidth = width - space - labelWidth;

        _labelButton.setBounds(x, y, labelWidth, height);
        owner.add(_labelButton);
        _textButton.setBounds(x + labelWidth + space, y, textWidth, height);
        owner.add(_textButton);
    }


    /**
     * Position the field and add to the container.
     *
     * @param x           x position
     * @param y           y position
     * @param width       field width
     * @param height      field height
     */
    public void layout(Window owner, int x, int y, int width, int height)
    {
        // With a minimum of 0, the label is always a third of the width.
        layout(owner, x, y, 0, width, height);
    }


    /**
     * Set the text in the text field.
     *
     * @param text text to set
     */
    public void setText(String text)
    {
        if (text == null) {
            text = "";
        }
        _enteredText = text;
        // The real text is kept in _enteredText, and a password field displays one '*' per
        // character, for example "abc" shows as "***".
        displayText(_passwordField ? StringUtils.leftPad("", text.length(), "*") : text);
    }


    /**
     * Allow numeric input via the hard keys, bypassing the soft keyboard.
     */
    public void acceptInputFromHardKeys()
    {
        // The listener goes on the owner window, and each call adds another one. Every field that
        // calls this receives the same hard keys.
        _owner.addKeyListener(new KeyListener()
        {
            public void keyPressed(KeyEvent event) {}


            public void keyReleased(KeyEvent event)
            {
                int keyCode = event.getKeyCode();
                // Key code 33 removes the last entered character
                if (keyCode == 0x21) {
                    reportActivity("key release");
                    RicohUtils.keyPressBeep(_owner);
                    // Deleting from empty text leaves it empty, because max(0, ...) stops the
                    // substring end from going negative.
                    setText(getText().substring(0, Math.max(0, getText().length() - 1)));
                }
            }


            public void keyTyped(KeyEvent event)
            {
                int keyCode = event.getKeyCode();
                // Key codes 0 to 9 are the numeric keys
                if (keyCode >= 0 && keyCode <= 9) {
                    reportActivity("key typed");
                    RicohUtils.keyPressBeep(_owner);
                    setText(getText() + String.valueOf(keyCode));
                }
            }
        });
    }


    // Maximum length passed to the soft keyboard
    private int _maxLength = 100;

    public void setMaxLength(int maxLength)
    {
        _maxLength = maxLength;
    }


    // Ensures the field is padded to ensure the data is rendered left justified
    private void displayText(String text)
    {
        String formattedText = text;
        if (StringUtils.isNotBlank(text)) {
            // The padding uses the button's current width, so layout must come before setText for
            // the padding to match the field. Blank or whitespace-only text is left unpadded.
            formattedText = BaseDialog.rightPad(text,
                BaseDialog.calcWidthInChars(_textButton.getWidth()) - 4);
        }
        _textButton.setLabel(formattedText);
        _textButton.repaint();
    }


    /**
     * Returns the real entered text, not the masked display.
     */
    public String getText()
    {
        return (_enteredText);
    }


    /**
     * Set button visible or hidden.
     * @param b  set to <code>true</code> for visible otherwise hidden.
     */
    public void setVisible(boolean b)
    {
        _labelButton.setVisible(b);
        _textButton.setVisible(b);
    }
}
