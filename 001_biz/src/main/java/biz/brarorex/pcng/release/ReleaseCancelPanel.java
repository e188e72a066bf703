package biz.brarorex.pcng.release;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.LinkLabel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.StringUtils;

/**
 * This panel displays a release, denied and cancel button or hyperlink.
 *
 */
@SuppressWarnings("serial")
public class ReleaseCancelPanel extends JPanel {

    private LinkLabel _releaseLink;

    private LinkLabel _cancelLink;

    private LinkLabel _deniedLink;

    private JButton _releaseButton;

    private JButton _cancelButton;

    private JLabel _status;

    /**
     * Green and grey are used only by the BUTTON style.
     */
    private static final Color GREEN_COLOUR = new Color(0, 136, 70);

    private static final Color GREY_COLOUR = new Color(182, 182, 182);

    /**
     * Two cards: "ACTIONS" (links or buttons) and "STATUS" (a text label). The first card added,
     * "ACTIONS", is shown initially.
     */
    private CardLayout _cardLayout;

    /**
     * Create a Release/Cancel panel with the given gui style, with no
     * listeners. Listeners are added in later via the "add" methods.
     *
     * @param guiStyle
     */
    public ReleaseCancelPanel(ReleaseCancelGuiStyleEnum guiStyle) {
        layoutComponents(guiStyle);
    }

    /**
     * Create a Release/Cancel panel with the given gui style and the given
     * listeners.
     *
     * @param releaseListener
     * @param cancelListener
     * @param deniedListener
     * @param guiStyle
     */
    public ReleaseCancelPanel(ActionListener releaseListener, ActionListener cancelListener,
            ActionListener deniedListener, ReleaseCancelGuiStyleEnum guiStyle) {
        layoutComponents(guiStyle);
        addReleaseListener(releaseListener);
        addCancelListener(cancelListener);
        addDeniedListener(deniedListener);
    }

    /**
     * Add the release link listener.
     *
     * @param releaseListener
     */
    public void addReleaseListener(ActionListener releaseListener) {
        // Null listeners are ignored. The listener goes to both the link and the button because
        // only one of them is on screen for the chosen style, and callers need not know which.
        if (releaseListener != null) {
            _releaseLink.setActionListener(releaseListener);
            _releaseButton.addActionListener(releaseListener);
        }
    }

    /**
     * Add the cancel link listener.
     *
     * @param cancelListener
     */
    public void addCancelListener(ActionListener cancelListener) {
        if (cancelListener != null) {
            _cancelLink.setActionListener(cancelListener);
            _cancelButton.addActionListener(cancelListener);
        }
    }

    /**
     * Add the denied link listener.
     *
     * @param deniedListener
     */
    public void addDeniedListener(ActionListener deniedListener) {
        // Denied exists only as a link, in both styles.
        if (deniedListener != null) {
            _deniedLink.setActionListener(deniedListener);
        }
    }

    /**
     * Either allow or don't allow the release button / link
     *
     * @param value
     */
    public void allowRelease(boolean value) {
        // Both the link and the button are toggled; the one not added for this style has no
        // visible effect.
        _releaseLink.setVisible(value);
        _releaseButton.setVisible(value);
    }

    /**
     * Show a denied link and if there is a reason then set the reason as a
     * tooltip.
     *
     * @param value
     * @param deniedReason
     */
    public void showDeniedLink(boolean value, final String deniedReason) {
        _deniedLink.setVisible(value);

        // A blank reason leaves any earlier tooltip text in place.
        if (StringUtils.isNotBlank(deniedReason)) {
            _deniedLink.setToolTipText(deniedReason);
        }

        // The shared ToolTipManager is changed, so the zero delay applies to every tooltip in the
        // application.
        ToolTipManager.sharedInstance().setInitialDelay(0);
    }

    /**
     * Either allow or don't allow the cancel button / link
     *
     * @param value
     */
    public void allowCancel(boolean value) {
        _cancelLink.setVisible(value);
        _cancelButton.setVisible(value);
    }

