/*
 * Shows a modal dialog asking for a PIN and its confirmation. When the owner's config enables it,
 * clicking a field opens the on-screen keyboard. OK accepts only a trimmed PIN of at least four
 * ASCII digits that equals the trimmed confirmation; otherwise a warning is shown and the field at
 * issue is refocused and selected. A successful OK, Cancel and closing the window all end in
 * closeDialog, and Cancel first clears the PIN field. Callers read the result through
 * getEnteredPIN, which gives "" after a cancel.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.util.Messages;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class RegisterUserDetailsDialog extends JDialog
{
	private JButton _okButton;
	private JButton _cancelButton;
	private JPasswordField _pinField;
	private JPasswordField _pinConfirmField;
	private final OnScreenKeyboard _osk = OnScreenKeyboard.getInstance(null);
	private final ReleaseStationConfig _config;

	public RegisterUserDetailsDialog(final ReleaseStationFrame owner)
	{
		super(owner, format("title"), true);
		// Taken from the owner before layout, since layoutComponents reads its keyboard setting.
		_config = owner._config;
		layoutComponents();
	}

	private void layoutComponents()
	{
		final JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		final MouseAdapter oskLaunchAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				_osk.show();
			}
		};

		// Rows 1 and 9 grow equally to keep the content centered vertically. Rows 2, 4 and 6 hold
		// the description, the PIN and the confirmation, with 3dlu gaps between them.
		final FormLayout layoutCenter = new FormLayout("0dlu, right:max(pref;40dlu), 3dlu, max(pref;120dlu):grow, 0dlu",
				"0dlu:grow, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 0dlu:grow");

		// Gives rows 2, 4 and 6 the same height.
		layoutCenter.setRowGroups(new int[][]{{2, 4, 6}});

		final JPanel centerPanel = new JPanel();
		DefaultFormBuilder builder = new DefaultFormBuilder(layoutCenter, centerPanel);
		builder.setDefaultDialogBorder();

		// add the description at the top
		builder.setRow(2);
		builder.setColumn(2);
		final JLabel l = new JLabel(format("detailed-description"));
		// Spans 3 columns, covering the label, gap and field columns.
		builder.append(l, 3);
		// Moves down two rows to skip the 3dlu gap, so the PIN lands in row 4 and, after the next
		// such call, its confirmation in row 6.
		builder.nextLine(2);
		builder.setColumn(2);

		// Add the pin password fields
		_pinField = new JPasswordField();
		if (_config.getOnscreenKeyboard()) {
			_pinField.addMouseListener(oskLaunchAdapter);
		}
		builder.append(format("pin-password"), _pinField);
		builder.nextLine(2);
		builder.setColumn(2);

		_pinConfirmField = new JPasswordField();
		if (_config.getOnscreenKeyboard()) {
			_pinConfirmField.addMouseListener(oskLaunchAdapter);
		}
		builder.append(format("pin-password-confirm"), _pinConfirmField);

		contentPanel.add(centerPanel, "Center");

		_okButton = new JButton(format("ok"));
		_okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				okButtonPressed();
			}
		});

		_cancelButton = new JButton(format("cancel"));
		_cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				cancelButtonPressed();
			}
		});

		final FormLayout layoutFooter = new FormLayout("pref:grow", "pref");

		final JPanel buttonPanel = new JPanel();

		builder = new DefaultFormBuilder(layoutFooter, buttonPanel);

		builder.setDefaultDialogBorder();

		final JPanel buttonPanelInner = ButtonBarFactory.buildOKCancelBar(_okButton, _cancelButton);

		builder.append(buttonPanelInner);

		contentPanel.add(buttonPanel, "South");

		setContentPane(contentPanel);
		// Enter in either field triggers OK.
		getRootPane().setDefaultButton(_okButton);
		pack();

		// The packed size becomes the minimum that the resize listener below enforces.
		final int minWidth = (int) getSize().getWidth();
		final int minHeight = (int) getSize().getHeight();

		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(final ComponentEvent e)
			{
				// For example, with a packed size of 300x200, a resize to 250x220 is corrected to
				// 300x220.
				final Dimension size = new Dimension(
						Math.max(minWidth, getWidth()),
						Math.max(minHeight, getHeight()));
				setSize(size);
			}
		});
		// A null parent centers the dialog on the screen.
		setLocationRelativeTo(null);

		addWindowListener(new WindowAdapter()
		{
			// Closing the window counts as a cancel, so the PIN is cleared.
			public void windowClosing(final WindowEvent e)
			{
				cancelButtonPressed();
			}
		});
	}

	public String getEnteredPIN()
	{
		return new String(_pinField.getPassword()).trim();
	}

	protected void okButtonPressed()
	{
		// For example "123" fails the length test and "12a4" fails the digit test. " 1234 " trims
		// to "1234" and passes, but still needs a confirmation of "1234"; "1235" gives the differs
		// warning.
		final String pin = new String(_pinField.getPassword()).trim();
		final String pinConfirm = new String(_pinConfirmField.getPassword()).trim();

		// Validate that the PIN has at least 4 digits and nothing else
		if (pin.length() >= 4 && isDigitsOnly(pin))
		{
			if (!pin.equals(pinConfirm))
			{
				JOptionPane.showMessageDialog(this, format("pin-confirm-differs"), format("message"), JOptionPane.WARNING_MESSAGE);
				_pinConfirmField.requestFocus();
				_pinConfirmField.selectAll();
				return;
			}
			closeDialog();
		} else
		{
			JOptionPane.showMessageDialog(this, format("pin-required"), format("message"), JOptionPane.WARNING_MESSAGE);
			_pinField.requestFocus();
			_pinField.selectAll();
		}
	}

	private boolean isDigitsOnly(final String s)
	{
		//noinspection ForLoopReplaceableByForEach
		for (int i = 0; i < s.length(); ++i)
		{
			final char ch = s.charAt(i);

			// Only ASCII '0' to '9' pass, so other Unicode digits are rejected. An empty string
			// returns true, but the length check runs first.
			if (ch < '0' || ch > '9')
			{
				return false;
			}
		}
		return true;
	}

	private static String format(final String key, final String... args)
	{
		// For example "ok" becomes "RegisterUserDetailsDialog.ok", resolved against this class's
		// messages rather than ReleaseStation's.
		final String fullKey = RegisterUserDetailsDialog.class.getSimpleName() + '.' + key;
		return Messages.getString(RegisterUserDetailsDialog.class, fullKey, args);
	}

	protected void cancelButtonPressed()
	{
		// Only the PIN field is cleared, which is enough for getEnteredPIN to return "" after a
		// cancel.
		_pinField.setText("");
		closeDialog();
	}

	private void closeDialog()
	{
		// Every way out of the dialog comes through here, so the keyboard is closed on each of
		// them.
		_osk.close();
		setVisible(false);
	}
}
