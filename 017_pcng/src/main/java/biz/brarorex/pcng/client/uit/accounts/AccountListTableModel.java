/*
 * Holds the rows for the account list: the full sorted account list and a filtered view that the
 * table actually shows. loadData sorts the given accounts, adds disabled placeholder rows for
 * parent groups that have sub-accounts but no parent entry, then builds the filtered view from the
 * starting search text. applyFilter rebuilds that view on later searches, keeping each shown child
 * under its parent row. The preferred column reads and edits an AccountIdListModel supplied by the
 * caller.
 */
package biz.brarorex.pcng.client.uit.accounts;

import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//////////////////////////////////////////////////////////////////////
/**
 * The underlying model for the account list (quick search).
 */
//////////////////////////////////////////////////////////////////////
class AccountListTableModel extends AbstractTableModel {
	
	private static final Log logger = LogFactory.getLog(AccountListTableModel.class);
    
    private List<ClientAccount> _allAccounts = null;
    private List<ClientAccount> _filteredAccounts;
    private AccountIdListModel _preferedAccounts;
    
    ////////////////////////////////////////////////////////////////
    //  Constructor
    ////////////////////////////////////////////////////////////////
     public AccountListTableModel() {
        // Until loadData runs, the table shows this single disabled "loading" row with id 1.
        ClientAccount ca = new ClientAccount(1L);
        ca.setDisabled(true);
        ca.setParentName(Messages.getString(getClass(), "Common.LOADING"));
        _filteredAccounts = new ArrayList(1);
        _filteredAccounts.add(ca);
        
        // An empty id list, so the preferred column can be read before any data arrives.
        _preferedAccounts = new AccountIdListModel("");
    }

    ////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////
    public void loadData(List<ClientAccount> accounts, AccountIdListModel preferedAccounts, String initalFilter) {
        // This is the real data
        _allAccounts = accounts;
        
        // sort it initially
        sortAccounts(_allAccounts);

        // scan and add in any missing parent "placeholders". 
        String currentParent = "";
        // Collected apart and added after the loop, because adding to _allAccounts while it is
        // being iterated would make the iterator throw.
        List<ClientAccount> placeHolderParents = new ArrayList();
        for (ClientAccount ca : _allAccounts) {
            // Relies on the sort, which puts each parent group's entries next to each other, to
            // see whether a parent entry came before its children.
            if (ca.isParent()) {
                currentParent = ca.getParentName();
            } else {
                // For "Sales/East" and "Sales/West" with no "Sales" parent, one placeholder is
                // made when "East" is reached; currentParent then becomes "Sales", so "West" adds
                // none.
                if (!ca.getParentName().equals(currentParent)) {
                    // Placeholders are disabled with an empty sub name; in the second sort the
                    // empty sub name places each one before the other entries of its group.
                    ClientAccount placeHolder = new ClientAccount(-9999L);
                    placeHolder.setDisabled(true);
                    placeHolder.setParentName(ca.getParentName());                    
                    placeHolder.setSubName("");
                    placeHolderParents.add(placeHolder);
                    
                    currentParent = ca.getParentName();
                }
            }
        }
        
        if (placeHolderParents.size() > 0) {
            // The caller's list itself is sorted and extended here, so the caller sees both
            // changes.
            _allAccounts.addAll(placeHolderParents);            
            sortAccounts(_allAccounts);            
        }
        
        // Which accounts are prefered
        _preferedAccounts = preferedAccounts;

        // build initial filter
        buildFilteredAccounts(initalFilter);
        // Fired once after all changes, so the table redraws once.
        fireTableDataChanged();
    }

    private void sortAccounts(List<ClientAccount> accounts) {
        // Sort by parent group first, and then by "sub" account name
        Collections.sort(accounts, new Comparator<ClientAccount>(){

            public int compare(ClientAccount c1, ClientAccount c2){
                // An account with id -1 is placed ahead of everything else whichever side of the
                // comparison it is on.
                if (c1.getAccountId() == -1) {
                    return -1;
                }
                if (c2.getAccountId() == -1) {
                    return 1;
                }
                // Parent names are compared ignoring case, then sub names.
                int result = c1.getParentName().compareToIgnoreCase(c2.getParentName());
                if (result == 0) {
                    result = c1.getSubName().compareToIgnoreCase(c2.getSubName());
                }
                return result;
            }
        });
    }
    
    ////////////////////////////////////////////////////////////////
    //  Component Overrides
    ////////////////////////////////////////////////////////////////
    public String getColumnName(int column) {
        // Column 0 must return the same text AccountList uses to find the account column by name.
        if (column == AccountList.COL_IDX_ACCOUNT) {
            return Messages.getString(getClass(), "Common.HEADING_ACCOUNT");
        } else if (column == AccountList.COL_IDX_CODE) {
            return Messages.getString(getClass(), "Common.HEADING_CODE");
        } else if (column == AccountList.COL_IDX_PREFERED) {
            return Messages.getString(getClass(), "Common.HEADING_PREFERRED");
        } else {
            throw new IllegalArgumentException("Unexpcted column index");
        }
    }
    
    ////////////////////////////////////////////////////////////////
    //  Public Methods
    ////////////////////////////////////////////////////////////////    
    public void applyFilter(String filter) {
        // Unlike loadData, the full list is not sorted again.
        buildFilteredAccounts(filter);
        fireTableDataChanged();
    }

