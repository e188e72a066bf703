/*
 * Shows a read-only dialog that lists a certificate's subject, issuer, validity dates and
 * fingerprint as label/value rows. The constructor builds the whole layout. It first fixes spacing
 * and column positions in final fields, then chains addRow calls. Each call takes the current Y
 * and returns the next, so the rows stack from top to bottom. The back button and the hardware
 * Enter key share one listener that disposes the dialog. showAndStart only logs and displays what
 * the constructor built.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.security.Principal;
import java.text.DateFormat;
import java.util.Date;

import jp.co.velralio.dsdk.panel.AbstractLabel;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

public class CertificateDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(CertificateDialog.class);

    private final int _space;
    private final int _borderSpace;
    private final int _width;
    private final int _indentX;
    private final int _valueIndentX;

    public CertificateDialog(final Window parent, final Principal subject, 
                             final Principal issuer, final Date validFrom, 
                             final Date validTo, final String fingerprint)
    {
        super(parent);

        // Window title.
        addTitleBar(ClientConfig.getString("CertificateDialog.title"));

        // Buttons.
        addFooterBar();
        // One listener serves both the Enter hard key and the exit button, so both close the
        // dialog the same way.
        ActionListener backButtonListener = backListener();
        addHardKeyEnterListener(backButtonListener);
        addExitButton(backButtonListener, null);
        setExitButtonText(ClientConfig.getString("back"));

        final ClientConfig config = ClientConfig.getInstance();
        final boolean isSmallPanel = config.isDevicePanelSmall();

        _space = getSpace();
        _borderSpace = getBorderSpace();
        _width = getParent().getWidth();
        _indentX = _borderSpace;
        // The value column starts a third of the way across on small panels and a quarter
        // otherwise; a 600 px parent gives x=200 on a small panel and x=150 otherwise.
        _valueIndentX = _width / (isSmallPanel ? 3 : 4);
        // The first row starts below the title bar, separated by the border gap.
        int currentY = getTitleBarHeight() + _borderSpace;

        currentY = addRow(ClientConfig.getString("CertificateDialog.subject"), 
                          formatPrincipal(subject), currentY, false);
        currentY = addRow(ClientConfig.getString("CertificateDialog.issuer"), 
                          formatPrincipal(issuer), currentY, false);
        currentY = addRow(ClientConfig.getString("CertificateDialog.valid-from"),
                          formatDate(validFrom), currentY, false);
        currentY = addRow(ClientConfig.getString("CertificateDialog.valid-to"), 
                          formatDate(validTo), currentY, false);
        // The fingerprint row is last, so its returned Y is discarded. It becomes a two-line label
        // area only on small panels.
        addRow(ClientConfig.getString("fingerprint"), 
               fingerprint, currentY, isSmallPanel);
    }

    public boolean showAndStart()
    {
        logger.info("Showing certificate dialog");
        show();
        return true;
    }

    /*
    ** Adds a key/value row at the given Y position and returns the Y position
    ** for the next row. Multi-line rows use label areas.
    */
    private int addRow(final String label, final String value, int currentY,
                       final boolean isArea)
    {
        final AbstractLabel keyLabel;
        final AbstractLabel valueLabel;

        final int height;
        if (isArea)
        {
            // The label areas start empty; their text is split into them after setBounds below.
            keyLabel = newLabelArea(null);
            valueLabel = newLabelArea(null);
            // Two 16 px lines plus 12 px padding give 44 px, against 16 + 6 = 22 px for a
            // single-line row.
            height = 2 * 16 + 12;
        }
        else
        {
            keyLabel = newLabel(label);
            valueLabel = newLabel(value);
            height = 16 + 6;
        }

        keyLabel.setBounds(_indentX, currentY, _valueIndentX - _indentX,
                           height);
        // The value label stretches to the right border: 600 - (150 + 10) = 440 px for a 600 px
        // parent with a border of 10.
        valueLabel.setBounds(_valueIndentX, currentY, _width -
                             (_valueIndentX + _borderSpace), height);

        if (isArea)
        {
            splitAndAddTextToLabelArea((LabelArea) keyLabel, label);
            splitAndAddTextToLabelArea((LabelArea) valueLabel, value);
        }

        add(keyLabel);
        add(valueLabel);

        // The next row's Y adds this row's height plus half the spacing, truncated; from Y 50 with
        // height 22 and space 10 it returns 77.
        return currentY + height + (int) (_space * 0.5);
    }

    private String formatDate(final Date date)
    {
        // Uses LONG date and LONG time style in the configured locale, and builds a new formatter
        // on each call.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG,
                                              ClientConfig.getInstance()
                                              .getLocale()).format(date);
    }

    private String formatPrincipal(final Principal principal)
    {
        // Only the principal's getName text is shown; a null principal raises NullPointerException
        // here.
        return principal.getName();
    }

    private ActionListener backListener()
    {
        return new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                reportActivity("button: back");
                // Records the button press before disposing the dialog.
                RicohUtils.dispose(CertificateDialog.this);
            }
        };
    }
}
