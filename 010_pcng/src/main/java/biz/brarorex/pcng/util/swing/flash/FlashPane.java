/*
 * Queues flash content and shows one item at a time over a window, using that window's glass pane
 * covered by a dimming overlay. Callers hand content to show, which puts it on a bounded queue
 * without blocking. A daemon consumer thread waits on a one-permit semaphore until the previous
 * flash is hidden, then takes the next item and displays it on the Swing event thread. The item is
 * hidden by a mouse release, a typed key, the optional timeout, or the content's own event
 * handler. Each of these ends in hide, which clears the pane and returns the permit.
 */
package biz.brarorex.pcng.util.swing.flash;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashPane {

    private static final Log logger = LogFactory.getLog(FlashPane.class);

    /**
     * Black at alpha 153 of 255, so the overlay covers the window at 60 percent opacity.
     */
    private static final Color OVERLAY_BACKGROUND = new Color(0, 0, 0, 153);

    private final JPanel _glassPane;
    private final JPanel _overlay;
    private final Timer _hideTimer;
    private final FlashContent.FlashContentEventHandler _eventHandler;

    /**
     * Holds waiting requests only; the flash on screen has already been taken off the queue.
     */
    private final ArrayBlockingQueue<FlashData> _flashQueue;
    /**
     * The consumer takes the single permit before it waits for the next request, and hide returns
     * it. This allows at most one flash on screen at a time.
     */
    private final Semaphore _displayUntilDismissedMutex;

    /**
     * Written by the consumer on the event thread and read under the lock in hide. A null value
     * means nothing is showing, and hide then does nothing.
     */
    private volatile FlashData _currentFlash;

    public FlashPane(RootPaneContainer root) {
        if (root == null) {
            throw new NullPointerException("'root' must not be null");
        }

        final Component glassPane = root.getGlassPane();
        // The constructor sets the glass pane's layout and adds the overlay to it, so anything
        // other than a JPanel is rejected before any changes are made.
        if (glassPane instanceof JPanel) {
            _glassPane = (JPanel) glassPane;
        } else {
            throw new RuntimeException("Error setting up flash pane (expected glass pane to be a JPanel)");
        }

        _overlay = new JPanel();
        _overlay.setBackground(OVERLAY_BACKGROUND);
        // With default constraints, GridBagLayout centres the single content component inside the
        // overlay.
        _overlay.setLayout(new GridBagLayout());

        // The glass pane must be focusable to receive the typed keys that its key listener turns
        // into a dismissal.
        _glassPane.setFocusable(true);
        _glassPane.setLayout(new BorderLayout());
        _glassPane.add(_overlay);

        // A mouse release on the glass pane dismisses the current flash, and the dismiss listener
        // is fired.
        _glassPane.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
                dismiss();
                logger.debug("Flash pane dismissed via mouse click.");
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
            }
        });

        _glassPane.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                dismiss();
                logger.debug("Flash pane dismissed via a typed key.");
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        });

        _hideTimer = new Timer(0, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dismiss();
                logger.debug("Flash pane dismissed after timeout.");
            }
        });

        // One handler is shared by every flash. Activity restarts the countdown only for timed
        // flashes: with a 5000 ms duration, each activity pushes the hide back to a full 5000 ms
        // again. With a delay of 0, activity is ignored. The dismiss method fires the flash's
        // dismiss listener, and hide does not.
        _eventHandler = new FlashContent.FlashContentEventHandler() {
            @Override
            public void activityOccurred() {
                if (_hideTimer.getInitialDelay() > 0) {
                    _hideTimer.restart();
                }
            }

            @Override
            public void dismiss() {
                FlashPane.this.hide(true);
            }

            @Override
            public void hide() {
                FlashPane.this.hide(false);
            }
        };

        _flashQueue = new ArrayBlockingQueue<FlashData>(5); // At most 5 flashes waiting to be displayed.
        _displayUntilDismissedMutex = new Semaphore(1); // Single permit: only one flash is displayed at a time.

        // Each FlashPane starts its own consumer. Making it a daemon keeps this thread from
        // holding the JVM open.
        Thread consumer = new Thread(new FlashQueueConsumer(), "FlashQueueConsumer");
        consumer.setDaemon(true);
        consumer.start();
    }

    public void show(FlashContent content, Integer showDurationMS, ActionListener dismissListener) {
        logger.debug("Displaying the flash pane.");

        // The queue already holds five waiting flashes when offer returns false. The request is
        // then dropped, and the only record is a debug log.
        final boolean accepted = _flashQueue.offer(new FlashData(content, showDurationMS, dismissListener));
        if (!accepted) {
            logger.debug("Too many flashes waiting to display.  Ignoring.");
        }
    }

    public void show(FlashContent content, Integer showDurationMS) {
        show(content, showDurationMS, null);
    }

    /**
     * A null duration turns off the timeout, so the flash stays until it is dismissed or hidden.
     */
    public void show(FlashContent content) {
        show(content, null, null);
    }

    public synchronized void dismiss() {
        hide(true);
    }

    /**
     * Called from listeners and from the content handler while holding the object's lock. The
     * early return for no current flash means repeated calls cannot release extra permits, so the
     * semaphore never rises above one.
     */
    private synchronized void hide(boolean raiseDismissEvent) {
        if (_currentFlash == null) {
            return;
        }

        logger.debug("Hiding the flash pane.");

        // Clean up.
        _hideTimer.stop();
        _glassPane.setVisible(false);
        _overlay.removeAll();

        // Fire the dismissed event (if requested and there is a listener).
        if (raiseDismissEvent && _currentFlash.dismissListener != null) {
            final ActionEvent ae = new ActionEvent(_glassPane, ActionEvent.ACTION_PERFORMED, "DISMISS");
            // The listener runs while the lock is held and before _currentFlash is cleared.
            _currentFlash.dismissListener.actionPerformed(ae);
        }

        _currentFlash = null;

        // Allow the next flash in the queue to be displayed.
        _displayUntilDismissedMutex.release();
    }

    /**
     * One show request; the duration and dismiss listener may be null.
     */
    private static class FlashData {

        public final FlashContent content;
        public final Integer showDurationMS;
        public final ActionListener dismissListener;

        public FlashData(FlashContent content, Integer showDurationMS, ActionListener dismissListener) {
            this.content = content;
            this.showDurationMS = showDurationMS;
            this.dismissListener = dismissListener;
        }
    }

    /*
     * Takes FlashData objects from the queue and displays them one at a time, waiting for each to be hidden
     * before displaying the next.
     */
    private class FlashQueueConsumer implements Runnable {

        @Override
        public void run() {
            // The permit is taken before the queue is read, so it stays held while the consumer
            // waits on an empty queue.
            while (true) {
                try {
                    // Wait for the user to dismiss the flash that is currently being displayed.
                    _displayUntilDismissedMutex.acquire();

                    // Wait until there is something to be displayed.
                    final FlashData flashData = _flashQueue.take();

                    // Every Swing change runs on the event thread. The loop does not move on until
                    // setup has finished or thrown.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // This is set before any step that could throw, so the error path's
                            // hide(false) finds a flash to clean up and releases the permit.
                            _currentFlash = flashData;
                            flashData.content.setEventHandler(_eventHandler);
                            _overlay.add(flashData.content.getComponent());
                            _glassPane.setVisible(true);
                            flashData.content.showing();

                            // A duration of 3000 makes the timer fire after 3000 ms unless
                            // activity restarts it. A null, zero or negative duration sets the
                            // delay to 0, which also turns off activity restarts.
                            if (flashData.showDurationMS != null && flashData.showDurationMS > 0) {
                                _hideTimer.setInitialDelay(flashData.showDurationMS);
                                _hideTimer.restart();
                            } else {
                                _hideTimer.setInitialDelay(0);
                            }
                        }
                    });
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException ite) {
                    // A failure on the event thread during display is logged. A hide without a
                    // dismiss event is then queued so that the permit is returned.
                    logger.error(ite.getMessage(), ite);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            hide(false);
                        }
                    });
                }
            }
        }
    }
}
