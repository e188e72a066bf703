package biz.brarorex.pcng.util.swing.flash;

import java.awt.Component;

/**
 * Content that a FlashPane can show over an application window.
 */
public interface FlashContent {

    /**
     * The component the flash pane places on its overlay.
     */
    Component getComponent();

    /**
     * Called before the content is shown, with the handler through which the content reports back
     * to the pane.
     */
    void setEventHandler(FlashContentEventHandler eventHandler);

    /**
     * Called once the content is on screen, e.g. to take the focus.
     */
    void showing();

    /**
     * How content talks back to the flash pane showing it.
     */
    interface FlashContentEventHandler {

        /**
         * The user did something, so a timed flash restarts its countdown.
         */
        void activityOccurred();

        /**
         * Hides the content and notifies the pane's dismiss listener.
         */
        void dismiss();

        /**
         * Hides the content without notifying the dismiss listener.
         */
        void hide();
    }
}
