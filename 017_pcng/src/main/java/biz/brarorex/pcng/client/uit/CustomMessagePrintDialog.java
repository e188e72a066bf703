/*
 * Shows a message dialog for a print job, with the text and buttons set by a MessageDialogRequest,
 * and reports the user's choice back through the ServerConnection. The static construct method
 * creates the dialog and then calls initializeMessageDialog; callers should use it rather than the
 * constructor alone. Plain-text messages are turned into escaped HTML, and %PC_SERVER% is replaced
 * with the connection's name and port. Closing the window counts as Cancel only when the request
 * offers a Cancel button.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.client.dialogrequest.MessageDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.MessageDialogResponse;
import biz.brarorex.pcng.util.BrowserLinkUtils;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMessagePrintDialog extends BasePrintDialog {

  private static final Logger logger = LoggerFactory.getLogger(CustomMessagePrintDialog.class);

  private final JButton[] _buttons;
  protected JEditorPane _message;

  protected final ServerConnection _conn;
  protected final MessageDialogRequest _request;
  protected final ClientPrintJob _job;

  public static CustomMessagePrintDialog construct(final JFrame owner,
      final MessageDialogRequest request, final ClientPrintJob job, final ServerConnection conn,
      final UserClientConfig config) {
    CustomMessagePrintDialog d = new CustomMessagePrintDialog(owner, request, job, conn, config);
    d.initializeMessageDialog();
    return d;
  }

  protected CustomMessagePrintDialog(final JFrame owner, final MessageDialogRequest request,
      final ClientPrintJob job, final ServerConnection conn, UserClientConfig config) {
    super(owner, config);
    _request = request;
    _conn = conn;
    _job = job;

    // Buttons are matched by position, not by label, because labels may be translated. The
    // request's original name at the same index is what gets sent. _buttons is only read when a
    // button is clicked, which is after it has been assigned below.
    final ActionListener buttonListener = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        JButton pressed = (JButton) e.getSource();
        logger.debug("Button pressed: " + pressed.getText());
        for (int i = 0; i < _buttons.length; i++) {
          if (pressed == _buttons[i]) {
            String name = _request.getButtons().get(i);
            // A true result hides the dialog. An override can return false to keep the dialog
            // open.
            if (handleButtonPress(name)) {
              setVisible(false);
            }
          }
        }
      }
    };

    _buttons = new JButton[request.getButtons().size()];
    for (int i = 0; i < _buttons.length; i++) {
      String buttonName = request.getButtons().get(i);
      buttonName = translateButtonNameIfRequired(buttonName);
      _buttons[i] = new JButton(buttonName);
      _buttons[i].addActionListener(buttonListener);

    }

  }

  /**
   * Sends the untranslated button name as the job's response to this request, then lets the dialog
   * close.
   */
  protected boolean handleButtonPress(String button) {
    _conn.setClientDialogResponse(_job.getJobId(), _request.getUniqueID(),
        new MessageDialogResponse(button));
    return true;
  }

  protected void initializeMessageDialog() {
    String dialogTitle = _request.getDialogTitle();
    if (StringUtils.isBlank(dialogTitle))
      dialogTitle = Messages.getString(getClass(), "SelectAccount.title");

    String dialogDesc = _request.getDialogDescription();
    if (StringUtils.isBlank(dialogDesc))
      dialogDesc = Messages.getString(getClass(), "SelectAccount.description");

    // Hidden job details give ShowNone. Otherwise a pre-notification job gets ShowBasicOnly and
    // any other job gets ShowAll.
    initializeBase(dialogTitle, dialogDesc, true, _request.getHideJobDetails()
        ? ShowPrintJobOptions.ShowNone : _job.isPreNotification() ? ShowPrintJobOptions.ShowBasicOnly : ShowPrintJobOptions.ShowAll);

    // Sets the text again without the 400px div wrapper from constructMainPanel. _message must
    // already have been assigned by constructMainPanel at this point, or setText would fail on
    // null.
    String htmlMessage = convertToHTMLIfRequired(_request.getMessage());
    htmlMessage = expandVars(htmlMessage);
    _message.setText(htmlMessage);

    displayJobDetails(_job);
  }

  /**
   * Case-insensitive, so "cancel" or "CANCEL" both get the localized Dialog.cancel label. Names
   * not listed here are shown as they are.
   */
  private String translateButtonNameIfRequired(String buttonName) {
    if (buttonName.equalsIgnoreCase("OK")) {
      return Messages.getString(getClass(), "Dialog.ok");
    } else if (buttonName.equalsIgnoreCase("PRINT")) {
      return Messages.getString(getClass(), "Dialog.print");
    } else if (buttonName.equalsIgnoreCase("CANCEL")) {
      return Messages.getString(getClass(), "Dialog.cancel");
    } else if (buttonName.equalsIgnoreCase("YES")) {
      return Messages.getString(getClass(), "Dialog.yes");
    } else if (buttonName.equalsIgnoreCase("NO")) {
      return Messages.getString(getClass(), "Dialog.no");
    } else
      return buttonName;
  }

  @Override
  protected JPanel constructButtonPanel() {
    JPanel p = ButtonBarFactory.buildRightAlignedBar(_buttons);
    p.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 5));
    return p;
  }

  @Override
  protected JPanel constructMainPanel() {
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));

    // The outer html and body tags are removed so the message can sit inside one fixed-width div
    // and still form a single HTML document. For example, "<HTML><body>Hi</body></HTML>" becomes
    // "<html><div style='width: 400px'>Hi</div></html>".
    String html = convertToHTMLIfRequired(_request.getMessage());
    html = expandVars(html);
    html = unwrapHTMLTag(html, "html");
    html = unwrapHTMLTag(html, "body");
    html = "<html><div style='width: 400px'>" + html + "</div></html>";

    JEditorPane jep = new JEditorPane("text/html", html);
    jep.setEditable(false);
    jep.setOpaque(false);
    // Makes the HTML view use the component's own font and colour instead of the HTML defaults.
    jep.putClientProperty(javax.swing.JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    jep.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(final HyperlinkEvent hle) {
        if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
          // The raw href text is used. It is present even when the link cannot be parsed into a
          // URL.
          String link = hle.getDescription();
          if (StringUtils.isNotBlank(link)) {
            logger.debug("Opening link in browser: " + link);
            BrowserLinkUtils.openBrowser(link);
          }
        }
      }
    });
    _message = jep;

    JScrollPane scrollPane = new JScrollPane(jep);
    scrollPane.setBorder(null);
    p.add(scrollPane, BorderLayout.CENTER);

    return p;
  }

  @Override
  protected JButton getDefaultButton() {
    // With exactly one button, that button is the default, so Enter triggers it. With several
    // buttons there is no default.
    if (_buttons.length == 1)
      return _buttons[0];
    else
      return null;
  }

  @Override
  protected boolean handleWindowClosing(final WindowEvent e) {
    for (String buttonName : _request.getButtons()) {
      // The request's own spelling of Cancel is sent, so the server sees the same name a click
      // would send. Without such a button the method returns false.
      if (buttonName.equalsIgnoreCase("Cancel")) {
        _conn.setClientDialogResponse(_job.getJobId(), _request.getUniqueID(),
            new MessageDialogResponse(buttonName));
        return true;
      }
    }
    return false;
  }

  /**
   * Text already wrapped in html tags (ignoring case and surrounding whitespace) is returned
   * unchanged. Plain text is escaped, CR is dropped and LF becomes a line break. For example,
   * "a<b\r\nc" becomes "<html>a&lt;b<br/>c</html>". "&" is replaced first so the entities added
   * after it are not escaped again.
   */
  private String convertToHTMLIfRequired(String message) {
    String msgLower = message.trim().toLowerCase();
    if (msgLower.startsWith("<html>") && msgLower.endsWith("</html>")) {
      // Already HTML
      return message;
    }

    String html = message;
    html = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "")
        .replace("\n", "<br/>");
    html = "<html>" + html + "</html>";

    if (logger.isDebugEnabled())
      logger.debug("Converted message to HTML. Original: " + message + ", HTML: " + html);

    return html;
  }

  private String expandVars(String message) {

    final String pcServerVar = "%PC_SERVER%";
    if (message.contains(pcServerVar)) {
      String serverConnName = _conn.getConnectionName() + ":" + _conn.getConnectionPort();
      // replaceAll reads its first argument as a regex; %PC_SERVER% has no special characters, so
      // it matches literally. For example, name "srv" and port 9191 give "srv:9191".
      message = message.replaceAll(pcServerVar, serverConnName);
    }
    return message;
  }

  /**
   * Removes the tag only when the trimmed text starts and ends with exactly <tag> and </tag>,
   * ignoring case. A tag with attributes, such as <body class=x>, is left in place.
   */
  private String unwrapHTMLTag(String html, String tagName) {
    html = html.trim();
    String lower = html.trim().toLowerCase();
    tagName = tagName.toLowerCase();
    String start = ("<" + tagName + ">");
    String end = ("</" + tagName + ">");
    if (lower.startsWith(start) && lower.endsWith(end)) {
      // The tags are cut from the original-case string, using the lengths of the lower-case tag
      // strings.
      html = html.substring(start.length());
      html = html.substring(0, html.length() - end.length());
    }
    return html;
  }

}
