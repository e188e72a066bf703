/*
 * Shows a user's accounts in a searchable single-selection table above a quick-find field and a
 * "remember search" check box. The panel owns an AccountListTableModel: loadData hands it the
 * accounts and the current search text, and edits to the field refilter it after a short pause.
 * After each load or filter pass a row is chosen by restoring the last selected account or picking
 * the best match for the search. The last search, the remember flag and the last selected account
 * id are static, so every instance of this panel in the JVM reads and writes the same values.
 */
package biz.brarorex.pcng.client.uit.accounts;

import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.EnhancedTextField;
import biz.brarorex.pcng.util.swing.EnterFilteringInputMap;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//////////////////////////////////////////////////////////////////////
/**
 * This is the main JTable view of a users accounts.
 */
//////////////////////////////////////////////////////////////////////
public class AccountList extends JPanel implements FocusListener {

    private static final Log logger = LogFactory.getLog(AccountList.class);

    /**
     * Column positions in the model, also used by AccountListTableModel and
     * PreferedListTableModel, so all three must stay in step.
     */
    protected static final int COL_IDX_ACCOUNT = 0;
    protected static final int COL_IDX_CODE = 1;
    protected static final int COL_IDX_PREFERED = 2;

    /**
     * Sub-accounts are drawn with this prefix so they sit visually under their parent row.
     */
    private static final String INDENT_SPACE = "    ";
    private static final int MAX_QUICK_FIND_LENGTH = 255;

    /**
     * Also used as the account column's maximum width, so that column can never grow wider than
     * the table's preferred viewport.
     */
    private static final int PREF_WIDTH = 400;

    private static final int COL_MIN_WIDTH_ACCOUNT = 100;
    private static final int COL_MAX_WIDTH_ACCOUNT = PREF_WIDTH;
    
    private static final int COL_MIN_WIDTH_CODE = 100;
    private static final int COL_MAX_WIDTH_CODE = 133;
    
    private static final int COL_WIDTH_PREFERRED = 80;
    
    /**
     * Static so the text survives closing and reopening the panel; it is updated only when a
     * delayed filter pass actually runs.
     */
    private static String s_lastSearch = "";
    
    private static boolean s_rememberLastSearch = true;
    
    /**
     * Holds -1 when nothing should be restored; only values above zero are looked for on the next
     * load.
     */
    private static long s_lastSelection = -1L;
    
    private JTable _table;
    private AccountListTableModel _tableModel;
    
    private JTextField _quickFind;
    private JCheckBox _rememberSearch;
    
    /**
     * Stays false until the first loadData, so edits to the search field made before then,
     * including the text restored in the constructor, start no filter pass.
     */
    private boolean _dataLoaded = false;
    
    private boolean _showCode ;
    
