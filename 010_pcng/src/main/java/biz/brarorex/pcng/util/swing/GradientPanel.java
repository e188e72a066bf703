/*
 * Fills the panel with a symmetric gradient that runs from the edge color at both ends to the
 * middle color at the center, left to right or, when vertical, top to bottom. Painting splits the
 * panel into two halves, each filled with its own GradientPaint, and both meet at the center
 * point.
 */
package biz.brarorex.pcng.util.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {
    private boolean _vertical = false;
    private Color _middleColor;
    private Color _edgeColor;

    public GradientPanel(Color middleColor, Color edgeColor, boolean vertical) {
        this._middleColor = middleColor;
        this._edgeColor = edgeColor;
        this._vertical = vertical;
        // Only a 2x2 preferred size is requested, so the layout must stretch the panel for the
        // gradient to show.
        setPreferredSize(new Dimension(2, 2));
    }

    @Override
    public void paint(Graphics g1) {
        Graphics2D g = (Graphics2D) g1;
        Point2D pointEdgeA;
        Point2D pointEdgeB;

        if (_vertical) {
            pointEdgeA = new Point2D.Double(getWidth() / 2.0, 0.0);
            pointEdgeB = new Point2D.Double(getWidth() / 2.0, getHeight());
        } else {
            pointEdgeA = new Point2D.Double(0.0, getHeight() / 2.0);
            pointEdgeB = new Point2D.Double(getWidth(), getHeight() / 2.0);
        }

        Point2D pointMiddle = new Point2D.Double(getWidth() / 2.0, getHeight() / 2.0);

        GradientPaint gradientA = new GradientPaint(pointEdgeA, _edgeColor, pointMiddle, _middleColor);
        GradientPaint gradientB = new GradientPaint(pointMiddle, _middleColor, pointEdgeB, _edgeColor);

        if (_vertical) {
            g.setPaint(gradientA);
            // Integer halving picks the seam: for a height of 101 the first rectangle covers rows
            // 0 to 49 and the second starts at row 50, so no row is skipped.
            g.fillRect(0, 0, getWidth(), getHeight() / 2);
            g.setPaint(gradientB);
            g.fillRect(0, getHeight() / 2, getWidth(), getHeight());
        } else {
            g.setPaint(gradientA);
            g.fillRect(0, 0, getWidth() / 2, getHeight());
            g.setPaint(gradientB);
            g.fillRect(getWidth() / 2, 0, getWidth(), getHeight());
        }
    }

}
