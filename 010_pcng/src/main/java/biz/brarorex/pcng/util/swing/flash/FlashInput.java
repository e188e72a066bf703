/*
 * Builds a Swing panel that shows an optional title bar, centered HTML text and a single-line text
 * field with an optional label, plus OK and Cancel buttons. The Builder collects texts, colors and
 * listeners, and build() rejects a missing color or submit listener before handing itself to the
 * constructor, which reads each value once. Enter in the field or OK passes the trimmed input to
 * the submit listener and then asks the event handler to hide. Cancel only asks it to dismiss.
 * Every document change is reported as activity, so setEventHandler must be called before the user
 * can submit.
 */
package biz.brarorex.pcng.util.swing.flash;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;

/**
 * A flash input impl that displays a message in a box with a input field and 'OK' and
 * 'Cancel' buttons.
 */
public class FlashInput
    extends JPanel implements FlashContent {

  // -- Instance variables -----------------------------------------------
  // --

  private final JTextField _inputField;
  private final SubmitListener _submitListener;
  private final ActionListener _activityListener;

  private volatile FlashContentEventHandler _eventHandler;

  // -- Constructors -----------------------------------------------------
  // --

  public FlashInput(Builder builder) {

    final String title = StringUtils.trimToNull(builder._title);
    // A null description becomes empty, and newlines become HTML breaks because the label renders
    // HTML; "Scan\nnow" becomes "Scan<br />now".
    final String text = StringUtils.trimToEmpty(builder._text).replace("\n", "<br />");

    _submitListener = builder._submitListener;
    _activityListener = builder._activityListener;

    // Enter in the field and the OK button share this listener, so both submit the same way: the
    // input is delivered first, then hide is requested.
    ActionListener submitActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _submitListener.submitPerformed(getInput());
        _eventHandler.hide();
      }
    };

    // Cancel never reaches the submit listener and only dismisses, and it does nothing while no
    // event handler is set.
    ActionListener dismissActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (_eventHandler != null) {
          _eventHandler.dismiss();
        }
      }
    };

    // The same 10 pixels serve as the layout gaps and as the content panel's empty border.
    final int pad = 10;

    setLayout(new BorderLayout(pad, pad));
    setOpaque(true);
    setBackground(builder._background);
    setForeground(builder._foreground);
    setBorder(BorderFactory.createLineBorder(builder._foreground, 2));

    // trimToNull makes a blank or whitespace-only title drop the title bar entirely rather than
    // show an empty one.
    if (title != null) {
      JPanel titlePanel = new JPanel(new BorderLayout());
      titlePanel.setBackground(builder._background);
      // The matte border draws a 2-pixel line only along the bottom edge, separating the title
      // from the content, with 5 pixels of inner padding.
      titlePanel.setBorder(
          BorderFactory.createCompoundBorder(
              BorderFactory.createMatteBorder(0, 0, 2, 0, builder._foreground),
              BorderFactory.createEmptyBorder(5, 5, 5, 5)
          )
      );

      JLabel titleLabel = new JLabel(title);
      titleLabel.setForeground(builder._foreground);
      titlePanel.add(titleLabel, BorderLayout.WEST);

      add(titlePanel, BorderLayout.NORTH);
    }

    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout(pad, pad));
    contentPanel.setBackground(builder._background);
    contentPanel.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));

    JLabel textLabel = new JLabel(
        "<html><center>" + text + "</center></html>"
    );
    textLabel.setForeground(builder._foreground);
    // The font keeps its name and size and only loses any bold style.
    textLabel.setFont(
        new Font(
            textLabel.getFont().getName(),
            Font.PLAIN, // remove bold style
            textLabel.getFont().getSize()
        )
    );
    contentPanel.add(textLabel, BorderLayout.NORTH);

    _inputField = new JTextField(20);
    _inputField.addActionListener(submitActionListener);
    // All three document callbacks route to activityOccurred, so insertions, removals and
    // attribute changes each count as activity.
    _inputField.getDocument().addDocumentListener(new DocumentListener() {
      public void removeUpdate(DocumentEvent e) {
        activityOccurred();
      }

      public void insertUpdate(DocumentEvent e) {
        activityOccurred();
      }

      public void changedUpdate(DocumentEvent e) {
        activityOccurred();
      }
    });

    contentPanel.add(_inputField, BorderLayout.CENTER);

    // The label goes on the WEST side of the field, and setLabelFor ties it to the field for
    // accessibility and mnemonics.
    if (builder._label != null) {
      JLabel inputLabel = new JLabel(builder._label);
      inputLabel.setForeground(builder._foreground);
      inputLabel.setLabelFor(_inputField);
      contentPanel.add(inputLabel, BorderLayout.WEST);
    }

    // The right-aligned flow keeps OK before Cancel at the panel's right edge.
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setOpaque(false);

    // ok button
    JButton okButton = new JButton(Messages.getString(getClass(), "FlashInput.ok"));
    SwingUtils.setOpaqueIfRequired(okButton);
    okButton.addActionListener(submitActionListener);

    buttonPanel.add(okButton);

    // cancel button
    JButton cancelButton = new JButton(Messages.getString(getClass(), "FlashInput.cancel"));
    SwingUtils.setOpaqueIfRequired(cancelButton);
    cancelButton.addActionListener(dismissActionListener);

    buttonPanel.add(cancelButton);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    add(contentPanel, BorderLayout.CENTER);
  }

  // -- Public methods ---------------------------------------------------
  // --

  public String getInput() {

    // Empty or whitespace-only text yields null, and "  abc " yields "abc", so a submit may
    // deliver null.
    String input = StringUtils.trimToNull(_inputField.getText());

    return input;
  }

  /**
   * Add a {@link FocusListener} on the input field of this panel
   */
  public void addFocusListenerOnInput(FocusListener focusListener) {
    // The listener is attached to the text field itself, not to the surrounding panel.
    _inputField.addFocusListener(focusListener);
  }

  // -- Interface FlashContent -------------------------------------------
  // --

  public Component getComponent() {
    return this;
  }

  public void setEventHandler(FlashContentEventHandler eventHandler) {
    // The field is volatile so a handler set from another thread is visible to the listeners
    // running on the event thread.
    _eventHandler = eventHandler;
  }

  public void showing() {

    // Focus moves to the field when the panel is shown, so typing goes straight into it.
    _inputField.requestFocus();
  }

  // -- Protected methods ------------------------------------------------
  // --

  protected void activityOccurred() {

    // The handler may still be null here, because document changes can occur before
    // setEventHandler is called.
    if (_eventHandler != null) {
      _eventHandler.activityOccurred();
    }

    // A synthetic event with id 0 and command "KEY_TYPED" is fired for every document change,
    // including deletions.
    if (_activityListener != null) {
      _activityListener.actionPerformed(
          new ActionEvent(this, 0, "KEY_TYPED")
      );
    }
  }

  // -- Static nested classes --------------------------------------------
  // --

  public static interface SubmitListener {
    void submitPerformed(String input);
  }

  /**
   * A builder class for {@link biz.brarorex.pcng.util.swing.flash.FlashInput}.
   */
  public static class Builder {

    private String _title;
    private String _text;
    /**
     * If this stays null, no label is added beside the field.
     */
    private String _label;
    private Color _background;
    private Color _foreground;
    private SubmitListener _submitListener;
    private ActionListener _activityListener;

    /**
     * Set the title text.
     *
     * @param title the title.
     *
     * @return This builder instance.
     */
    public Builder title(String title) {
      _title = title;
      return this;
    }

    /**
     * Set the description text.
     *
     * @param text the description text.
     *
     * @return This builder instance.
     */
    public Builder text(String text) {
      _text = text;
      return this;
    }

    /**
     * Set the background color.
     *
     * @param background the background color.
     *
     * @return This builder instance.
     */
    public Builder background(Color background) {
      _background = background;
      return this;
    }

    /**
     * Set the foreground color.
     *
     * @param foreground the foreground color.
     *
     * @return This builder instance.
     */
    public Builder foreground(Color foreground) {
      _foreground = foreground;
      return this;
    }

    /**
     * Set the label used on the input field. This field is optional and if not specified
     * then no label is painted.
     *
     * @param label the field label (optional)
     *
     * @return This builder instance.
     */
    public Builder label(String label) {
      _label = label;
      return this;
    }

    public Builder submitListener(SubmitListener submitListener) {
      this._submitListener = submitListener;
      return this;
    }

    public Builder activityListener(ActionListener activityListener) {
      this._activityListener = activityListener;
      return this;
    }

    public FlashInput build() {
      // Both colors are required because the constructor uses them for the panel, the borders and
      // the text. The title and description may be left unset.
      if (_background == null) {
        throw new IllegalStateException("background color is required");
      }
      if (_foreground == null) {
        throw new IllegalStateException("foreground color is required");
      }
      if (_submitListener == null) {
        throw new IllegalStateException("submit listener is required");
      }
      // The constructor reads these fields once, so changing the builder afterwards does not
      // affect a panel already built.
      return new FlashInput(this);
    }
  }
}
