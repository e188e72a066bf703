/*
 * Builds a small panel that flips between two cards: an action card holding the release and cancel
 * controls plus a red denied link, and a status card with a single text label. The style passed to
 * the constructor decides whether release and cancel appear as buttons or as underlined links. In
 * both styles the listeners are attached to the button and to the link. The allow and show methods
 * then toggle visibility or switch cards. The panel must be built before any of these methods run,
 * because they use the components that layoutComponents creates.
 */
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

public class ReleaseCancelPanel extends JPanel {

   /**
    * The links and buttons are always created, but only one pair is added to the panel. With the
    * BUTTON style the links are never shown, so their listeners and visibility settings have no
    * visible effect.
    */
   private LinkLabel _releaseLink;
   private LinkLabel _cancelLink;
   private LinkLabel _deniedLink;

   private JButton _releaseButton;
   private JButton _cancelButton;

   private JLabel _status;

   private CardLayout _cardLayout;

   /**
    * Leaves every control without a listener. The add methods must be called later for clicks to
    * do anything.
    */
   public ReleaseCancelPanel(ReleaseCancelGuiStyleEnum guiStyle) {
      layoutComponents(guiStyle);
   }

   public ReleaseCancelPanel(ActionListener releaseListener, ActionListener cancelListener,
         ActionListener deniedListener, ReleaseCancelGuiStyleEnum guiStyle) {
      layoutComponents(guiStyle);

      addReleaseListener(releaseListener);
      addCancelListener(cancelListener);
      addDeniedListener(deniedListener);
   }

   /**
    * A null listener is ignored. Calling this twice registers two listeners on the button, because
    * JButton.addActionListener adds to a list.
    */
   public void addReleaseListener(ActionListener releaseListener) {
      if (releaseListener != null) {
         _releaseLink.setActionListener(releaseListener);
         _releaseButton.addActionListener(releaseListener);
      }
   }

   public void addCancelListener(ActionListener cancelListener) {
      if (cancelListener != null) {
         _cancelLink.setActionListener(cancelListener);
         _cancelButton.addActionListener(cancelListener);
      }
   }

   /**
    * Only a link exists for the denied action, so no button is wired here.
    */
   public void addDeniedListener(ActionListener deniedListener) {
      if (deniedListener != null) {
         _deniedLink.setActionListener(deniedListener);
      }
   }

   /**
    * Hides or shows both the link and the button, so it works the same whichever style was chosen.
    */
   public void allowRelease(boolean value) {
      _releaseLink.setVisible(value);
      _releaseButton.setVisible(value);
   }

   public void showDeniedLink(boolean value, String deniedReason) {
      _deniedLink.setVisible(value);
      // A blank or null reason leaves whatever tooltip was set before.
      if (StringUtils.isNotBlank(deniedReason)) _deniedLink.setToolTipText(deniedReason);
      // The ToolTipManager is shared by the whole application, so this zero delay applies to every
      // tooltip, not only the denied link.
      ToolTipManager.sharedInstance().setInitialDelay(0);
   }

   public void allowCancel(boolean value) {
      _cancelLink.setVisible(value);
      _cancelButton.setVisible(value);
   }

   public void showStatus(boolean value) {
      // The names must match the constraints used in layoutComponents. CardLayout shows the first
      // card added, which is ACTIONS, until this is called with true.
      _cardLayout.show(this, value ? "STATUS" : "ACTIONS");
   }

   public void setStatus(String status) {
      _status.setText(status);
   }

   // =================================================================================================================

   private void layoutComponents(ReleaseCancelGuiStyleEnum guiStyle) {
      _cardLayout = new CardLayout();
      setLayout(_cardLayout);

      JPanel guiPanel = new JPanel();

      _releaseLink = new LinkLabel();
      _cancelLink = new LinkLabel();
      _deniedLink = new LinkLabel();

      _releaseButton = new JButton();
      _cancelButton = new JButton();

      // -----------

      guiPanel.setOpaque(false);

      // A null style falls through to the link style.
      if (guiStyle != null && guiStyle.equals(ReleaseCancelGuiStyleEnum.BUTTON)) {
         guiPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

         _releaseButton.setText(Messages.getString(this.getClass(), "ReleaseCancelPanel.print")); //$NON-NLS-1$
         guiPanel.add(_releaseButton);

         guiPanel.add(new JLabel(" ")); //$NON-NLS-1$

         _cancelButton.setText(Messages.getString(this.getClass(), "ReleaseCancelPanel.cancel")); //$NON-NLS-1$
         guiPanel.add(_cancelButton);

         // Makes both buttons taller without changing their width. For example, a preferred height
         // of 26 becomes (int) 29.9 = 29.
         double heightScale = 1.15;
         Dimension prefSize = _releaseButton.getPreferredSize();
         _releaseButton.setPreferredSize(new Dimension((int) prefSize.getWidth(), (int) (prefSize.getHeight() * heightScale)));

         prefSize = _cancelButton.getPreferredSize();
         _cancelButton.setPreferredSize(new Dimension((int) prefSize.getWidth(), (int) (prefSize.getHeight() * heightScale)));

      } else {// default to link
         _releaseLink.setAlwaysShowUnderline(true);
         _releaseLink.setForeground(_releaseLink.getHighlightedColor());
         _releaseLink.setText(Messages.getString(this.getClass(), "ReleaseCancelPanel.print")); //$NON-NLS-1$
         _releaseLink.setOpaque(false);
         _releaseLink.setBorder(new EmptyBorder(0, 5, 0, 10));
         _releaseLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         guiPanel.add(_releaseLink);

         _cancelLink.setAlwaysShowUnderline(true);
         _cancelLink.setText(Messages.getString(this.getClass(), "ReleaseCancelPanel.cancel")); //$NON-NLS-1$
         _cancelLink.setForeground(_cancelLink.getHighlightedColor());
         _cancelLink.setOpaque(false);
         _cancelLink.setBorder(new EmptyBorder(0, 10, 0, 5));
         _cancelLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         guiPanel.add(_cancelLink);
      }

      // The denied link is added in both styles but starts hidden, so it only appears after
      // showDeniedLink(true, ...).
      _deniedLink.setAlwaysShowUnderline(true);
      _deniedLink.setHorizontalTextPosition(SwingConstants.LEFT);
      _deniedLink.setForeground(Color.red);
      _deniedLink.setHighlightedColor(Color.red);
      _deniedLink.setText(Messages.getString(this.getClass(), "ReleaseCancelPanel.denied")); //$NON-NLS-1$
      _deniedLink.setOpaque(false);
      _deniedLink.setVisible(false);
      _deniedLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      guiPanel.add(_deniedLink);

      // Added first, so this card is the one visible when the panel is built.
      add(guiPanel, "ACTIONS");

      // -----------

      _status = new JLabel("status..."); //$NON-NLS-1$
      _status.setOpaque(false);
      _status.setBorder(new EmptyBorder(0, 5, 0, 0));
      add(_status, "STATUS");
   }
}
