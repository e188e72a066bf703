/*
 * Swing panel that shows a print job's document name, printer, page counts and cost in read-only
 * text fields on a four-column GridBagLayout grid. The constructor builds the components with
 * bracketed placeholder texts, then replaces them with messages under the "SelectAccount." prefix,
 * resolved through Messages so that configuration overrides apply. displayJobDetails fills the
 * fields from a ClientPrintJob; for pre-notification jobs it shows a growing run of dots in place
 * of the cost and page counts. removePagesAndCostDetails drops the whole third row.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.util.Formatter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class PrintJobDetailsPanel extends JPanel {

  private JLabel _documentNameLabel = null;
  private JLabel _printerLabel = null;
  private JLabel _pagesLabel = null;
  private JLabel _costLabel = null;
  private JTextField _totalPagesTextField = null;
  private JTextField _costTextField = null;
  private JTextField _docNameTextField = null;
  private JTextField _printerNameTextField = null;

  /**
   * This is the default constructor
   */
  public PrintJobDetailsPanel() {
    super();
    // constructGUI must run first, because localizeStrings dereferences the labels created there
    // and casts the border set there.
    constructGUI();
    localizeStrings();
  }

  public void displayJobDetails(ClientPrintJob job) {
    setDocumentName(job.getDocumentName());
    // The server and printer are joined with a single backslash, so server "srv" and printer
    // "Laser1" display as srv\Laser1.
    setPrinterName(job.getServerName() + "\\" + job.getPrinterName());

    // The cost field doubles as a progress counter. An empty field becomes "...", and each later
    // call appends one dot, giving "....", then ".....". The pages field gets the same text. If
    // the field already holds a cost from an earlier call, the dot is appended to that text.
    if (job.isPreNotification()) {
      if (getCost().length() <= 0) {
        String waitText = "...";
        setCost(waitText);
        setTotalPages(waitText);
      } 
      else {
        String waitText = getCost() + ".";
        setCost(waitText);
        setTotalPages(waitText);
      }
    } 
    else {
      setCost(job.getFormattedCost());
      setTotalPages(formatPagesText(job.getTotalPages(), job
          .getColorPages()));
    }
  }

  public void setDocumentName(String docName) {
    _docNameTextField.setText(docName);
  }

  public void setTotalPages(String totalPages) {
    _totalPagesTextField.setText(totalPages);
  }

  public void setCost(String cost) {
    _costTextField.setText(cost);
  }

  public String getCost() {
    return _costTextField.getText();
  }

  public void setPrinterName(String printerName) {
    _printerNameTextField.setText(printerName);
  }

  private void localizeStrings() {
    ((TitledBorder) getBorder()).setTitle(getMessage("print-details"));
    _documentNameLabel.setText(getMessage("document-name"));
    _printerLabel.setText(getMessage("printer-name"));
    _costLabel.setText(getMessage("cost"));
    _pagesLabel.setText(getMessage("pages"));
  }

  /**
   * Builds the formatted total, followed by three spaces and a note. The color-pages message is
   * used when colorPages is above zero, the grayscale message when it is exactly zero, and no note
   * when it is negative. For example, (10, 3) gives the formatted 10, the spacing, and then the
   * color-pages message with the formatted 3 as its argument.
   */
  public static String formatPagesText(int totalPages, int colorPages) {
    StringBuilder pagesText = new StringBuilder();
    pagesText.append(Formatter.formatInteger(totalPages, null));
    final String SPACING = "   ";

    if (colorPages > 0) {
      pagesText.append(SPACING
          + getMessage("color-pages", Formatter.formatInteger(
              colorPages, null)));
    }
    else if (colorPages == 0) {
      // The grayscale message is still passed the formatted zero as an argument, in case its
      // pattern uses it.
      pagesText.append(SPACING
          + getMessage("grayscale", Formatter.formatInteger(
              colorPages, null)));
    }

    return pagesText.toString();
  }

  /**
   * This method initializes this
   */
  private void constructGUI() {
    // Grid layout: in rows 0 and 1, the document and printer labels sit in column 0 and their
    // fields span columns 1–3. In row 2, the pages label is in column 0, the pages field in column
    // 1, the cost label in column 2 and the cost field in column 3. The fields have weightx 1.0,
    // so they absorb any extra width.
    GridBagConstraints costFieldConstraints = new GridBagConstraints();
    costFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    costFieldConstraints.gridy = 2;
    costFieldConstraints.weightx = 1.0;
    costFieldConstraints.insets = new Insets(0, 0, 5, 5);
    costFieldConstraints.gridx = 3;
    GridBagConstraints totalPagesFieldConstraints = new GridBagConstraints();
    totalPagesFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    totalPagesFieldConstraints.gridy = 2;
    totalPagesFieldConstraints.weightx = 1.0;
    totalPagesFieldConstraints.insets = new Insets(0, 0, 5, 5);
    totalPagesFieldConstraints.gridx = 1;
    GridBagConstraints printerNameFieldConstraints = new GridBagConstraints();
    printerNameFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    printerNameFieldConstraints.gridy = 1;
    printerNameFieldConstraints.weightx = 1.0;
    printerNameFieldConstraints.insets = new Insets(0, 0, 5, 5);
    printerNameFieldConstraints.gridwidth = 3;
    printerNameFieldConstraints.gridx = 1;
    GridBagConstraints docNameFieldConstraints = new GridBagConstraints();
    docNameFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    docNameFieldConstraints.gridy = 0;
    docNameFieldConstraints.weightx = 1.0;
    docNameFieldConstraints.insets = new Insets(0, 0, 5, 5);
    docNameFieldConstraints.gridwidth = 3;
    docNameFieldConstraints.gridx = 1;
    GridBagConstraints costLabelConstraints = new GridBagConstraints();
    costLabelConstraints.gridx = 2;
    costLabelConstraints.anchor = GridBagConstraints.EAST;
    costLabelConstraints.insets = new Insets(0, 0, 5, 5);
    costLabelConstraints.gridy = 2;
    _costLabel = new JLabel();
    _costLabel.setText("[Cost]");
    GridBagConstraints pagesLabelConstraints = new GridBagConstraints();
    pagesLabelConstraints.gridx = 0;
    pagesLabelConstraints.anchor = GridBagConstraints.EAST;
    pagesLabelConstraints.insets = new Insets(0, 0, 5, 5);
    pagesLabelConstraints.gridy = 2;
    _pagesLabel = new JLabel();
    _pagesLabel.setText("[Pages]");
    GridBagConstraints printerLabelConstraints = new GridBagConstraints();
    printerLabelConstraints.gridx = 0;
    printerLabelConstraints.anchor = GridBagConstraints.EAST;
    printerLabelConstraints.insets = new Insets(0, 0, 5, 5);
    printerLabelConstraints.gridy = 1;
    _printerLabel = new JLabel();
    _printerLabel.setText("[Printer Name]");
    GridBagConstraints documentNameLabelConstraints = new GridBagConstraints();
    documentNameLabelConstraints.gridx = 0;
    documentNameLabelConstraints.anchor = GridBagConstraints.EAST;
    documentNameLabelConstraints.insets = new Insets(0, 0, 5, 5);
    documentNameLabelConstraints.gridy = 0;
    _documentNameLabel = new JLabel();
    _documentNameLabel.setText("[Document Name]");
    // The bracketed placeholder texts are replaced by localizeStrings once construction finishes.
    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createTitledBorder(null, "[Print Details]",
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    add(_documentNameLabel, documentNameLabelConstraints);
    add(_printerLabel, printerLabelConstraints);
    add(_pagesLabel, pagesLabelConstraints);
    add(_costLabel, costLabelConstraints);
    add(getDocNameTextField(), docNameFieldConstraints);
    add(getPrinterNameTextField(), printerNameFieldConstraints);
    add(getTotalPagesTextField(), totalPagesFieldConstraints);
    add(getCostTextField(), costFieldConstraints);
  }

  /**
   * The removed fields are still referenced, so setCost, setTotalPages and displayJobDetails
   * continue to update them even though they are no longer shown.
   */
  public void removePagesAndCostDetails() {
    remove(_pagesLabel);
    remove(getTotalPagesTextField());
    remove(_costLabel);
    remove(getCostTextField());
  }

  /**
   * This method initializes docNameTextField
   */
  private JTextField getDocNameTextField() {
    // Created once on first call. constructGUI's calls create all four fields, so the public
    // setters rely on the constructor having run.
    if (_docNameTextField == null) {
      _docNameTextField = new JTextField();
      _docNameTextField.setEditable(false);
    }
    return _docNameTextField;
  }

  /**
   * This method initializes printerNameTextField
   */
  private JTextField getPrinterNameTextField() {
    if (_printerNameTextField == null) {
      _printerNameTextField = new JTextField();
      _printerNameTextField.setEditable(false);
    }
    return _printerNameTextField;
  }

  /**
   * This method initializes totalPagesTextField
   */
  private JTextField getTotalPagesTextField() {
    if (_totalPagesTextField == null) {
      _totalPagesTextField = new JTextField();
      _totalPagesTextField.setEditable(false);
    }
    return _totalPagesTextField;
  }

  /**
   * This method initializes costTextField
   */
  private JTextField getCostTextField() {
    if (_costTextField == null) {
      _costTextField = new JTextField();
      _costTextField.setEditable(false);
    }
    return _costTextField;
  }

  private static String getMessage(String key, String... args) {
    // Every panel message shares this prefix, so "cost" is looked up as "SelectAccount.cost", with
    // UserClient as the class context.
    String fullKey = "SelectAccount." + key;
    return Messages.getString(UserClient.class, fullKey, args);
  }
}