    /**
     * Show the status.
     *
     * @param value
     */
    public void showStatus(boolean value) {
        // Card names must match those used when the cards are added in layoutComponents.
        _cardLayout.show(this, value ? "STATUS" : "ACTIONS"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Set the status text.
     *
     * @param status
     */
    public void setStatus(String status) {
        _status.setText(status);
    }

    /**
     * Layout the cards.
     * @param guiStyle the gui style
     */
    private void layoutComponents(ReleaseCancelGuiStyleEnum guiStyle) {
        _cardLayout = new CardLayout();
        setLayout(_cardLayout);

        JPanel guiPanel = new JPanel();
        _releaseLink = new LinkLabel();
        _cancelLink = new LinkLabel();
        _deniedLink = new LinkLabel();
        _releaseButton = new JButton();
        _cancelButton = new JButton();

        guiPanel.setOpaque(false);

        // "Button" release style, with heights and widths scaled up for display.
        if ((guiStyle != null) && guiStyle.equals(ReleaseCancelGuiStyleEnum.BUTTON)) {
            //border to put a little space around each button
            guiPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            // BUTTON style only; every other style, including null, falls through to links.
            _releaseButton.setText(Messages.getString(getClass(), "ReleaseCancelPanel.print"));
            guiPanel.add(_releaseButton);
            _releaseButton.setBackground(GREEN_COLOUR);
            _releaseButton.setForeground(Color.white);
            // Content-area filling is turned off and opacity turned on so the flat background
            // colour shows.
            _releaseButton.setContentAreaFilled(false);
            _releaseButton.setOpaque(true);

            // add spacer
            guiPanel.add(new JLabel(" "));

            _cancelButton.setText(Messages.getString(getClass(), "ReleaseCancelPanel.cancel"));
            guiPanel.add(_cancelButton);
            _cancelButton.setBackground(GREY_COLOUR);
            _cancelButton.setForeground(Color.black);
            _cancelButton.setContentAreaFilled(false);
            _cancelButton.setOpaque(true);

            // Scale the dimensions up a bit so it does not appear as "small"
            // buttons on the screen.
            double heightScale = 1.15;
            double widthScale = 1.45;
            // Scaled after the text is set, since the preferred size depends on the text. For
            // example, 80x26 becomes 116x29 (80*1.45=116, and 26*1.15=29.9 is truncated to 29).
            Dimension prefSize = _releaseButton.getPreferredSize();
            _releaseButton.setPreferredSize(new Dimension((int) (prefSize.getWidth() * widthScale), (int) (prefSize
                    .getHeight() * heightScale)));
            prefSize = _cancelButton.getPreferredSize();
            _cancelButton.setPreferredSize(new Dimension((int) (prefSize.getWidth() * widthScale), (int) (prefSize
                    .getHeight() * heightScale)));

        } else {
            _releaseLink.setAlwaysShowUnderline(true);
            // The link's highlighted colour is used as its normal colour.
            _releaseLink.setForeground(_releaseLink.getHighlightedColor());
            _releaseLink.setText(Messages.getString(getClass(), "ReleaseCancelPanel.print")); //$NON-NLS-1$
            _releaseLink.setOpaque(false);
            _releaseLink.setBorder(new EmptyBorder(0, 5, 0, 10));
            _releaseLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            guiPanel.add(_releaseLink);

            _cancelLink.setAlwaysShowUnderline(true);
            _cancelLink.setText(Messages.getString(getClass(), "ReleaseCancelPanel.cancel")); //$NON-NLS-1$
            _cancelLink.setForeground(_cancelLink.getHighlightedColor());
            _cancelLink.setOpaque(false);
            _cancelLink.setBorder(new EmptyBorder(0, 10, 0, 5));
            _cancelLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            guiPanel.add(_cancelLink);
        }

        // Added in both styles but hidden until showDeniedLink makes it visible.
        _deniedLink.setAlwaysShowUnderline(true);
        _deniedLink.setHorizontalTextPosition(SwingConstants.LEFT);
        _deniedLink.setForeground(Color.red);
        _deniedLink.setHighlightedColor(Color.red);
        _deniedLink.setText(Messages.getString(getClass(), "ReleaseCancelPanel.denied")); //$NON-NLS-1$
        _deniedLink.setOpaque(false);
        _deniedLink.setVisible(false);
        _deniedLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        guiPanel.add(_deniedLink);

        add(guiPanel, "ACTIONS"); //$NON-NLS-1$

        // Placeholder until setStatus replaces the text.
        _status = new JLabel("status..."); //$NON-NLS-1$
        _status.setOpaque(false);
        _status.setBorder(new EmptyBorder(0, 5, 0, 0));
        add(_status, "STATUS"); //$NON-NLS-1$
    }
}
