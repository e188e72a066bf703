/*
 * Builds a flash panel with an optional title, a centred HTML description, and Yes and No buttons.
 * Either button passes its answer to the submit listener and then hides the flash through the
 * event handler installed by FlashPane, so the pane's dismiss listener is not fired. When the
 * flash is shown, keyboard focus goes to the button chosen by defaultYesSelected.
 */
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

public class FlashYesNo extends JPanel implements FlashContent {

    private final JButton _yesButton;
    private final JButton _noButton;
    private final boolean _defaultYesSelected;

    /**
     * Set by the pane before display. Both buttons call hide on it without a null check.
     */
    protected volatile FlashContentEventHandler _eventHandler;

    public FlashYesNo(String title, String description, Color foreground, Color background, final SubmitListener submitListener,
                      boolean defaultYesSelected) {
        // The description is trimmed and newlines become br tags for the HTML label. The title is
        // not trimmed, and only null omits the title bar.
        description = StringUtils.trimToEmpty(description).replace("\n", "<br />");
        _defaultYesSelected = defaultYesSelected;

        final int pad = 10;

        setOpaque(true);
        setBackground(background);
        setForeground(foreground);
        setBorder(BorderFactory.createLineBorder(foreground, 2));
        setLayout(new BorderLayout(10, 10));

        if (title != null) {
            JPanel titlePanel = new JPanel(new BorderLayout());
            titlePanel.setBackground(background);
            titlePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 2, 0, foreground),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

            JLabel titleLabel = new JLabel(title);
            titleLabel.setForeground(foreground);
            titlePanel.add(titleLabel, BorderLayout.WEST);

            add(titlePanel, BorderLayout.NORTH);
        }

        JLabel descriptionLabel = new JLabel("<html><center>" + description + "</center></html>");
        descriptionLabel.setForeground(foreground);
        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));
        add(descriptionLabel, BorderLayout.CENTER);

        // YES button.
        _yesButton = new JButton(Messages.getString(getClass(), "FlashYesNo.yes"));
        SwingUtils.setOpaqueIfRequired(_yesButton);
        // Reports true and then hides. The No button mirrors this with false.
        _yesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                submitListener.submitPerformed(true);
                _eventHandler.hide();
            }
        });

        // NO button.
        _noButton = new JButton(Messages.getString(getClass(), "FlashYesNo.no"));
        SwingUtils.setOpaqueIfRequired(_noButton);
        _noButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                submitListener.submitPerformed(false);
                _eventHandler.hide();
            }
        });

        // A plain JPanel uses FlowLayout, which ignores the BorderLayout constraints. The buttons
        // are therefore centred in the order they are added, Yes first.
        JPanel buttonBar = new JPanel();
        buttonBar.setOpaque(false);
        buttonBar.add(_yesButton, BorderLayout.BEFORE_LINE_BEGINS);
        buttonBar.add(_noButton, BorderLayout.AFTER_LINE_ENDS);
        add(buttonBar, BorderLayout.SOUTH);
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void setEventHandler(FlashContentEventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    @Override
    public void showing() {
        if (_defaultYesSelected) {
            _yesButton.requestFocus();
        } else {
            _noButton.requestFocus();
        }
    }

    /**
     * Receives true for Yes and false for No. It is not called when the flash is dismissed some
     * other way.
     */
    public static interface SubmitListener {

        void submitPerformed(boolean accepted);
    }
}