    ////////////////////////////////////////////////////////////////
    //  Constructor
    ////////////////////////////////////////////////////////////////
    public AccountList(boolean showCode) {
        super();
        
        _showCode = showCode ;
        
        // The model starts with one disabled "loading" row, so the table is never empty before
        // real data arrives.
        _tableModel = new AccountListTableModel();
        _table = new JTable(_tableModel);
        
        EnterFilteringInputMap.applyToComponent(_table);
        
        _quickFind = getQuickFindTextField();
        _rememberSearch = getRememberSearchComboBox();
        
        // Must run before the code column is removed below, because initColumnSizes reads columns
        // 0, 1 and 2 by index.
        layoutComponents();
        
        _rememberSearch.setSelected(s_rememberLastSearch);
        // Setting the text here starts no filter because _dataLoaded is still false; the text
        // reaches the model as the initial filter in loadData instead.
        if (_rememberSearch.isSelected()) {
            _quickFind.setText(s_lastSearch);
        }
        
        
        // Records the id of every enabled account the user or code selects; picking a disabled row
        // such as a parent placeholder keeps the previous id.
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                ClientAccount account = getSelectedAccount();
                if (account != null && !account.isDisabled()) {
                    s_lastSelection = account.getAccountId();
                }
            }
        });        
        
        // Hide the "Code" column if necessary
        if (!_showCode) {
            // Only the view column is removed; the model still reports three columns, so model
            // indices such as COL_IDX_ACCOUNT stay valid.
            TableColumnModel colModel = _table.getColumnModel();
            colModel.removeColumn(colModel.getColumn(COL_IDX_CODE));
        }
        
        // The panel takes focus only so focusGained can pass it on to the search field.
        this.addFocusListener(this);
        this.setFocusable(true);
    }

    ////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////
    public void loadData(List<ClientAccount> accounts, AccountIdListModel preferedAccounts) {
        // The search text already in the field is applied as the initial filter, which is how a
        // remembered search is restored.
        _tableModel.loadData(accounts, preferedAccounts, _quickFind.getText());
        
        // On the initial load check if we can select the same we previously selected.
        selectLastSelectedAccount();
        
        // Set only after the first load and selection, so a delayed filter can never run against
        // the loading placeholder row.
        _dataLoaded = true;
    }
    
    ////////////////////////////////////////////////////////////////
    //  Component Setup
    ////////////////////////////////////////////////////////////////    
    private void layoutComponents() {
        _table.setPreferredScrollableViewportSize(new Dimension(PREF_WIDTH, 50));
        _table.setShowVerticalLines(false);
        _table.setShowHorizontalLines(false);
        
        // getSelectedAccount and the selection restore both assume at most one selected row.
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        initColumnSizes(_table);
        
        // The account column holds ClientAccount objects; this renderer greys out disabled ones
        // and shows a parent's name or an indented sub name in place of the object's default text.
        DefaultTableCellRenderer accountRenderer = new DefaultTableCellRenderer() {
            public void setValue(Object value) {
                super.setValue(value);
                
                if (value instanceof ClientAccount) {
                    ClientAccount ca = (ClientAccount)value;
                    
                    setEnabled(!ca.isDisabled());
                    
                    if (ca.isParent()) {
                        setText(ca.getParentName());
                    } else {
                        setText(INDENT_SPACE + ca.getSubName());
                    }
                }
            }
        };
        
        // The column is found by its header text, so this text must equal what the model's
        // getColumnName returns for column 0, or JTable.getColumn throws IllegalArgumentException.
        TableColumn accountCol = _table.getColumn(Messages.getString(getClass(), "Common.HEADING_ACCOUNT"));
        accountCol.setCellRenderer(accountRenderer);
        
        JScrollPane scrollPane = new JScrollPane(_table);
        // Paints the empty area below the last row in the table's colour instead of the viewport's
        // default.
        scrollPane.getViewport().setBackground(_table.getBackground());
        scrollPane.setOpaque(false);
        
        this._rememberSearch.setOpaque(false);
        
        // Row 1 holds the label, the stretching search field and the check box; row 3 gives the
        // table all five columns and all spare height.
        FormLayout layout = new FormLayout("pref, 4dlu, pref:grow, 4dlu, pref",
                "pref, 4dlu, pref:grow");        
        PanelBuilder builder = new PanelBuilder(layout, this);
        
        CellConstraints cc = new CellConstraints();      
        
        builder.setBorder(Borders.createEmptyBorder("4dlu, 4dlu, 4dlu, 4dlu"));        
        builder.addLabel(Messages.getString(getClass(), "AccountList.SEARCH"), cc.xy(1, 1));
        builder.add(_quickFind, cc.xy(3, 1));
        builder.add(_rememberSearch, cc.xy(5, 1));      
        builder.add(scrollPane, cc.xyw(1, 3, 5, CellConstraints.FILL, CellConstraints.FILL));
    }
    
    /**
     * Looks for the stored account id among the rows now visible, using the filtered list, and
     * falls back to the best match for the search text when the id is unset or filtered out.
     */
    private void selectLastSelectedAccount() {
        final AccountListTableModel model = (AccountListTableModel)_table.getModel();
        final int rowCount = model.getRowCount();
        
        if (rowCount < 1) {
            return;
        }
        
        if (s_lastSelection > 0) {
            for (int i = 0; i < rowCount; i++) {
                ClientAccount ca = (ClientAccount)model.getValueAt(i, COL_IDX_ACCOUNT);
                if (ca != null && ca.getAccountId() == s_lastSelection) {                    
                        // Selecting a row also fires the selection listener, which stores this
                        // row's id again.
                        _table.changeSelection(i, COL_IDX_ACCOUNT, false, false);
                        return;
                }
            }
        }

        // couldn't find the last one, so pick the best match for the current search
        selectBestMatchingAccount(_quickFind.getText());
    }
    
    /**
     * Clearing the stored id makes selectLastSelectedAccount skip its id search and pick the best
     * match for the current search.
     */
    public void selectPersonalAccount() {
        s_lastSelection = -1L;
        selectLastSelectedAccount();
    }
    
    /**
     * Compares the display name exactly and case-sensitively, selects the first hit, and leaves
     * the selection unchanged for a blank name or no hit.
     */
    public void selectAccountByName(String name) {
        logger.debug("Attempting to pre-select account by name: " + name);
        
        final AccountListTableModel model = (AccountListTableModel)_table.getModel();
        final int rowCount = model.getRowCount();
        
        if (rowCount < 1) {
            return;
        }
        
        if (StringUtils.isNotBlank(name)) {
            for (int i = 0; i < rowCount; i++) {
                ClientAccount ca = (ClientAccount)model.getValueAt(i, COL_IDX_ACCOUNT);
                
                if (ca != null && ca.getDisplayName().equals(name)) {                    
                        logger.debug("Found matching account, and will preselect");
                        _table.changeSelection(i, COL_IDX_ACCOUNT, false, false);
                        return;
                }
            }
        }
    }
    
    /**
     * Checks the currently filtered list and makes a selection of the best matching 
     * @param filter
     */
    private void selectBestMatchingAccount(String filter) {
        // we check this is how far down the list
        int MAX_SCAN = 25;
        
        // track the following list positions
        int firstActive = -1;   // position of first that's not disabled
        // A leading match is also a containment match, so firstMatch is always set when
        // firstLeadingMatch is.
        int firstMatch = -1;    // position of first match (including in middle of text)
        int firstLeadingMatch = -1; // position of first leading match (so linear search of list stops here)
        
        // setup filter
        filter = StringUtils.trimToEmpty(filter).toLowerCase();
        
        // access model
        final AccountListTableModel model = (AccountListTableModel)_table.getModel();
        
        // list empty? if so, don't let them select anything
        if (model.getRowCount() < 1) {
            // Nothing is selected for an empty model; otherwise some row is always selected below.
            return;
        }
        
        // work out max checks
        int max = (model.getRowCount() > MAX_SCAN) ? MAX_SCAN : model.getRowCount();
        
        // Only the first MAX_SCAN rows are checked, so with 100 rows a leading match at row 40 is
        // never found and the best hit among rows 0 to 24 is used instead.
        for (int i = 0; i < max; i++) {
            ClientAccount ca = (ClientAccount)model.getValueAt(i, COL_IDX_ACCOUNT);
            
            // don't accept null, or disabled accounts
            if (ca != null && !ca.isDisabled()) {
                
                // set first active
                if (firstActive == -1) {
                    // Remembered so an enabled row can be chosen even when nothing matches.
                    firstActive = i;
                }
                
                // check if this is first match (including middle of string)
                if (firstMatch == -1 && accountMatchesFilter(ca, filter, false)) {
                    // For filter "ab", an enabled row "Cab" at row 1 sets firstMatch to 1, and a
                    // later "Abc" at row 2 still wins as a leading match.
                    firstMatch = i;
                }
                
                // check if this is first leading **only** match
                if (accountMatchesFilter(ca, filter, true)) {
                    // The scan stops at the first leading match; with an empty filter every
                    // enabled row starts with "", so the first enabled row is selected.
                    firstLeadingMatch = i;
                    break;
                }
            }
        }
        
        // we allow us to exit above loop early if we found a leading-only match, 
        // but if not and the first match is better anyway, take that. If we had 
        // no leading-only and even no non-leading match, just take first active.

        // leading match found?
        if (firstLeadingMatch >= 0) {
            _table.changeSelection(firstLeadingMatch, COL_IDX_ACCOUNT, false, false);
        } else if (firstMatch >= 0) {
            _table.changeSelection(firstMatch, COL_IDX_ACCOUNT, false, false);      
        } else if (firstActive >= 0) {
            _table.changeSelection(firstActive, COL_IDX_ACCOUNT, false, false);     
        } else {
            // Used when none of the scanned rows is enabled, such as the loading row, so even a
            // disabled row is selected.
            _table.changeSelection(0, COL_IDX_ACCOUNT, false, false);  
        }
    }
    
    /**
     * The caller must pass a lowercase filter, because only the account fields are lowercased
     * here.
     */
    private boolean accountMatchesFilter(ClientAccount ca, String filter, boolean leadingOnly) {
        if (ca == null) {
            return false;
        }
        
        if (leadingOnly) {
            // Checks the start of each of the three fields separately, so "we" matches sub name
            // "West" but not "Sales West".
            return ca.getParentName().toLowerCase().startsWith(filter) 
                || ca.getSubName().toLowerCase().startsWith(filter)
                || ca.getFullPin().toLowerCase().startsWith(filter);
        } else {
            return ca.getParentName().toLowerCase().indexOf(filter) >= 0
                || ca.getSubName().toLowerCase().indexOf(filter) >= 0
                || ca.getFullPin().toLowerCase().indexOf(filter) >= 0;
        }
    }
    
    /**
     * The selected view row is read from the model as-is; null means no selection.
     */
    public ClientAccount getSelectedAccount() {
    	final AccountListTableModel model = (AccountListTableModel)_table.getModel();
        final int row = _table.getSelectedRow();
        
        if (row >= 0) {
        	return (ClientAccount)model.getValueAt(row, COL_IDX_ACCOUNT);
        }
        
        return null;
    }
    
    ////////////////////////////////////////////////////////////////
    //  Event Handlers
    ////////////////////////////////////////////////////////////////    
    public void addListSelectionListener(ListSelectionListener listener) {
        // delegate to underlying selection model
        _table.getSelectionModel().addListSelectionListener(listener);
    }
    
    ////////////////////////////////////////////////////////////////
    //  Private/Protected Methods
    ////////////////////////////////////////////////////////////////
    public void initColumnSizes(JTable table) {
        // Uses fixed model indices, so it must run while all three columns are still in the column
        // model.
        table.getColumnModel().getColumn(COL_IDX_ACCOUNT).setMinWidth(COL_MIN_WIDTH_ACCOUNT);
        table.getColumnModel().getColumn(COL_IDX_ACCOUNT).setMaxWidth(COL_MAX_WIDTH_ACCOUNT);
        
        if (_showCode) {
            table.getColumnModel().getColumn(COL_IDX_CODE).setMinWidth(COL_MIN_WIDTH_CODE);
            table.getColumnModel().getColumn(COL_IDX_CODE).setMaxWidth(COL_MAX_WIDTH_CODE);
        } else {
            // A zero width hides the code column even before the constructor removes it from the
            // view.
            table.getColumnModel().getColumn(COL_IDX_CODE).setMinWidth(0);
            table.getColumnModel().getColumn(COL_IDX_CODE).setMaxWidth(0);
        }
        
        // Equal minimum and maximum widths and no resizing keep the preferred column at exactly 80
        // pixels.
        table.getColumnModel().getColumn(COL_IDX_PREFERED).setMinWidth(COL_WIDTH_PREFERRED);
        table.getColumnModel().getColumn(COL_IDX_PREFERED).setMaxWidth(COL_WIDTH_PREFERRED);
        table.getColumnModel().getColumn(COL_IDX_PREFERED).setResizable(false);
    }
    
    /**
     * Builds the check box only once; later calls return the same one.
     */
    private JCheckBox getRememberSearchComboBox() {
        if (_rememberSearch == null) {
            String rememberStr = Messages.getString(getClass(), "AccountList.REMEMBER");
            _rememberSearch = new JCheckBox(rememberStr);
            _rememberSearch.setSelected(s_rememberLastSearch);
            
            _rememberSearch.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Writes straight to the shared static flag, so the choice holds for every
                    // panel instance.
                    s_rememberLastSearch = _rememberSearch.isSelected();
                }
            });
        }
        return _rememberSearch;
    }
 
    /**
     * Builds the search field once and attaches a listener that delays filtering until typing
     * pauses.
     */
    private JTextField getQuickFindTextField() {
        if (_quickFind == null) {
            // Input is capped at MAX_QUICK_FIND_LENGTH characters.
            _quickFind = new EnhancedTextField(MAX_QUICK_FIND_LENGTH);
            DocumentListener documentListener = new DocumentListener() {
                // A daemon timer thread, so a pending search never keeps the JVM running; each
                // field gets its own timer.
                final Timer _searchDelayTimer = new Timer(true);
                TimerTask _searchTask = null;

                public void insertUpdate(DocumentEvent e) {
                    doChange(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    doChange(e);
                }

                public void changedUpdate(DocumentEvent e) {
                    doChange(e);
                }

                private void doChange(DocumentEvent e) {

                    // Edits before the first load are ignored; that text is applied through
                    // loadData.
                    if (_dataLoaded == false) {
                        return;
                    }

                    // Guards _searchTask, which is replaced here and cleared again when a pass
                    // ends.
                    synchronized (AccountList.this) {

                        if (_searchTask != null) {
                            // Each edit cancels the pending task, so typing "abc" quickly
                            // schedules three tasks but only the last one filters.
                            _searchTask.cancel();
                            _searchTask = null;
                        }

                        // TimerTask.run is called on the timer thread, so the work is passed to
                        // the Swing event thread with invokeLater.
                        _searchTask = new TimerTask() {
                            public void run() {
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        // perform update
                                        TableModel model = _table.getModel();
                                        // Reads the field when the task runs, not when it was
                                        // scheduled, so the latest text is used.
                                        if (model instanceof AccountListTableModel) {
                                            ((AccountListTableModel) model).applyFilter(_quickFind.getText());
                                            
                                            selectBestMatchingAccount(_quickFind.getText());
                                        }

                                        // Updated on every pass whether or not remembering is
                                        // turned on; the flag is only checked when a panel is
                                        // built.
                                        s_lastSearch = _quickFind.getText();

                                        synchronized (AccountList.this) {
                                            // Allow garbage collection after task finished
                                            _searchTask = null;
                                        }
                                    }
                                });
                            }
                        };

                        // Filtering starts 300 ms after the last edit.
                        _searchDelayTimer.schedule(_searchTask, 300);
                    }
                }
            };

            _quickFind.getDocument().addDocumentListener(documentListener);
        }
        return _quickFind;
    }
    
    public void focusGained(FocusEvent e) {
        // Passes the panel's focus on to the search field so typing starts a search at once.
        _quickFind.requestFocusInWindow();
    }

    public void focusLost(FocusEvent e) {
        // do nothing
    }
}
