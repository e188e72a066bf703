package biz.brarorex.pcng.util.swing.flash;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A flash content impl that displays a message in a box with a masked card input field and a
 * 'Cancel' button.
 */
public class FlashCardInput
    extends JPanel implements FlashContent {

  // -- Static block -----------------------------------------------------
  // --

  private static final Log logger = LogFactory.getLog(FlashCardInput.class);

  // -- Instance variables -----------------------------------------------
  // --

  private final JPasswordField _cardField;
  private final SubmitListener _submitListener;
  private final ActionListener _activityListener;
  private final String _header;
  private final String _trailer;
  private final Pattern _pattern;
  private final Integer _autoSubmitTimeMS;

  /**
   * Swing timer that ticks every second on the event thread and repeats until stopped. Auto-submit
   * therefore fires between _autoSubmitTimeMS and about one second after the last edit. With the
   * default of 3000 that is 3 to 4 seconds.
   */
  private final Timer _checkForCardInputTimer = new Timer(1000, new ActionListener() {
    public void actionPerformed(ActionEvent e) {

      if (_autoSubmitTimeMS == null) {
        return;
      }

      // Zero means there has been no edit since the last auto-submit, so an idle field never
      // submits.
      if (_lastCardInput > 0
          &&
          (System.currentTimeMillis() - _lastCardInput) >= _autoSubmitTimeMS
      ) {

        logger.debug(
            "No card input received for " + _autoSubmitTimeMS + "ms, assuming complete."
        );

        // Cleared before submitting so the same value is not submitted again. The timer is
        // stopped and restarts when the panel is shown again.
        _lastCardInput = 0;
        ((Timer) e.getSource()).stop();

        // Deletions also count as edits, so a field the user cleared submits null here.
        _submitListener.submitPerformed(extractCardNumber(true));
        // setEventHandler must have been called before the first submit.
        _eventHandler.hide();
      }
    }
  });

  private volatile FlashContentEventHandler _eventHandler;

  private volatile long _lastCardInput;

  // -- Constructors -----------------------------------------------------
  // --

  public FlashCardInput(Builder builder) {

    final String title = StringUtils.trimToNull(builder._title);
    // The label renders HTML, so line breaks become <br />. The text is not escaped.
    final String description = StringUtils.trimToEmpty(builder._text).replace("\n", "<br />");
    // Trimmed to empty so an unset header or trailer has length 0 and is treated as absent.
    _header = StringUtils.trimToEmpty(builder._header);
    _trailer = StringUtils.trimToEmpty(builder._trailer);
    _pattern = builder._pattern;
    _autoSubmitTimeMS = builder._autoSubmitTimeMS;

    _submitListener = builder._submitListener;
    _activityListener = builder._activityListener;

    ActionListener submitActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        // Stopping the timer keeps a pending auto-submit from firing after Enter has already
        // submitted.
        if (_checkForCardInputTimer != null) {
          _checkForCardInputTimer.stop();
        }

        _submitListener.submitPerformed(extractCardNumber(true));
        _eventHandler.hide();
      }
    };

    ActionListener dismissActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        if (_checkForCardInputTimer != null) {
          _checkForCardInputTimer.stop();
        }

        if (_eventHandler != null) {
          _eventHandler.dismiss();
        }
      }
    };

    final int pad = 10;

    setLayout(new BorderLayout(pad, pad));
    setOpaque(true);
    setBackground(builder._background);
    setForeground(builder._foreground);
    setBorder(BorderFactory.createLineBorder(builder._foreground, 2));

    if (title != null) {
      JPanel titlePanel = new JPanel(new BorderLayout());
      titlePanel.setBackground(builder._background);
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
        "<html><center>" + description + "</center></html>"
    );
    textLabel.setForeground(builder._foreground);
    textLabel.setFont(
        new Font(
            textLabel.getFont().getName(),
            Font.PLAIN, // remove bold style
            textLabel.getFont().getSize()
        )
    );
    contentPanel.add(textLabel, BorderLayout.NORTH);

    // card field:
    _cardField = new JPasswordField(20);
    _cardField.addActionListener(submitActionListener);
    // Every change, including deletions, counts as activity and restarts the auto-submit delay.
    _cardField.getDocument().addDocumentListener(new DocumentListener() {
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

    contentPanel.add(_cardField, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.setOpaque(false);

    // cancel button
    JButton cancelButton = new JButton(Messages.getString(getClass(), "FlashCardInput.cancel"));
    SwingUtils.setOpaqueIfRequired(cancelButton);
    cancelButton.addActionListener(dismissActionListener);

    buttonPanel.add(cancelButton, BorderLayout.EAST);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    add(contentPanel, BorderLayout.CENTER);
  }

  /**
   * Extracts the card number from the input field.
   *
   * @param alwaysReturnCardValue {@code true} if the card value (stripped of header and trailer)
   *                              should always be returned or {@code false} if the stripped card
   *                              value should only be returned if the configured header and/or
   *                              trailer were found in the card value, {@code null} otherwise.
   *
   * @return the card number as defined according to the params above.
   */
  private String extractCardNumber(boolean alwaysReturnCardValue) {

    // Blank or whitespace-only input yields null in both modes.
    String cardNo = StringUtils.trimToNull(new String(_cardField.getPassword()));
    if (cardNo == null) {
      return null;
    }

    // without a header or trailer the end of the card input can't be detected here
    if (!alwaysReturnCardValue
        &&
        (_header.length() == 0 && _trailer.length() == 0)
    ) {
      return null;
    }

    // The lower-cased copy is used only for matching. The returned value keeps the case as typed.
    final String cardNoLower = cardNo.toLowerCase();

    // The header is lower-cased as well and compared against the lower-cased input, so case is
    // ignored when matching.
    if (_header.length() > 0) {
      if (!cardNoLower.startsWith(_header.toLowerCase())) {
        // In always mode a missing header returns the whole input with any trailer still attached.
        // Otherwise null is returned, so typing can continue.
        return
            alwaysReturnCardValue
                ? cardNo
                : null;
      }
      cardNo = cardNo.substring(_header.length());
    }

    // The trailer check and the cut both use the value already stripped of its header.
    // Example: header ";" and trailer "?" turn ";1234?" into "1234".
    if (_trailer.length() > 0) {
      if (!cardNo.toLowerCase().endsWith(_trailer.toLowerCase())) {
        return
            alwaysReturnCardValue
                ? cardNo
                : null;
      }
      cardNo = cardNo.substring(0, cardNo.length() - _trailer.length());
    }

    if (_pattern == null) {
      // nothing further to do, no regex to pull card no out
      return cardNo;
    }

    logger.debug(
        "Trying card regex: " + _pattern.pattern()
        + " on input: " + cardNo
    );

    // _pattern is set, run regex on card number header and trailer stripped
    Matcher m = _pattern.matcher(cardNo);

    // groupCount comes from the pattern, not the input. Without a capturing group the regex is
    // skipped and the stripped value is returned.
    if (m.groupCount() < 1) {
      logger.debug(
          "Card regex does not have a matching group: " + _pattern.pattern()
      );
    }
    else if (!m.find()) {
      return alwaysReturnCardValue
          ? cardNo
          : null;
    }
    else {
      String cardNoBeforeRegex = cardNo;
      // Only group 1 is used, e.g. \[(.*)\] turns "SOMECARD[AB12]/MORE" into "AB12". A blank group
      // falls back to the value from before the regex.
      cardNo = StringUtils.trimToNull(m.group(1));

      logger.debug(
          "Card number filter regex, got card no: " + cardNo
          + " from input: " + cardNoBeforeRegex
      );

      if (cardNo == null) {
        cardNo = cardNoBeforeRegex;
      }
    }

    return cardNo;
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

    _cardField.requestFocus();

    // restart resets the tick schedule, so the first check comes one second after showing.
    _checkForCardInputTimer.restart();
  }

  // -- Protected methods ------------------------------------------------
  // --

  protected void activityOccurred() {

    if (_eventHandler != null) {
      _eventHandler.activityOccurred();
    }

    if (_activityListener != null) {
      _activityListener.actionPerformed(
          new ActionEvent(this, 0, "KEY_TYPED")
      );
    }

    // on each activity the field may possibly contain the entire card, submit if it does
    _lastCardInput = System.currentTimeMillis();

    // In this mode a value is only returned once the configured header and/or trailer are present.
    // A card ending in a trailer is submitted as soon as the last trailer character arrives. With
    // only a header, the first character after it already completes the card.
    final String cardNo = extractCardNumber(false);

    if (cardNo != null && cardNo.length() > 0) {
      _lastCardInput = 0;
      _checkForCardInputTimer.stop();
      _submitListener.submitPerformed(cardNo);
      _eventHandler.hide();
    }
  }

  // -- Static nested classes --------------------------------------------
  // --

  public static interface SubmitListener {
    void submitPerformed(String input);
  }

  /**
   * A builder class for {@link biz.brarorex.pcng.util.swing.flash.FlashCardInput}.
   */
  public static class Builder {

    private String _title;
    private String _text;
    private Color _background;
    private Color _foreground;
    private String _header;
    private String _trailer;
    private Pattern _pattern;
    /**
     * Default of 3000 ms. A null value disables auto-submit, although the timer still ticks.
     */
    private Integer _autoSubmitTimeMS = 3000;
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
     * Set the optional start-of-card header, if this is set it will only be
     * removed from the card string if this card prefix identifier is
     * encountered at the beginning of the card input.
     *
     * @param header the optional start-of-card header.
     *
     * @return This builder instance.
     */
    public Builder header(String header) {
      _header = header;
      return this;
    }

    /**
     * Set the optional end-of-card trailer, if this is set it will only be
     * removed from the card string if this card postfix identifier is
     * encountered at the ending of the card input.
     *
     * @param trailer the optional end-of-card trailer.
     *
     * @return This builder instance.
     */
    public Builder trailer(String trailer) {
      _trailer = trailer;
      return this;
    }

    /**
     * Set the optional card number pattern, if non-null then the compiled
     * pattern is applied to the input cards and the matched string is then
     * submitted. The pattern must be in the form of a group pattern, ie. a
     * group also hits the first matched group is submitted as the card:
     * <p/>
     * <pre>
     * '1234567899123456;..blah..;'    = (\d)+
     * 'SOMECARD[AAAAAAAAAAAA]/MORE' = \[(.*)\]
     * 'BC:AAAAAAAAAAAA'                = ^(BC:)(.*)$
     * 'SOMECARD 0011223344556677 BC 12:00:00 ;' = ^.*(\d\d\d\d\d\d\d\d\d\d\d\d\d\d\d\d).*$
     * </pre>
     * <p/>
     *
     * @param pattern the pattern to apply to card input.
     *
     * @return This builder instance.
     */
    public Builder pattern(Pattern pattern) {
      _pattern = pattern;
      return this;
    }

    /**
     * Set the time (in ms) without further card input after which the entered
     * card value is assumed complete and submitted automatically, or
     * {@code null} to disable auto-submit.
     *
     * @param autoSubmitTimeMS the time in milliseconds
     *
     * @return This builder instance.
     */
    public Builder autoSubmitTimeMS(Integer autoSubmitTimeMS) {
      this._autoSubmitTimeMS = autoSubmitTimeMS;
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

    /**
     * Background, foreground and submit listener are required. Title, text, header, trailer and
     * pattern may stay null.
     */
    public FlashCardInput build() {
      if (_background == null) {
        throw new IllegalStateException("background color is required");
      }
      if (_foreground == null) {
        throw new IllegalStateException("foreground color is required");
      }
      if (_submitListener == null) {
        throw new IllegalStateException("submit listener is required");
      }
      return new FlashCardInput(this);
    }
  }
}
