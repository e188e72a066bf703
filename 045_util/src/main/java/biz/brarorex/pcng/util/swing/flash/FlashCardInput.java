/*
 * Collects a card number typed or swiped into a masked field and hands it to a required
 * SubmitListener, then asks the FlashContentEventHandler to hide the panel. Three paths submit:
 * Enter in the field; a repeating one-second Swing timer that fires once no edits have arrived for
 * the auto-submit delay; and each document edit, which submits at once when the input carries the
 * configured header and trailer. All three paths go through extractCardNumber, and the timer state
 * and _lastCardInput are shared between the edit listener, the timer and the Cancel button.
 * setEventHandler must be called before input arrives, because the submit paths call hide on the
 * handler without a null check, and showing() is what starts the timer.
 */
package biz.brarorex.pcng.util.swing.flash;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A {@link JPanel} with a simple card number input.
 * </p>
 */
public class FlashCardInput extends JPanel implements FlashContent {
	private static final Logger logger = LoggerFactory.getLogger(FlashCardInput.class);
	
	/**
	 * Masked field, so typed or swiped card data is not echoed on screen; extractCardNumber reads
	 * its contents through getPassword.
	 */
	private final JPasswordField _cardField;
	private final SubmitListener _submitListener;
	private final ActionListener _activityListener;
	private final String _header;
	private final String _trailer;
	private final Pattern _pattern;
	/**
	 * Quiet period in milliseconds after the last edit before the timer submits; null turns timer
	 * submission off, because the tick handler then returns straight away.
	 */
	private final Integer _autoSubmitTimeMS;
	/**
	 * Repeating Swing timer that ticks every 1000 ms on the event thread. It is started only by
	 * showing(), and it is stopped by the timer's own submit, the Enter path, Cancel and the
	 * submit inside activityOccurred.
	 */
	private final Timer _checkForCardInputTimer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(final ActionEvent e) {
			if (_autoSubmitTimeMS == null) {
				return;
			}
			
			// A _lastCardInput of 0 means no edit is waiting. Checks happen only once a second, so
			// with the default 3000 ms an edit at time t is submitted on the first tick at or
			// after t+3000, which is roughly 3 to 4 seconds after the edit.
			if ((_lastCardInput > 0) && (System.currentTimeMillis() - _lastCardInput >= _autoSubmitTimeMS)) {
				logger.debug("No card input received for {}ms, assuming complete.", _autoSubmitTimeMS);
				// The timestamp is cleared before stopping, so a later restart from showing() does
				// not submit the old input again straight away.
				_lastCardInput = 0;
				((Timer) e.getSource()).stop();
				// Passing true submits whatever was typed, even when the header or trailer is
				// missing. Header, trailer and pattern are still stripped wherever they match, and
				// a blank field gives null.
				_submitListener.submitPerformed(extractCardNumber(true));
				_eventHandler.hide();
			}
		}
	});
	
	/**
	 * Set by setEventHandler. The Cancel path and activityOccurred check it for null; the submit
	 * paths do not.
	 */
	private volatile FlashContentEventHandler _eventHandler;
	/**
	 * Time in ms of the last edit, or 0 when nothing is waiting to be auto-submitted.
	 * activityOccurred writes it, and it is cleared when a submit happens there or in the timer.
	 */
	private volatile long _lastCardInput;
	
	public FlashCardInput(final Builder builder) {
		super();
		
		// A blank title becomes null, which leaves out the title bar built below.
		final String title = StringUtils.trimToNull(builder._title);
		// Line breaks become HTML breaks because the label below renders the text as HTML.
		final String description = StringUtils.trimToEmpty(builder._text).replace("\n", "<br />");
		// Compared against the lower-cased card input
		this._header = StringUtils.trimToEmpty(builder._header).toLowerCase();
		this._trailer = StringUtils.trimToEmpty(builder._trailer).toLowerCase();
		this._pattern = builder._pattern;
		this._autoSubmitTimeMS = builder._autoSubmitTimeMS;
		
		this._submitListener = builder._submitListener;
		this._activityListener = builder._activityListener;
		
		// Runs when Enter is pressed in the card field. It extracts with alwaysReturnCardValue
		// true, so input without a header or trailer is still passed on.
		final ActionListener submitActionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (_checkForCardInputTimer != null) {
					_checkForCardInputTimer.stop();
				}
				_submitListener.submitPerformed(extractCardNumber(true));
				_eventHandler.hide();
			}
		};
		
		// Cancel stops the timer so that a pending edit is not auto-submitted after the panel has
		// been dismissed.
		final ActionListener dismissActionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (_checkForCardInputTimer != null) {
					_checkForCardInputTimer.stop();
				}
				if (_eventHandler != null) {
					_eventHandler.dismiss();
				}
			}
		};

		// panel settings
		final int pad = 10;
		this.setLayout(new BorderLayout(pad, pad));
		this.setOpaque(true);
		this.setBackground(builder._background);
		this.setForeground(builder._foreground);
		this.setBorder(BorderFactory.createLineBorder(builder._foreground, 2));

		if (title != null) {
			// titlePanel
			final JPanel titlePanel = new JPanel(new BorderLayout());
			titlePanel.setBackground(builder._background);
			titlePanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 2, 0, builder._foreground),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			
			// titleLabel
			final JLabel titleLabel = new JLabel(title);
			titleLabel.setForeground(builder._foreground);
			
			// add to titlePanel
			titlePanel.add(titleLabel, BorderLayout.WEST);
			
			// add to this panel
			this.add(titlePanel, BorderLayout.NORTH);
		}
		
		// contentPanel
		final JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout(pad, pad));
		contentPanel.setBackground(builder._background);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));
		
		// textLabel
		final JLabel textLabel = new JLabel("<html><center>" + description + "</center></html>");
		textLabel.setForeground(builder._foreground);
		// Rebuilds the label font with the same family and size, but in plain style.
		textLabel.setFont(new Font(textLabel.getFont().getName(), Font.PLAIN, textLabel.getFont().getSize()));

		// add to contentPanel
		contentPanel.add(textLabel, BorderLayout.NORTH);

		// cardField
		this._cardField = new JPasswordField(20);
		this._cardField.addActionListener(submitActionListener);
		// Every insert, removal or attribute change in the field goes to activityOccurred, which
		// is where framed card input is submitted without waiting for Enter.
		this._cardField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				activityOccurred();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				activityOccurred();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				activityOccurred();
			}
		});

		// add to contentPanel
		contentPanel.add(this._cardField, BorderLayout.CENTER);

		// buttonPanel
		final JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setOpaque(false);
		
		// cancelButton
		final JButton cancelButton = new JButton(Messages.getString(this.getClass(), "FlashCardInput.cancel"));
		SwingUtils.setOpaqueIfRequired(cancelButton);
		cancelButton.addActionListener(dismissActionListener);

		// add to buttonPanel
		buttonPanel.add(cancelButton, BorderLayout.EAST);

		// add to contentPanel
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		// add to this panel
		this.add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Add a {@link FocusListener} on the card input field of this panel
	 * 
	 * @param focusListener
	 */
	public void addFocusListenerOnInput(final FocusListener focusListener) {
		this._cardField.addFocusListener(focusListener);
	}

	private String extractCardNumber(final boolean alwaysReturnCardValue) {
		// getPassword returns the masked text as a char array. Surrounding whitespace is trimmed,
		// and an empty field gives null in both modes.
		String cardNo = StringUtils.trimToNull(new String(this._cardField.getPassword()));
		if (cardNo == null) {
			return null;
		}
		// In strict mode, which is used while typing, input cannot be recognised as complete when
		// neither a header nor a trailer is configured, so only Enter or the timer can submit it.
		if ((!alwaysReturnCardValue) && (this._header.isEmpty()) && (this._trailer.isEmpty())) {
			return null;
		}
		final String cardNoLower = cardNo.toLowerCase();
		if (!this._header.isEmpty()) {
			// In strict mode, input that does not yet start with the header counts as incomplete
			// and null is returned; in lenient mode the trimmed text is returned as it is.
			if (!cardNoLower.startsWith(this._header)) {
				return alwaysReturnCardValue ? cardNo : null;
			}
			// The header was lower-cased when the panel was built, so its length is cut from the
			// text in its original case.
			cardNo = cardNo.substring(this._header.length());
		}
		if (!this._trailer.isEmpty()) {
			// The trailer is tested against and removed from what is left once the header has
			// been cut from cardNo. Matching ignores case but the returned text keeps its case.
			// For example, header "%", trailer "?" and input "%1234?" give "1234".
			if (!cardNo.toLowerCase().endsWith(this._trailer)) {
				return alwaysReturnCardValue ? cardNo : null;
			}
			cardNo = cardNo.substring(0, cardNo.length() - this._trailer.length());
		}
		// The pattern is applied only to what is left after the header and trailer have been
		// removed.
		if (this._pattern != null) {
			logger.debug("Trying card regex: {}", _pattern.pattern());
			final Matcher m = this._pattern.matcher(cardNo);
			
			// A pattern with no capturing group is logged and ignored, and cardNo stays as it is.
			if (m.groupCount() < 1) {
				logger.debug("Card regex does not have a matching group: {}", _pattern.pattern());
			}
			else {
				// find matches anywhere in the text unless the pattern is anchored; no match means
				// incomplete in strict mode.
				if (!m.find()) {
					return alwaysReturnCardValue ? cardNo : null;
				}
				final String cardNoBeforeRegex = cardNo;
				// Group 1 becomes the card number; for example, the pattern ;(\d+)= applied to
				// ;1234=99 gives 1234.
				cardNo = StringUtils.trimToNull(m.group(1));
				logger.debug("Card number filter regex applied: {}", _pattern.pattern());
				// An empty group, or a group that took no part in the match, falls back to the
				// text as it was before the regex.
				if (cardNo == null) {
					cardNo = cardNoBeforeRegex;
				}
			}
		}
		return cardNo;
	}

	/**
	 * @see biz.brarorex.pcng.util.swing.flash.FlashContent#getComponent()
	 */
	@Override
	public Component getComponent() {
		return this;
	}

	/**
	 * @see biz.brarorex.pcng.util.swing.flash.FlashContent#setEventHandler(biz.brarorex.pcng.util.swing.flash.FlashContent.FlashContentEventHandler)
	 */
	@Override
	public void setEventHandler(final FlashContentEventHandler eventHandler) {
		this._eventHandler = eventHandler;
	}

	/**
	 * @see biz.brarorex.pcng.util.swing.flash.FlashContent#showing()
	 */
	@Override
	public void showing() {
		// restart stops and then starts the timer, so each showing begins a fresh one-second
		// cycle.
		this._cardField.requestFocus();
		this._checkForCardInputTimer.restart();
	}
	
	/**
	 * Runs on each document change. It reports the activity, stamps the edit time for the timer
	 * and then tries strict extraction, so a swipe that ends with the trailer is submitted as soon
	 * as its last character arrives.
	 */
	protected void activityOccurred() {
		if (this._eventHandler != null) {
			this._eventHandler.activityOccurred();
		}
		if (this._activityListener != null) {
			this._activityListener.actionPerformed(new ActionEvent(this, 0, "KEY_TYPED"));
		}
		
		this._lastCardInput = System.currentTimeMillis();
		
		final String cardNo = this.extractCardNumber(false);
		
		if (cardNo != null && !cardNo.isEmpty()) {
			// The timestamp is cleared and the timer stopped before submitting, so the timer
			// cannot submit the same input a second time.
			this._lastCardInput = 0;
			this._checkForCardInputTimer.stop();
			this._submitListener.submitPerformed(cardNo);
			this._eventHandler.hide();
		}
	}

	public static class Builder {
		private String _title;
		private String _text;
		private Color _background;
		private Color _foreground;
		private String _header;
		private String _trailer;
		private Pattern _pattern;
		/**
		 * Default quiet period of 3000 ms; passing null to autoSubmitTimeMS disables timer
		 * submission.
		 */
		private Integer _autoSubmitTimeMS = 3000;
		private SubmitListener _submitListener;
		private ActionListener _activityListener;

		public Builder() {
			super();
		}

		/**
		 * @param title the title to set
		 */
		public Builder title(final String title) {
			this._title = title;
			return this;
		}

		/**
		 * @param text the text to set
		 */
		public Builder text(final String text) {
			this._text = text;
			return this;
		}

		/**
		 * @param background the background to set
		 */
		public Builder background(final Color background) {
			this._background = background;
			return this;
		}

		/**
		 * @param foreground the foreground to set
		 */
		public Builder foreground(final Color foreground) {
			this._foreground = foreground;
			return this;
		}

		/**
		 * @param header the header to set
		 */
		public Builder header(final String header) {
			this._header = header;
			return this;
		}

		/**
		 * @param trailer the trailer to set
		 */
		public Builder trailer(final String trailer) {
			this._trailer = trailer;
			return this;
		}

		/**
		 * @param pattern the pattern to set
		 */
		public Builder pattern(final Pattern pattern) {	// NOSONAR
			this._pattern = pattern;
			return this;
		}

		/**
		 * @param autoSubmitTimeMS the autoSubmitTimeMS to set
		 */
		public Builder autoSubmitTimeMS(final Integer autoSubmitTimeMS) {
			this._autoSubmitTimeMS = autoSubmitTimeMS;
			return this;
		}

		public Builder submitListener(final SubmitListener submitListener) {
			this._submitListener = submitListener;
			return this;
		}

		public Builder activityListener(final ActionListener activityListener) {
			this._activityListener = activityListener;
			return this;
		}

		/**
		 * Build the FlashCardInput
		 * 
		 * @throws IllegalStateException if the submitListener or foreground or
		 *         background is not set
		 */
		public FlashCardInput build() {
			// The colours are required because the constructor builds borders and backgrounds from
			// them. The submit listener is required because every submit path calls it without a
			// null check.
			if (this._background == null) {
				throw new IllegalStateException("background color is required");
			}

			if (this._foreground == null) {
				throw new IllegalStateException("foreground color is required");
			}

			if (this._submitListener == null) {
				throw new IllegalStateException("submit listener is required");
			}

			return new FlashCardInput(this);
		}
	}

	/**
	 * Listener for submitted card input
	 */
	public interface SubmitListener {
		/**
		 * cardNumber is null when the field was blank at submit time.
		 */
		void submitPerformed(String cardNumber);
	}
}
