package biz.brarorex.pcng.util.swing;

import biz.brarorex.pcng.util.BrowserLinkUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A label that masquerades as a link. When clicked, the browser is opened at a
 * supplied URL.
 */
public class BrowserLinkLabel extends LinkLabel implements ActionListener {
    private String _linkURL;

    /**
     * Create a link label with no text or link defined. You should call set
     * setText(String) and setLinkURL(String) before adding to a container.
     */
    public BrowserLinkLabel() {
        // The label is its own listener, so a click opens whatever URL is set at that moment.
        setActionListener(this);
    }

    public BrowserLinkLabel(String text) {
        this();
        setText(text);
    }

    public BrowserLinkLabel(String text, String url) {
        this(text);
        setLinkURL(url);
    }

    public void actionPerformed(ActionEvent evt) {
        // The URL is read at click time. If setLinkURL was never called, null is passed to
        // openBrowser.
        BrowserLinkUtils.openBrowser(getLinkURL());
    }

    public String getLinkURL() {
        return _linkURL;
    }

    public void setLinkURL(String linkURL) {
        _linkURL = linkURL;
    }
}
