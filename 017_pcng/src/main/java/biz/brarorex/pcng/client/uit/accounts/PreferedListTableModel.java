/*
 * Shows the accounts whose ids appear in an AccountIdListModel, in that model's order, as a
 * two-column table of account and code. loadData maps every account by id and then rebuilds the
 * visible list from the id model. A change listener added to the id model rebuilds the list and
 * refreshes the table whenever the ids change, so edits made elsewhere to the same id model show
 * up here.
 */
package biz.brarorex.pcng.client.uit.accounts;

import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

//////////////////////////////////////////////////////////////////////
/**
 * The underlying model for the list of frequent/prefered accounts.
 */
//////////////////////////////////////////////////////////////////////
class PreferedListTableModel extends AbstractTableModel {
    
    private AccountIdListModel _preferedAccountIds;    
    private Map<Long, ClientAccount> _allAccounts;
    private List<ClientAccount> _preferedAccountsList;
    
    ////////////////////////////////////////////////////////////////
    //  Constructor
    ////////////////////////////////////////////////////////////////
     public PreferedListTableModel() {
        // Before loadData the table shows one disabled "loading" row with id 1.
        ClientAccount ca = new ClientAccount(1L);
        ca.setDisabled(true);
        ca.setParentName(Messages.getString(getClass(), "Common.LOADING"));
        
        _preferedAccountsList = new ArrayList<ClientAccount>(1);
        _preferedAccountsList.add(ca);
    }

    ////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////
    public void loadData(List<ClientAccount> accounts, AccountIdListModel preferedAccountIds) {
        // load up all the accounts for which we'll need when show preferred accounts
        _allAccounts = new HashMap<Long, ClientAccount>(accounts.size());
        for (ClientAccount account : accounts) {
            _allAccounts.put(account.getAccountId(), account);
        }
        
        // The id model is kept rather than copied, so buildList always reads its current contents.
        _preferedAccountIds = preferedAccountIds;              
        buildList();
    
        // Setup the list to auto update as the id model changes.
        _preferedAccountIds.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                buildList();
                fireTableDataChanged();
            }
        });
        
        fireTableDataChanged();
    }
    
    private void buildList() {
        // Keeps the id model's order; an id with no loaded account is skipped, so the row count
        // can be less than the number of ids.
        _preferedAccountsList = new ArrayList<ClientAccount>(_preferedAccountIds.size());
        for (int i = 0; i < _preferedAccountIds.size(); i++) {
            Long id = _preferedAccountIds.get(i);
            ClientAccount account = _allAccounts.get(id);
            if (account != null) {
                _preferedAccountsList.add(account);
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////
    //  Component Overrides
    ////////////////////////////////////////////////////////////////
    public String getColumnName(int column) {
        // Reuses AccountList's column indices, so account is column 0 and code is column 1.
        if (column == AccountList.COL_IDX_ACCOUNT) {
            return Messages.getString(getClass(), "Common.HEADING_ACCOUNT");
        } else if (column == AccountList.COL_IDX_CODE) {
            return Messages.getString(getClass(), "Common.HEADING_CODE");
        } else {
            throw new IllegalArgumentException("Unexpcted column index");
        }
    }
    
    ////////////////////////////////////////////////////////////////
    //  Overidden AbstractTableModel Methods
    ////////////////////////////////////////////////////////////////  
    public int getColumnCount() {
        // This list has no preferred column, unlike AccountListTableModel.
        return 2;
    }

    public int getRowCount() {
        if (_preferedAccountsList == null) {
            return 1;
        } else {
            return _preferedAccountsList.size();
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {        
        if (columnIndex == AccountList.COL_IDX_ACCOUNT) {
            
            if (_preferedAccountsList == null) {
                return Messages.getString(getClass(), "Common.LOADING");
            }
            // buildList adds only accounts that were found, so the "--error--" branch is only a
            // guard.
            ClientAccount account = _preferedAccountsList.get(rowIndex);
            if (account != null) {
                return account;
            } else {
                // should never get here, but just to be paranoid, we'll 
                // stick a very obvious note in the list for troubleshooting
                return "--error--";
            }
        } else if (columnIndex == AccountList.COL_IDX_CODE) {
            final ClientAccount account = _preferedAccountsList.get(rowIndex);
            if (account != null) { 
                // The code column shows the account's full pin.
                return account.getFullPin();
            } else {                
                return "";
            }
        } else {
            throw new IllegalArgumentException("unexpected column index");
        }
    }

    public Class<?> getColumnClass(int columnIndex) {
        // Takes the type from row 0, so the first preferred account decides the column class.
        return getValueAt(0, columnIndex).getClass();
    }
}
