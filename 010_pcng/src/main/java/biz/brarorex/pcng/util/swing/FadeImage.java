/*
 * Adds a timed fade to GlassImage. fadeToAlpha interrupts any running fade worker, which then ends
 * at its next sleep. A new daemon thread steps the alpha from its current value to the target in
 * 50 ms pulses, and each step is applied on the Swing event thread.
 */
package biz.brarorex.pcng.util.swing;

import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * Lazy-fade implementation...
 */
public class FadeImage extends GlassImage {
   
   private volatile Thread _fadeWorker;
   
   public FadeImage(URL imageResource, float intialAlpha) {
      super(imageResource, intialAlpha);
   }
   
   public void fadeToAlpha(final float finalAlpha, final long durationMs) {

      if (_fadeWorker != null) {
         _fadeWorker.interrupt();
      }

      final FadeImage fadeImage = this;
      final int pulseDurationMs = 50;
      final float currentAlpha = getAlpha();
      
      _fadeWorker = new Thread(new Runnable() {
         
         public void run() {
            try {
               for (int i = 1; i < durationMs/pulseDurationMs; i++) {
                  // This is a linear step using integer pulse counts. Fading from 0.0 to 1.0 over
                  // 500 ms gives 10 pulses, so pulse i sets i/10 for i = 1 to 9, and the exact
                  // final value is set after the loop. Under 100 ms the loop body never runs.
                  float value = ((finalAlpha - currentAlpha)/(durationMs/pulseDurationMs))*i + currentAlpha;
                  fadeImage.setAlphaOnEventDispatchThread(value);
                  Thread.sleep(pulseDurationMs);
               }
               fadeImage.setAlphaOnEventDispatchThread(finalAlpha);
            }
            catch (InterruptedException e) {
               // do nothing (task cancelled)
            }
         }});
      _fadeWorker.setDaemon(true);
      _fadeWorker.start();
   }
   
   private void setAlphaOnEventDispatchThread(final float alpha) {
      Runnable change = new Runnable() {
         public void run() {
            FadeImage.this.setAlpha(alpha);
         }
      };
      if (SwingUtilities.isEventDispatchThread()) {
         change.run();
      } else {
         SwingUtilities.invokeLater(change);
      }
   }
}
