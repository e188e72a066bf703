package biz.brarorex.pcng.util.swing.flash;

import biz.brarorex.pcng.util.concurrent.Threads;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A flash pane is a full screen mask overlaid on the application's glass pane,
 * which can display content separate from the actual application content
 * (similar to a modal dialog).
 */
public class FlashPane {

    private static final Logger logger = LoggerFactory.getLogger(FlashPane.class);

    // Semi-transparent black.
    private static final Color OVERLAY_BACKGROUND = new Color(0, 0, 0, 153);

    private final JPanel _glassPane;
    private final JPanel _overlay;

    private final Timer _hideTimer;
    private final FlashContent.FlashContentEventHandler _eventHandler;
    /**
     * Capacity 5: show() uses offer, so a request made while five are already waiting is dropped
     * rather than blocking the caller.
     */
    private final ArrayBlockingQueue<FlashData> _flashQueue;
    /**
     * One permit: the consumer takes it before showing a flash, and only hide() gives it back, so
     * at most one flash is on screen.
     */
    private final Semaphore _displayUntilDismissedMutex;

    /**
     * The flash data for the flash currently being shown.
     */
    private volatile FlashData _currentFlash;

    /**
     * Creates a new FlashPane for the given root pane (usually JRootPane).
     *
     * @param root Flash pane will be bound to this root pane instance.
     */
    public FlashPane(final RootPaneContainer root) {
        if (root == null) {
            throw new NullPointerException("'root' must not be null");
        }

        Component glassPane = root.getGlassPane();
        if (glassPane instanceof JPanel) {
            _glassPane = ((JPanel) glassPane);

            // Create an overlay component to display the flash pane contents, and add it to the glass pane.
            _overlay = new JPanel();
            _overlay.setBackground(OVERLAY_BACKGROUND);
            // With default constraints, GridBagLayout centres the single content component inside
            // the overlay.
            _overlay.setLayout(new GridBagLayout());

            // Configure the glass pane - this uses the border layout so that the overlay can be
            // stretched to fill the glass pane.
            _glassPane.setFocusable(true);
            _glassPane.setLayout(new BorderLayout());
            // No constraint means BorderLayout.CENTER, so the overlay stretches to cover the whole
            // glass pane.
            _glassPane.add(_overlay);

            // Add a mouse listener to the glass pane, and intercept mouse events.  Dismiss the flash pane when the
            // mouse is clicked.
            _glassPane.addMouseListener(new MouseListener(){
                @Override
                public void mouseClicked(MouseEvent e) {
                }
                @Override
                public void mousePressed(MouseEvent e) {
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Any mouse release over the glass pane dismisses, whatever button was used or
                    // where the press began.
                    dismiss();
                    logger.debug("Flash pane dismissed via mouse click.");
                }
                @Override
                public void mouseEntered(MouseEvent e) {
                }
                @Override
                public void mouseExited(MouseEvent e) {
                }
            });

            // Add a key listener on the glass pane in order to dismiss on a key type event.
            _glassPane.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {
                    dismiss();
                    logger.debug("Flash pane dismissed via a typed key.");
                }

                @Override
                public void keyPressed(KeyEvent e) {
                }

                @Override
                public void keyReleased(KeyEvent e) {
                }
            });

            // Set up and configure the hide timer used when a non-zero display duration is passed to the "show" method.
            _hideTimer = new Timer(0, (e) -> {
                dismiss();
                logger.debug("Flash pane dismissed after timeout.");
            });

            // Create the event handler.  This is passed through to the flash content.
            _eventHandler = new FlashContent.FlashContentEventHandler() {
                @Override
                public void activityOccurred() {
                    // Only a timed flash has its countdown restarted by activity; an untimed flash
                    // ignores activity.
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

            // Create the flash queue, and a mutex to prevent flash requests before the last has been dismissed.
            _flashQueue = new ArrayBlockingQueue<>(5);
            _displayUntilDismissedMutex = new Semaphore(1);

            // Start the threading that monitors the queue and displays the flash.
            Threads.start("FlashQueueConsumer", new FlashQueueConsumer());

        }else{
            throw new RuntimeException("Error setting up flash pane (expected glass pane to be a JPanel)");
        }
    }

