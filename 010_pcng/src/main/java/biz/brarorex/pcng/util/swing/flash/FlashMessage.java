package biz.brarorex.pcng.util.swing.flash;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

/**
 * A flash message impl that displays a message in a box with a single 'OK' button.
 */
public class FlashMessage
    extends JPanel implements FlashContent {

  // -- Constants --------------------------------------------------------
  // --

  /**
   * The default info background colour '#DDFFDD'.
   */
  public final static Color DEFAULT_INFO_BACKGROUND = Color.decode("#DDFFDD");
  /**
   * The default info foreground colour '#006634'.
   */
  public final static Color DEFAULT_INFO_FOREGROUND = Color.decode("#006634");

  /**
   * The default warning background colour '#FFFFCE'.
   */
  public final static Color DEFAULT_WARN_BACKGROUND = Color.decode("#FFFFCE");
  /**
   * The default warning foreground colour '#B38F00'.
   */
  public final static Color DEFAULT_WARN_FOREGROUND = Color.decode("#B38F00");

  /**
   * The default error background colour '#FFCCCC'.
   */
  public final static Color DEFAULT_ERROR_BACKGROUND = Color.decode("#FFCCCC");
  /**
   * The default error foreground colour '#CC0000'.
   */
  public final static Color DEFAULT_ERROR_FOREGROUND = Color.decode("#CC0000");

  // -- Instance variables -----------------------------------------------
  // --

  private final JButton _okButton;

  private volatile FlashContentEventHandler _eventHandler;

  // -- Constructors -----------------------------------------------------
  // --

  public FlashMessage(Builder builder) {

    final String title = StringUtils.trimToNull(builder._title);
    // Null or blank text gives an empty message. Newlines become <br /> because the label renders
    // HTML.
    final String text = StringUtils.trimToEmpty(builder._text).replace("\n", "<br />");

    final int pad = 10;

    setLayout(new BorderLayout(pad, pad));
    setOpaque(true);
    setBackground(builder._background);
    setForeground(builder._foreground);
    setBorder(BorderFactory.createLineBorder(builder._foreground, 2));

    if (title != null) {
      JPanel titlePanel = new JPanel(new BorderLayout());
      // Title colours are swapped: the foreground fills the bar and the background colours its
      // text, giving a solid header band.
      titlePanel.setBackground(builder._foreground);
      titlePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      JLabel titleLabel = new JLabel(title);
      titleLabel.setForeground(builder._background);
      titlePanel.add(titleLabel, BorderLayout.WEST);

      add(titlePanel, BorderLayout.NORTH);
    }

    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout(pad, pad));
    contentPanel.setBackground(builder._background);
    contentPanel.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));

    // The text uses the builder foreground, like the title bar and the border.
    JLabel textLabel = new JLabel("<html><center>" + text + "</center></html>");
    textLabel.setForeground(builder._foreground);
    contentPanel.add(textLabel, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.setOpaque(false);

    _okButton = new JButton(Messages.getString(getClass(), "FlashMessage.ok"));
    SwingUtils.setOpaqueIfRequired(_okButton);
    _okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Without a handler, OK does nothing.
        if (_eventHandler != null) {
          _eventHandler.dismiss();
        }
      }
    });

    buttonPanel.add(_okButton, BorderLayout.EAST);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    add(contentPanel, BorderLayout.CENTER);
  }

  // -- Interface FlashContent -------------------------------------------
  // --

  public Component getComponent() {
    return this;
  }

  public void setEventHandler(FlashContentEventHandler eventHandler) {
    _eventHandler = eventHandler;
  }

  public void showing() {

    // Focus goes to OK so the message can be dismissed from the keyboard.
    _okButton.requestFocusInWindow();
  }

  // -- Static nested classes --------------------------------------------
  // --

  /**
   * A builder class for {@link FlashMessage}.
   */
  public static class Builder {

    private final String _text;
    private String _title;
    /**
     * Info colours are the defaults. build() performs no checks on any value.
     */
    private Color _background = DEFAULT_INFO_BACKGROUND;
    private Color _foreground = DEFAULT_INFO_FOREGROUND;

    /**
     * Constructor.
     *
     * @param text the text content to display.
     */
    public Builder(String text) {
      // The text is fixed at construction, and it is the only value every builder receives.
      this._text = text;
    }

    /**
     * Set the title text.
     *
     * @param title the title.
     *
     * @return This builder instance.
     */
    public Builder title(String title) {
      this._title = title;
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
      this._background = background;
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
      this._foreground = foreground;
      return this;
    }

    /**
     * @return the constructed {@link FlashMessage}.
     */
    public FlashMessage build() {
      return new FlashMessage(this);
    }

  }

  /**
   * A builder class for building a warning {@link FlashMessage}.
   */
  public static class WarnBuilder extends Builder {

    /**
     * Constructor.
     *
     * @param text the text content to display.
     */
    public WarnBuilder(String text) {
      super(text);
      // These are set in the constructor, so later background() or foreground() calls on this
      // builder still override them.
      background(DEFAULT_WARN_BACKGROUND);
      foreground(DEFAULT_WARN_FOREGROUND);
    }
  }

  /**
   * A builder class for building an error {@link FlashMessage}.
   */
  public static class ErrorBuilder extends Builder {

    /**
     * Constructor.
     *
     * @param text the text content to display.
     */
    public ErrorBuilder(String text) {
      super(text);
      // Same as the warning builder: the error colours are defaults that later setter calls can
      // replace.
      background(DEFAULT_ERROR_BACKGROUND);
      foreground(DEFAULT_ERROR_FOREGROUND);
    }
  }

}
