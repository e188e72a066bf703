/*
 * Shows an optional title, an HTML message and a single-line text field with OK and Cancel
 * buttons, and passes the entered text to a required SubmitListener. Enter in the field and the OK
 * button share one listener: it submits the trimmed input and then asks the
 * FlashContentEventHandler to hide the panel, while Cancel asks the handler to dismiss it instead.
 * Edits in the field are reported to the handler and to an optional activity listener, but they
 * never trigger a submit. setEventHandler must be called before the user can submit, because the
 * submit listener calls hide without a null check.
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
 * <p>
 * A {@link JPanel} with a simple input.
 * </p>
 */
public class FlashInput extends JPanel implements FlashContent {
	private final JTextField _inputField;
	private final SubmitListener _submitListener;
	private final ActionListener _activityListener;

	/**
	 * Set by setEventHandler. Cancel and activityOccurred check it for null; the submit listener
	 * does not.
	 */
	private volatile FlashContentEventHandler _eventHandler;

	public FlashInput(final Builder builder) {
		super();

		final String title = StringUtils.trimToNull(builder._title);
		final String text = StringUtils.trimToEmpty(builder._text).replace("\n", "<br />");

		this._submitListener = builder._submitListener;
		this._activityListener = builder._activityListener;

		// Shared by the field's Enter action and the OK button, so both submit the same normalised
		// value from getInput.
		final ActionListener submitActionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				_submitListener.submitPerformed(getInput());
				_eventHandler.hide();
			}
		};

		// Cancel only dismisses the panel; nothing is submitted, and a null handler makes Cancel
		// do nothing.
		final ActionListener dismissActionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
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
		final JLabel textLabel = new JLabel("<html><center>" + text + "</center></html>");
		textLabel.setForeground(builder._foreground);
		// Rebuilds the label font with the same family and size, but in plain style.
		textLabel.setFont(new Font(textLabel.getFont().getName(), Font.PLAIN, textLabel.getFont().getSize()));

		// add to contentPanel
		contentPanel.add(textLabel, BorderLayout.NORTH);

		// inputField
		this._inputField = new JTextField(20);
		this._inputField.addActionListener(submitActionListener);
		// Any insert, removal or attribute change in the field counts as user activity.
		this._inputField.getDocument().addDocumentListener(new DocumentListener() {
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
		contentPanel.add(this._inputField, BorderLayout.CENTER);

		// The optional label sits to the west of the field, and setLabelFor ties it to the field
		// so that assistive tools and label mnemonics target the input.
		if (builder._label != null) {
			final JLabel inputLabel = new JLabel(builder._label);
			inputLabel.setForeground(builder._foreground);
			inputLabel.setLabelFor(this._inputField);
			contentPanel.add(inputLabel, BorderLayout.WEST);
		}

		// buttonPanel
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// The panel is transparent so the content background shows through; the right-aligned
		// FlowLayout keeps OK and then Cancel at the right edge.
		buttonPanel.setOpaque(false);
		
		// okButton
		final JButton okButton = new JButton(Messages.getString(this.getClass(), "FlashInput.ok"));
		SwingUtils.setOpaqueIfRequired(okButton);
		okButton.addActionListener(submitActionListener);
		
		// add to buttonPanel
		buttonPanel.add(okButton);
		
		// cancelButton
		final JButton cancelButton = new JButton(Messages.getString(this.getClass(), "FlashInput.cancel"));
		SwingUtils.setOpaqueIfRequired(cancelButton);
		cancelButton.addActionListener(dismissActionListener);

		// add to buttonPanel
		buttonPanel.add(cancelButton);

		// add to contentPanel
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		// add to this panel
		this.add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Add a {@link FocusListener} on the input field of this panel
	 * 
	 * @param focusListener
	 */
	public void addFocusListenerOnInput(final FocusListener focusListener) {
		this._inputField.addFocusListener(focusListener);
	}

	/**
	 * @return the input in normalized form i.e. null for empty string, the
	 *         trimmed input string otherwise
	 */
	public String getInput() {
		// Blank or whitespace-only text gives null, so submit listeners receive null rather than
		// an empty string.
		return StringUtils.trimToNull(this._inputField.getText());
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
		// Puts the caret in the field when the panel is shown, so the user can type without
		// clicking.
		this._inputField.requestFocus();
	}
	
	/**
	 * Only reports activity; unlike the one in FlashCardInput, this method submits nothing.
	 */
	protected void activityOccurred() {
		if (this._eventHandler != null) {
			this._eventHandler.activityOccurred();
		}
		if (this._activityListener != null) {
			// The event carries this panel as its source, id 0 and the command KEY_TYPED for every
			// kind of document change, removals included.
			this._activityListener.actionPerformed(new ActionEvent(this, 0, "KEY_TYPED"));
		}
	}

	public static class Builder {
		private String _title;
		private String _text;
		private String _label;
		private Color _background;
		private Color _foreground;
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
		 * @param label the label to set
		 */
		public Builder label(final String label) {
			this._label = label;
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
		 * Build the FlashInput
		 * 
		 * @throws IllegalStateException if the submitListener or foreground or
		 *         background is not set
		 */
		public FlashInput build() {
			// The colours feed the borders and backgrounds built in the constructor, and the
			// submit listener is called without a null check whenever the user submits.
			if (this._background == null) {
				throw new IllegalStateException("background color is required");
			}

			if (this._foreground == null) {
				throw new IllegalStateException("foreground color is required");
			}

			if (this._submitListener == null) {
				throw new IllegalStateException("submit listener is required");
			}

			return new FlashInput(this);
		}
	}

	/**
	 * Listener for submitted input
	 */
	public interface SubmitListener {

		/**
		 * input is the trimmed text, or null if the field was blank.
		 */
		void submitPerformed(String input);

	}
}
