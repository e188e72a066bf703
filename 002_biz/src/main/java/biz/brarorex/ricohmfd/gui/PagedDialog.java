package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * This is an abstract class that provides support for displaying
 * a list of information (for example, a list of Users or Printers) ONE
 * page at a time at the DeviceUI. The developer sets how many objects
 * are to be displayed on each page by calling setItemsPerPage(int),
 * and the total number of objects by calling setItemCount(int).
 * <P>
 * It then calls displayPage(int) to show a page of items.
 * <P>
 * Whenever a page is displayed, the redrawPage() method is
 * called. It is up to classes extending this to decide what items
 * need to be drawn on the DeviceUI.
 */
public abstract class PagedDialog extends BaseDialog {

	private static final long serialVersionUID = 1L;
	static final Logger logger = Logger.getLogger(PagedDialog.class);

	/** The width of the paging controls */
	protected final int PAGING_CONTROL_WIDTH = 48 + BaseDialog.getSpace() + BaseDialog.getBorderSpace();

	private int _currentPage = 0;
	private int _itemsPerPage = 5; // defaults until setItemsPerPage() is called

	/** Number of pages */
	private int _pageCount;

	/** Total number of items */
	private int _itemCount;

	/** Displays the current page and the total number of pages */
	private Label _pageLabel;

	/** Next arrow button in paging controls */
	private PanelButton _nextButton;

	/** Previous arrow button in paging controls */
	private PanelButton _prevButton;

	public PagedDialog(Window owner) {
		super(owner);
	}

	/**
	 * This abstract method is invoked whenever a new page needs
	 * to be displayed. Being abstract, it is a framework method.
	 * Extending classes would implement this method to draw the
	 * specified range of user-data onto the DeviceUI.
	 */
	protected abstract void redrawPage(int page, int startItemIndex, int endItemIndex);

	/**
	 * Add the next/previous page buttons and the page count label
	 * IMAGES must have the following names:
	 * <PRE>
	 * - page-up.bmp    : previous arrow
	 * - page-down.bmp  : next arrow
	 * </PRE>
	 */
	protected void addPagingControls() {
		// -1 selects the default top and bottom positions.
		addPagingControls(-1, -1);
	}

