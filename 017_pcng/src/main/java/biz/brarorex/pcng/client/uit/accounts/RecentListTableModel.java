/*
 * Table model backing the recent-accounts table. loadData indexes all accounts by id, then
 * buildList turns the recent id list into rows in the same order. Until loadData runs, the only
 * row is a disabled placeholder account labelled with the loading message. Column 0 yields the
 * ClientAccount itself and column 1 its full pin. loadData fires a full data change so the table
 * redraws.
 */
package biz.brarorex.pcng.client.uit.accounts;

import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

class RecentListTableModel extends AbstractTableModel
{

	private Map<Long, ClientAccount> _allAccounts;

	private List<Long> _recentAccountIds;

	private List<ClientAccount> _recentAccountList;

	public RecentListTableModel()
	{
		// Placeholder so the table has one row before data arrives, and so getColumnClass can read
		// row 0.
		ClientAccount ca = new ClientAccount(1L);
		ca.setDisabled(true);
		ca.setParentName(Messages.getString(this.getClass(), "Common.LOADING"));
		_recentAccountList = new ArrayList<ClientAccount>(1);
		_recentAccountList.add(ca);
	}

	public void loadData(List<ClientAccount> accounts, List<Long> recentAccountIds)
	{
		// A later account with the same id replaces an earlier one in the map.
		_allAccounts = new HashMap<Long, ClientAccount>(accounts.size());
		for (ClientAccount a : accounts) {
			_allAccounts.put(a.getAccountId(), a);
		}

		_recentAccountIds = recentAccountIds;

		buildList();

		fireTableDataChanged();
	}

	private void buildList()
	{
		_recentAccountList = new ArrayList<ClientAccount>(_recentAccountIds
				.size());

		// Ids with no matching account are skipped, and duplicate ids give duplicate rows; e.g.
		// ids [7, 3, 9] with only 3 and 9 known yield rows for 3, then 9.
		for (int i = 0; i < _recentAccountIds.size(); i++) {
			Long id = _recentAccountIds.get(i);

			// get ClientAccount for this id
			ClientAccount a = _allAccounts.get(id);
			if (a != null) {
				_recentAccountList.add(a);
			}
		}
	}

	@Override
	public String getColumnName(int column)
	{
		if (column == 0) {
			return Messages.getString(this.getClass(), "Common.HEADING_ACCOUNT");
		} else if (column == 1) {
			return Messages.getString(this.getClass(), "Common.HEADING_CODE");
		} else {
			throw new IllegalArgumentException("Unexpcted column index");
		}
	}

	@Override
	public int getColumnCount()
	{
		return 2;
	}

	@Override
	public int getRowCount()
	{
		return _recentAccountList.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (columnIndex == 0) {
			// Rows past the end read as an empty string instead of throwing.
			if (rowIndex >= _recentAccountList.size()) {
				return "";
			} else {
				ClientAccount a = _recentAccountList.get(rowIndex);
				if (a != null) {
					return a;
				} else {
					return "--error--";
				}
			}
		} else if (columnIndex == 1) {
			if (rowIndex >= _recentAccountList.size()) {
				return "";
			}
			ClientAccount a = _recentAccountList.get(rowIndex);
			if (a != null) {
				return a.getFullPin();
			} else {
				return "";
			}
		} else {
			throw new IllegalArgumentException("unexpected column index");
		}

	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// Derived from row 0: column 0 reports the class of the row-0 account while rows exist,
		// and String once the list is empty, since row 0 then reads "".
		return getValueAt(0, columnIndex).getClass();
	}

}
