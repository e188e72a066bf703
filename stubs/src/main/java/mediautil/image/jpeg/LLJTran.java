// Stand-in for MediaUtil's mediautil.image.jpeg.LLJTran (a JPEG transformer that no package
// registry serves). It holds only the members this project calls. Unlike the original, which
// rotates the coded blocks without loss, this one decodes the image, rotates the pixels and
// encodes it again, so the saved JPEG is recompressed and carries no metadata markers.

package mediautil.image.jpeg;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class LLJTran {

    public static final int ROT_90 = 5;
    public static final int ROT_180 = 6;
    public static final int ROT_270 = 7;

    private final File file;
    private BufferedImage image;

    public LLJTran(File file) {
        this.file = file;
    }

    /**
     * Reads and decodes the whole image. The flag (keep the application markers) has no effect
     * here.
     */
    public void read(boolean keepAppMarkers) throws IOException {
        BufferedImage read = ImageIO.read(file);
        if (read == null) {
            throw new IOException("Not a readable JPEG image: " + file);
        }
        image = read;
    }

    /**
     * Rotates the image clockwise by the given operation (ROT_90, ROT_180 or ROT_270).
     */
    public void transform(int op) {
        if (image == null) {
            throw new IllegalStateException("read must be called before transform");
        }
        final int quarterTurns;
        switch (op) {
            case ROT_90:
                quarterTurns = 1;
                break;
            case ROT_180:
                quarterTurns = 2;
                break;
            case ROT_270:
                quarterTurns = 3;
                break;
            default:
                throw new IllegalArgumentException("Unsupported transform: " + op);
        }
        final int w = image.getWidth();
        final int h = image.getHeight();
        final boolean swap = quarterTurns % 2 == 1;
        final BufferedImage rotated = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        final AffineTransform at = new AffineTransform();
        at.translate(rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
        at.quadrantRotate(quarterTurns);
        at.translate(-w / 2.0, -h / 2.0);
        final Graphics2D g = rotated.createGraphics();
        try {
            g.drawImage(image, at, null);
        } finally {
            g.dispose();
        }
        image = rotated;
    }

    /**
     * Writes the image as JPEG.
     */
    public void save(OutputStream out) throws IOException {
        if (image == null) {
            throw new IllegalStateException("read must be called before save");
        }
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("No JPEG writer available");
        }
    }

    public void freeMemory() {
        image = null;
    }
}