	/**
	 * Add the next/previous page buttons and the page count label
	 * IMAGES must have the following names:
	 * <PRE>
	 * - page-up.bmp    : previous arrow
	 * - page-down.bmp  : next arrow
	 * </PRE>
	 * @param startYPos the y position of the first control. If set to -1, a default
	 * value relative to the title bar is used.
	 * @param maxYPos the maximum y position to use. If set to -1, a default value is used.
	 */
	protected void addPagingControls(int startYPos, int maxYPos) {
		logger.debug("Adding paging controls. ypos: " + startYPos + ", max ypos: " + maxYPos);

		// load page graphics
		final int iconWidth = 48;
		final int iconHeight = 48;

		ImageIcon upIcon = BaseDialog.loadIconFromFile("page-up.bmp");
		ImageIcon downIcon = BaseDialog.loadIconFromFile("page-down.bmp");

		// NOTE: The frame page number text is displayed in the exact centre between the bottom of
		// the up arrow and the top of the down arrow. So make sure things are lined up.

		int yPos = (startYPos <= 0) ? getTitleBarHeight() + BaseDialog.getSpace() : startYPos;
		// Centres the 48 pixel icon horizontally in the right-hand control column.
		int xPos = getWidth() - PAGING_CONTROL_WIDTH + ((PAGING_CONTROL_WIDTH - iconWidth)/2);

		if (upIcon != null) {
			_prevButton = BaseDialog.newImageButton(upIcon);
		} else {
			_prevButton = BaseDialog.newButton(ClientConfig.getString("PagedDialog.up"));
		}
		_prevButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					reportActivity("button: prev");
					previousPage();
				} catch (Throwable ex) {
					getController().restartDueToError("Error showing previous page: "
						+ ex.getMessage(), ex);
				}
			}
		});
		_prevButton.setBounds(xPos, yPos, iconWidth, iconHeight);
		add(_prevButton);

		// down button
		if (maxYPos > 0) {
			// The down arrow ends exactly at maxYPos.
			yPos = maxYPos - iconHeight;
		} else {
			// The default keeps 16 pixels plus one spacing gap free below the down arrow.
			yPos = getHeight() - 16 - iconHeight - BaseDialog.getSpace();
		}
		if (downIcon != null) {
			_nextButton = BaseDialog.newImageButton(downIcon);
		} else {
			_nextButton = BaseDialog.newButton(ClientConfig.getString("PagedDialog.down"));
		}
		_nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					reportActivity("button: next");
					nextPage();
				} catch (Throwable ex) {
					getController().restartDueToError("Error showing next page: "
						+ ex.getMessage(), ex);
				}
			}
		});
		_nextButton.setBounds(xPos, yPos, iconWidth, iconHeight);
		add(_nextButton);

		// page number area
		yPos = (_nextButton.getY() + _prevButton.getY() + iconHeight - BaseDialog.getButtonHeight()) / 2;
		_pageLabel = BaseDialog.newLabel("");
		_pageLabel.setAttributeColor(BaseDialog.newAttributeColor(Color.BLACK, BaseDialog.BACKGROUND_COLOR));
		_pageLabel.setBounds(xPos, yPos, iconWidth - 8, BaseDialog.getButtonHeight());
		_pageLabel.setHorizontalAlignment(HorizontalAlignment.CENTER);
		add(_pageLabel);

		logger.debug("Completed adding paging controls");
	}

	/**
	 * Sets the total number of data items in the whole
	 * list.
	 *
	 * @param count the number of data items in the whole list.
	 */
	protected void setItemCount(int count) {
		// A negative count is treated as an empty list.
		_itemCount = Math.max(0, count);
		recalcPageCount();
	}

	/**
	 * Sets the number of items to be displayed per page.
	 *
	 * @param itemsPerPage the number of items to be displayed per page.
	 */
	protected void setItemsPerPage(int itemsPerPage) {
		// Never below 1, since recalcPageCount divides by this value.
		_itemsPerPage = Math.max(1, itemsPerPage);
		recalcPageCount();
	}

	/**
	 * Calculates the number of pages required. Should be
	 * called whenever there is a change to the number of
	 * pages in the list, or the number of items to be
	 * displayed per page.
	 */
	private void recalcPageCount() {
		// An empty list still counts as one page, so page 0 stays valid and the label reads "1/1".
		if (_itemCount == 0) {
			_pageCount = 1;
		} else if ((_itemCount % _itemsPerPage) == 0) {
			_pageCount = _itemCount / _itemsPerPage;
		} else {
			// Rounds up: 12 items at 5 per page give 3 pages, while 10 items give exactly 2.
			_pageCount = (_itemCount / _itemsPerPage) + 1;
		}
	}

	/**
	 * Displays a range of items on the specified page number.
	 * Normalizes the specified page number if it is outside
	 * of the allowable range. Also provides visual indication
	 * of the dis/enabled state of paging controls.
	 *
	 * @param pageNo the page number to be displayed.
	 */
	protected void displayPage(int pageNo) {
		// Requires addPagingControls to have run first, because the arrows and page label are used
		// below without a null check.
		_currentPage = normalizePageNo(pageNo);
		
		int startItemIndex = (_currentPage * _itemsPerPage);
		// The end index is inclusive and is -1 for an empty list, so subclasses must test i <=
		// endItemIndex.
		int endItemIndex = Math.min(startItemIndex + _itemsPerPage, _itemCount) - 1;

		if (logger.isDebugEnabled()) {
			logger.debug("Displaying page: " + _currentPage
				+ " StartIndex: " + startItemIndex
				+ " EndIndex: " + endItemIndex);
		}

		// The arrows are hidden, not just disabled, on the first and last page.
		_prevButton.setEnabled(_currentPage > 0);
		_prevButton.setVisible(_currentPage > 0);
		_prevButton.repaint();

		_nextButton.setEnabled(_currentPage < (_pageCount - 1));
		_nextButton.setVisible(_currentPage < (_pageCount - 1));
		_nextButton.repaint();

		// update the page count display
		_pageLabel.setText((_currentPage+1) + "/" + _pageCount);
		// The page number is 1-based and appears only when there is more than one page.
		_pageLabel.setVisible(_pageCount > 1);
		_pageLabel.repaint();

		redrawPage(_currentPage, startItemIndex, endItemIndex);
	}
	
	/**
	 * Returns the current page number.
	 */
	protected int getCurrentPageNumber(){
		return _currentPage;
	}

	/**
	 * Displays the next page of items if one exists. Otherwise
	 * it has no effect.
	 */
	protected void nextPage() {
		int newPage = normalizePageNo(_currentPage + 1);
		// At either end the page is not redrawn.
		if (newPage != _currentPage) {
			displayPage(newPage);
		}
	}

	/**
	 * Displays the previous page of items if one exists.
	 * Otherwise it has no effect.
	 */
	protected void previousPage() {
		int newPage = normalizePageNo(_currentPage - 1);
		if (newPage != _currentPage) {
			displayPage(newPage);
		}
	}

	/**
	 * Returns a normalized page number which is guaranteed
	 * to be within the allowable range.
	 *
	 * @param pageNo the page number requested.
	 * @return a normalized page number.
	 */
	private int normalizePageNo(int pageNo) {
		// Clamps to 0 .. pageCount-1. The outer max covers a page count of 0 before any count is
		// set, which would otherwise give -1.
		return Math.max(0, Math.min(Math.max(0,pageNo), _pageCount-1));
	}
}