    /**
     * Show the given flash content.
     *
     * @param content The flash content to display
     * @param showDurationMS The amount of time to display the flash content, or null for "until dismissed".
     * @param dismissListener An optional action listener called when the flash content is dismissed.
     */
    public void show(final FlashContent content, final Integer showDurationMS, final ActionListener dismissListener){
        logger.debug("Displaying the flash pane.");
        // Returns at once; the flash is shown later, on the consumer thread.
        if (!_flashQueue.offer(new FlashData(content, showDurationMS, dismissListener))){
            logger.debug("Too many flashes waiting to display.  Ignoring.");
        }
    }

    /**
     * Show the given flash content for the specified duration.
     *
     * @param content The flash content to display.
     * @param showDurationMS The length of time to show the flash.
     */
    public void show(final FlashContent content, final Integer showDurationMS){
        show(content, showDurationMS, null);
    }

    /**
     * Show the given flash content until hidden.
     *
     * @param content The flash content to display.
     */
    public void show(final FlashContent content){
        show(content, null, null);
    }

    /**
     * Dismiss the flash pane.
     *
     * Dismissing the flash pane hides the flash content immediately, and notifies
     * the dismiss listener supplied when the flash content was shown, if any.
     */
    public synchronized void dismiss(){
        hide(true);
    }

    /**
     * Does nothing when no flash is current, so repeated dismiss calls, or a timer firing after a
     * click, release the permit only once.
     */
    private synchronized void hide(final boolean raiseDismissEvent){
        if (_currentFlash != null) {
            logger.debug("Hiding the flash pane.");
            // Stops the timer first so a pending tick cannot dismiss the next flash.
            _hideTimer.stop();
            _glassPane.setVisible(false);
            _overlay.removeAll();

            // The listener runs while still holding this lock, before the current flash is
            // cleared.
            if (raiseDismissEvent && _currentFlash.dismissListener != null) {
                ActionEvent ae = new ActionEvent(_glassPane, ActionEvent.ACTION_PERFORMED, "DISMISS");
                _currentFlash.dismissListener.actionPerformed(ae);
            }

            _currentFlash = null;
            // Released last, after clearing state, so the consumer cannot begin the next flash
            // until this one is fully torn down.
            _displayUntilDismissedMutex.release();
        }
    }

    private static class FlashData {
        public final FlashContent content;
        public final Integer showDurationMS;
        public final ActionListener dismissListener;

        public FlashData(final FlashContent content, final Integer showDurationMS, final ActionListener dismissEvent) {
            this.content = content;
            this.showDurationMS = showDurationMS;
            this.dismissListener = dismissEvent;
        }
    }

    private class FlashQueueConsumer implements Runnable {
        @Override
        public void run() {
            while (true){
                try {
                    // Ensure only one flash can display at a time and grab a flash instance from the queue.  If there
                    // are none available block until one is added.
                    _displayUntilDismissedMutex.acquire();
                    final FlashData flashData = _flashQueue.take();

                    // Render the flash content on the event thread, and display it.  Wait for this to be complete to
                    // that the _currentFlash content is always displaying the flash.
                    SwingUtilities.invokeAndWait(() -> {
                        _currentFlash = flashData;
                        flashData.content.setEventHandler(_eventHandler);
                        _overlay.add(flashData.content.getComponent());
                        _glassPane.setVisible(true);
                        flashData.content.showing();
                        // A null, zero or negative duration leaves the flash up until it is
                        // dismissed or hidden.
                        if (flashData.showDurationMS != null && flashData.showDurationMS > 0){
                            _hideTimer.setInitialDelay(flashData.showDurationMS);
                            _hideTimer.restart();
                        } else {
                            _hideTimer.setInitialDelay(0);
                        }
                    });
                    // Assigned on the event thread before the glass pane becomes visible, so
                    // input on the flash always finds it current.

                    // The _displayUntilDismissedMutex mutex will be released when hide(...) is called, and we can
                    // process the next flash.
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and ends the thread; no further flashes are
                    // shown.
                    Thread.currentThread().interrupt();
                    return;
                }catch(InvocationTargetException ite){
                    // Logged, and the partly shown flash is hidden; the loop keeps running for
                    // later flashes.
                    logger.error(ite.getMessage(), ite);
                    SwingUtilities.invokeLater(() -> hide(false));
                }
            }
        }
    }
}
