/*
 * Shows an image loaded from a URL as a lightweight component, drawn at its top-left corner with
 * adjustable translucency. The image is read once and converted to the screen's color model by
 * SwingUtils.toCompatibleImage. setAlpha stores the value and asks for a repaint, and
 * paintComponent applies it as a source-over composite.
 */
package biz.brarorex.pcng.util.swing;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class GlassImage extends JComponent {
    private BufferedImage _bufferedImage = null;
    /**
     * Volatile so that a value set from another thread is seen when painting. It must lie between
     * 0.0 and 1.0, because AlphaComposite.getInstance rejects other values at paint time.
     */
    private volatile float _alpha = 1.0f;

    public GlassImage(URL imageResource) {
        loadImageResource(imageResource);
    }

    public GlassImage(URL imageResource, float alpha) {
        loadImageResource(imageResource);
        setAlpha(alpha);
    }

    public void loadImageResource(URL imageResource) {
        try {
            _bufferedImage = SwingUtils.toCompatibleImage(ImageIO.read(imageResource));
        } catch (IOException ioe) {
            throw new IllegalArgumentException("Invalid image resource");
        }
    }

    public void setAlpha(float alpha) {
        _alpha = alpha;
        repaint();
    }

    public float getAlpha() {
        return _alpha;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Set the graphics with the alpha
        Graphics2D g2d = (Graphics2D) g.create();
        // The composite is set on a copy of g, which is disposed in the finally block, so the
        // caller's Graphics keeps its own composite.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _alpha));
        // Paint image
        try {
            g2d.drawImage(_bufferedImage, 0, 0, null);
        } finally {
            g2d.dispose();
        }
    }

}
