/*
 * Renders a home-screen function button whose icon and caption are drawn onto the parent window,
 * not inside the button itself, which keeps an empty text. The constructor only styles the button
 * and wires the listener. The add method must be called to place it, because it sets the bounds
 * first and then positions the icon and caption from those bounds.
 */
package biz.brarorex.ricohmfd.gui;

import jp.co.velralio.dsdk.panel.Button;
import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionListener;

/**
 * PanelButton which supports specifying an icon which is displayed directly 
 * above its text.
 */
public class HomeFunctionButton extends PanelButton {
	private static final long serialVersionUID = 1L;
	private final String text; 
    private final ImageIcon image; 
    /**
     * Caption label, created empty and filled only when add lays out the button.
     */
    private final Label label; 
    /**
     * Distance from the button's bottom edge up to the top of the caption label.
     */
    private static final int FUNCTION_BUTTON_BOTTOM_PADDING = 35;
    private static final int BUTTON_TOP_PADDING_PX = 5;
    
    public HomeFunctionButton(String text, ImageIcon image, ActionListener listener) {
        super("");
        
        this.text = text;
        this.image = image;
        label = BaseDialog.newLabel(""); 
        
        this.addActionListener(listener);
        setFont(label.getFont());
        setShape(Button.Shape.NOCNR2);
        setAttributeColor(BaseDialog.newAttributeColor(Color.LIGHT_GRAY, Color.WHITE));
    }
    
    public void add(int x, int y, int width, int height, Window parent) {
        // Bounds must be set before painting, since the icon and caption positions are computed
        // from getX, getY and getWidth.
        setBounds(x, y, width, height); 
        parent.add(this);
        paintButtonImage(image, parent);
        alignTextBelowImage(truncateLabelIfRequired(text), parent);
    }
    
    private void paintButtonImage(ImageIcon image, Window parent) {
        // Centres the icon horizontally; for example, a 200 px wide button at x 10 with a 64 px
        // icon gives rx = 10 + 68 = 78.
        int rx = this.getX() + (this.getWidth() - image.getWidth()) / 2;
        int ry = this.getY() + BUTTON_TOP_PADDING_PX;
        BaseDialog.paintIcon(image, parent, rx, ry);
    }
    
    private void alignTextBelowImage(String text, Window parent) {
        label.setText(text);
        int rw = calcWidthInPixels(text);
        // Centring offset: a 200 px button with 100 px of text gives rs 50, so the label starts at
        // x + 50 and is 150 px wide, reaching the button's right edge.
        int rs = (this.getWidth() - rw) / 2;
        int wl = this.getWidth() - rs;
        int xl = this.getX() + rs;
        // The 22 px high label starts 35 px above the bottom edge, so it sits below the icon,
        // which starts 5 px under the top.
        int yl = this.getY() + this.getHeight() - FUNCTION_BUTTON_BOTTOM_PADDING;
        this.label.setBounds(xl, yl, wl, 22); 
        parent.add(this.label);
    }
    
    private int calcWidthInPixels(String text) {
        // The display width from BaseDialog is converted to pixels by a second BaseDialog call.
        int width = BaseDialog.getDisplayWidth(text);
        return BaseDialog.calcWidthInPixels(width);
    }
    
}
