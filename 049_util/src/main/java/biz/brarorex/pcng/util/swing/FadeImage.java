/*
 * Animates a GlassImage's alpha toward a target over a set duration on a background thread. It
 * applies each step on the Swing event thread. Starting a new fade interrupts the previous worker,
 * so only the latest fade keeps running.
 */
package biz.brarorex.pcng.util.swing;

import biz.brarorex.pcng.util.concurrent.Threads;

import java.net.URL;

import javax.swing.SwingUtilities;

public class FadeImage extends GlassImage {

	/**
	 * Thread used to animate fade
	 */
	private volatile Thread _fadeWorker;

	public FadeImage(URL imageResource, float intialAlpha) {
		super(imageResource, intialAlpha);
	}

	/**
	 * Steps are 50 ms apart. For alpha 0 to 1 over 500 ms there are 10 steps: it sets 0.1 through
	 * 0.9, then exactly 1.0. Under 100 ms, it jumps straight to the final value. An interrupt ends
	 * the loop without setting the final value.
	 */
	public void fadeToAlpha(final float finalAlpha, final long durationMs) {

		if (_fadeWorker != null) {
			_fadeWorker.interrupt();
		}
		
		final FadeImage fadeImage = this;
		final int pulseDurationMs = 50;
		final float currentAlpha = getAlpha();
		
		_fadeWorker = Threads.start("fade-image-worker", () -> {

			try {
				for (int i = 1; i < durationMs / pulseDurationMs; i++) {
					float value = (finalAlpha-currentAlpha) / (durationMs / pulseDurationMs) * i + currentAlpha;
					fadeImage.setAlphaOnEventDispatchThread(value);
					Thread.sleep(pulseDurationMs);
				}
				fadeImage.setAlphaOnEventDispatchThread(finalAlpha);
			} catch (InterruptedException e) {
			}
		});
	}

	/**
	 * Runs immediately when already on the event thread; otherwise it is queued there.
	 */
	private void setAlphaOnEventDispatchThread(final float alpha) {
	    Runnable change = () -> setAlpha(alpha);
	    if (SwingUtilities.isEventDispatchThread()) {
	        change.run();
	    } else {
	        SwingUtilities.invokeLater(change);
	    }
	}
}
