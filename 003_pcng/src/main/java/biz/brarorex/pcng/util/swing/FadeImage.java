/*
 * Adds timed fading to GlassImage. Each fadeToAlpha call starts a background thread that steps the
 * alpha linearly from its value at call time to the target, in 50 ms pulses. Every step is applied
 * on the event dispatch thread. A newer call interrupts the previous worker, whose loop then ends
 * without setting its own target.
 */
package biz.brarorex.pcng.util.swing;

import biz.brarorex.pcng.util.concurrent.Threads;

import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * A component that renders a linear fade in/out support.
 */
@SuppressWarnings("serial")
public class FadeImage extends GlassImage {

  /**
   * This field is volatile so that a call from any thread sees the latest worker and can interrupt
   * it.
   */
  private volatile Thread _fadeWorker;

  public FadeImage(final URL imageResource, final float intialAlpha) {
    super(imageResource, intialAlpha);
  }

  /**
   * Fade this component linearly towards the supplied opacity.
   * 
   * @param finalAlpha
   *          The target opacity.
   * @param durationMs
   *          The time for the transition.
   */
  public void fadeToAlpha(final float finalAlpha, final long durationMs) {
    if (_fadeWorker != null) {
      _fadeWorker.interrupt();
    }

    final FadeImage fadeImage = this;
    // ~20fps
    final int pulseDurationMs = 50;
    // The start value is read once, on the calling thread, and every step is measured from it.
    final float currentAlpha = getAlpha();
    _fadeWorker = Threads.start("fade-image-worker", new Runnable() {
      @Override
      public void run() {
        try {
          for (int i = 1; i < durationMs / pulseDurationMs; i++) {
            float value =
                (finalAlpha - currentAlpha)
                    / (durationMs / pulseDurationMs) * i + currentAlpha;
            fadeImage.setAlphaOnEventDispatchThread(value);
            Thread.sleep(pulseDurationMs);

          }
          fadeImage.setAlphaOnEventDispatchThread(finalAlpha);
        } catch (InterruptedException ignore) {}
      }
    });
  }

  private void setAlphaOnEventDispatchThread(final float alpha) {
    final Runnable change = new Runnable() {

      @Override
      public void run() {
        setAlpha(alpha);
      }
    };
    // On the event dispatch thread the change is applied at once; from a worker it is queued.
    if (SwingUtilities.isEventDispatchThread()) {
      change.run();
    } else {
      SwingUtilities.invokeLater(change);
    }
  }

}
