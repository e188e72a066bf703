/*
 * Temporarily replaces the contents of the release window's main frame with a message panel, then
 * puts the main panel back. run clears the frame and adds the message; when given an onOK action
 * it also adds OK and Cancel buttons, and it then starts a timer thread that dismisses the panel
 * after 2 s for a plain message or 10 s for a confirmation. removeMessage swaps the main panel
 * back and stops the timer. Both methods lock the instance, so a button press and the timer do not
 * interleave, and the frame and panel are read through the Reference holders filled by the window.
 */
package biz.brarorex.hp;

import biz.brarorex.hp.util.Reference;

import hp.laserjet.cgui.BaseNode;
import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.BorderType;
import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.Color;
import hp.laserjet.cgui.IButtonListener;
import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.PanelNode;
import hp.laserjet.cgui.Placement;

import java.util.Enumeration;
import java.util.Locale;

/**
 * shows a message on the screen.
 */
class ShowMessage {

  final private ReleaseProfile owner;
  final private Reference mainFrameRef;
  final private Reference mainPanelRef;
  final boolean small;
  final Locale locale;
  /**
   * Timer for the message currently showing, or null when no timer is pending; it is read and
   * changed only while holding this instance's lock.
   */
  Thread _timeoutThread;

  ShowMessage(ReleaseProfile owner,
              Reference mainFrameRef,
              Reference mainPanelRef,
              boolean small, Locale locale) {
    this.owner = owner;
    this.mainFrameRef = mainFrameRef;
    this.mainPanelRef = mainPanelRef;
    this.small = small;
    this.locale = locale;
  }

  /**
   * Interrupts the pending timer first, so its sleep ends in the ignored InterruptedException. It
   * then removes the given node, re-adds the main panel, and marks the frame dirty and invalidates
   * it so it is redrawn.
   */
  synchronized void removeMessage(BaseNode node) {
    if (_timeoutThread != null) {
      _timeoutThread.interrupt();
      _timeoutThread = null;
    }
    ReleaseProfile.logger.debug("removing message panel");
    ((BorderNode) mainFrameRef.value).removeChild(node);
    ReleaseProfile.logger.debug("showing main panel");
    ((BorderNode) mainFrameRef.value).addChild((BaseNode) mainPanelRef.value);
    ((BorderNode) mainFrameRef.value).setDirty(true);
    ((BorderNode) mainFrameRef.value).invalidate();
  }

  // panel to display message on screen
  synchronized void run(final String message, final Runnable onOK) {
    // Removes every child, whether the main panel or an earlier message, so only the new message
    // panel remains.
    Enumeration children = ((BorderNode) mainFrameRef.value).getChildrenEnum();
    while (children.hasMoreElements()) {
      ((BorderNode) mainFrameRef.value).removeChild((BaseNode) children.nextElement());
    }
    ReleaseProfile.logger.debug("showing message panel");
    final BaseNode messageNode;
    ((BorderNode) mainFrameRef.value).addChild(
      messageNode =
        new PanelNode("", 1, 1) {{
          // Captured so the button listeners can pass this panel to removeMessage.
          final BaseNode toClose = this; // inner children can't see 'this'
          addChild(new BorderNode("", 0) {{
            setBorderType(BorderType.Solid);
            setBorderColor(Color.White);
            setFillColor(Color.White);
            setEdgeThickness(4);
            setPosition(5, 5);
            // The message box fills the frame width less 10 pixels: 630 by 135 in the small
            // layout, 790 by 195 in the large one.
            setSize(small ? (640 - 10) : (800 - 10), small ? 135 : 195);
            setVolatile(true);
            addChild(new PanelNode("", 0, 1) {{
              addChild(new LabelNode("", 0) {{
                setTitle(message, Placement.Left, 0, 0, ReleaseProfile.BUTTON_FONT);
                setSize(small ? 470 : 550, 30);
                setPosition(10, 30);
                setVolatile(true);
              }});
            }});
          }});
          // Only confirmations get buttons; a plain message has none and goes away only by
          // timeout.
          if (onOK != null) {
            addChild(new ButtonNode("", 0) {{
              setTitle(Message.getString(getClass(), locale, "ReleaseProfile.ok", null),
                       Placement.Centered, 0, 0, ReleaseProfile.BUTTON_FONT);
              setPosition(small ? 332 : (800 - 308), small ? 145: 205);
              setImages(ReleaseProfile.BUTTON_UP_IMAGE, ReleaseProfile.BUTTON_DOWN_IMAGE);
              addButtonListener(new IButtonListener() {
                public void onPress(ButtonNode source) {
                  // The main panel is restored before the action runs, so any frame change the
                  // action makes, such as showing its own result, is not undone afterwards.
                  removeMessage(toClose);
                  onOK.run();
                }
              });
            }});

            addChild(new ButtonNode("", 0) {{
              setTitle(Message.getString(getClass(), locale, "ReleaseProfile.cancel", null),
                       Placement.Centered, 0, 0, ReleaseProfile.BUTTON_FONT);
              setPosition(small ? 487 : (800 - 153), small  ? 145 : 205);
              setImages(ReleaseProfile.BUTTON_UP_IMAGE, ReleaseProfile.BUTTON_DOWN_IMAGE);
              addButtonListener(new IButtonListener() {
                public void onPress(ButtonNode source) {
                  removeMessage(toClose);
                }
              });
            }});
          }
        }});
    ((BorderNode) mainFrameRef.value).setDirty(true);
    ((BorderNode) mainFrameRef.value).invalidate();

    // set thread to remove
    if (_timeoutThread != null) {
      _timeoutThread.interrupt();
      _timeoutThread = null;
    }
    _timeoutThread =
      new Thread(new Runnable() {
        public void run() {
          try {
            // Waits 2000 ms for a plain message or 10000 ms for a confirmation; an unanswered
            // confirmation is removed without running onOK.
            Thread.sleep(onOK == null
                           ? 2000  // ms
                           : 10000); // confirm - longer
            synchronized (ShowMessage.this) {
              // Under the lock, the timer dismisses the panel only if it is still the current
              // timer. If removeMessage has already run, or a newer run replaced it, it does
              // nothing, so it never removes a panel twice or takes down a newer message.
              if (_timeoutThread == Thread.currentThread()) {
                removeMessage(messageNode);
              }
            }
          } catch (InterruptedException ex) {
            // ignore
          } catch (Throwable ex) {
            ReleaseProfile.logger.error(ex, ex);
          }
        }
      });
    _timeoutThread.start();
  }
}