    ////////////////////////////////////////////////////////////////
    //  Private/Protected Methods
    ////////////////////////////////////////////////////////////////    
    private void buildFilteredAccounts(String filter) {
        // Before loadData there is no full list, so the loading row stays.
        if (_allAccounts == null) {
            return;
        }
        
        long startTime = System.currentTimeMillis();
        
        if (logger.isDebugEnabled()) {
        	logger.debug("Filter: " + filter);
        }
        
        ClientAccount currentParent = null;
        // Starts true, so children seen before any parent entry are all kept.
        boolean currentParentMatched = true;
        
        filter = StringUtils.trimToEmpty(filter).toLowerCase();
        // With no search text the filtered view is the full list object itself, not a copy.
        if (StringUtils.isEmpty(filter)) {
            _filteredAccounts = _allAccounts;
        } else {
            _filteredAccounts = new ArrayList();

            for (ClientAccount ca : _allAccounts) {
                // A matching parent is kept together with all its children; otherwise each child
                // must match on its own.
                if (ca.isParent()) {
                    currentParent = ca;
                    if (accountMatchesFilter(ca, filter)) {
                        _filteredAccounts.add(ca);
                        currentParentMatched = true;
                    } else {
                        currentParentMatched = false;
                    }
                } else {
                    if (currentParentMatched) {
                        _filteredAccounts.add(ca);
                    } else {
                        if (accountMatchesFilter(ca, filter)) {

                            // The parent is set to null after it is added, so it shows once even
                            // when several of its children match; filter "we" over Sales,
                            // Sales/East, Sales/West gives Sales, Sales/West.
                            if (currentParent != null) {
                                // insert current parent if first match for this parent's children
                                _filteredAccounts.add(currentParent);
                                currentParent = null;
                            }
                            _filteredAccounts.add(ca);
                        }
                    }
                }
            }
        }
        
        if (logger.isDebugEnabled()) {
        	logger.debug("Filter took: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    private boolean accountMatchesFilter(ClientAccount ca, String filter) {
        // Case-insensitive containment test over the parent name, sub name and full pin; the
        // filter is already lowercased by buildFilteredAccounts.
        return ca.getParentName().toLowerCase().indexOf(filter) >= 0
                || ca.getSubName().toLowerCase().indexOf(filter) >= 0
                || ca.getFullPin().toLowerCase().indexOf(filter) >= 0;
    }
    
    ////////////////////////////////////////////////////////////////
    //  Overidden AbstractTableModel Methods
    ////////////////////////////////////////////////////////////////  
    public int getColumnCount() {
        // Account, code and preferred; AccountList can hide the code column only in its view.
        return 3;
    }

    public int getRowCount() {
        if (_filteredAccounts == null) {
            // Matches the single "Common.LOADING" value getValueAt returns when there is no list.
            return 1;
        } else {
            return _filteredAccounts.size();
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {        
        if (columnIndex == AccountList.COL_IDX_ACCOUNT) {
            
            if (_filteredAccounts == null) {
                return Messages.getString(getClass(), "Common.LOADING");
            }
            
            // return the ClientAccount object and let the renderer
            // get whatever info it needs
            return _filteredAccounts.get(rowIndex);
            
        } else if (columnIndex == AccountList.COL_IDX_CODE) {
            if (_filteredAccounts == null) {
                return "";
            }
            
            ClientAccount ca = _filteredAccounts.get(rowIndex);
            return ca.getFullPin();
            
        } else if (columnIndex == AccountList.COL_IDX_PREFERED) {
            
            if (_filteredAccounts == null) {
                return false;
            }
            
            Long accountID = _filteredAccounts.get(rowIndex).getAccountId();
            // Returns a Boolean, so getColumnClass reports Boolean for this column and JTable's
            // default renderer draws a check box.
            return _preferedAccounts.contains(accountID);
            
        } else {
            throw new IllegalArgumentException("unexpected column index");
        }
    }
    
    public void setValueAt(Object value, int row, int col) {
        if (_filteredAccounts == null) {
            return;
        }
        
        // Edits to any other column are ignored.
        if (col == AccountList.COL_IDX_PREFERED) {
            // we're being asked to update the "prefered?" column
            Long accountID = _filteredAccounts.get(row).getAccountId();
            boolean checked = ((Boolean)value).booleanValue();
            if (checked) {
                // Adds only when absent and removes only when present, so an id never appears
                // twice and a removal of a missing id is never attempted.
                if (!_preferedAccounts.contains(accountID)) {
                    _preferedAccounts.add(accountID);
                }
            } else {
                if (_preferedAccounts.contains(accountID)) {
                    _preferedAccounts.remove(accountID);
                }
            }
            // Only the changed cell is redrawn.
            fireTableCellUpdated(row, col);
        }
    }
    
    public boolean isCellEditable(int row, int col) {
        // only "prefered?" columns are editable
        return col == AccountList.COL_IDX_PREFERED;
    }

    public Class<?> getColumnClass(int columnIndex) {
        // The class of row 0's value is used as the column type, so the first row decides it for
        // the whole column.
        return getValueAt(0, columnIndex).getClass();
    }
}
