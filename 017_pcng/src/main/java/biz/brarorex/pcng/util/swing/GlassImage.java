/*
 * Paints one image, loaded from a URL, at the component's top-left corner, blended over what lies
 * beneath at an adjustable opacity. Both constructors load the image through loadImageResource,
 * and each paint reads the current alpha and the optional half-scale flag.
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

public class GlassImage extends JComponent {
    private BufferedImage _bufferedImage;
    /**
     * Volatile so an alpha set from another thread is seen by the next paint; AlphaComposite
     * rejects values outside 0 to 1.
     */
    private volatile float _alpha = 1f;
    private boolean retinaSupport;

    public GlassImage(URL imageResource) {
        loadImageResource(imageResource);
    }

    public GlassImage(URL imageResource, float alpha) {
    	loadImageResource(imageResource);
        setAlpha(alpha);
        retinaSupport = false;
    }

    public void loadImageResource(URL imageResource) {
        try {
            this._bufferedImage = SwingUtils.toCompatibleImage(ImageIO.read(imageResource));
        } catch (IOException e) {
            // I/O failures become an unchecked exception, so a constructor fails instead of
            // finishing.
            throw new IllegalArgumentException("Invalid image resource");
        }
    }

    public void setAlpha(float alpha) {
        this._alpha = alpha;
        // Repaints at once so the new opacity shows.
        repaint();
    }
    
    public void setRetinaSupport(boolean retinaSupport) {
    	this.retinaSupport = retinaSupport;
    }

    public float getAlpha() {
        return this._alpha;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so the composite and scale do not leak into the caller's Graphics; the
        // copy is disposed after drawing.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _alpha));
        if (retinaSupport) {
        	g2d.scale(.5, .5); // This forces an image designed for a retina display to be drawn at half the size, so it looks good on non-retina displays.
        }
        g2d.drawImage(_bufferedImage, 0, 0, null);
        g2d.dispose();
    }

}
