/*
 * Runs an account search whenever the search box value changes: it resets the list to page 0,
 * fetches matches through the session, records whether a search is active, and redraws both the
 * list and the box.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ClientException;

import hp.laserjet.cgui.BaseNode;
import hp.laserjet.cgui.IDataListener;

import org.apache.commons.lang.StringUtils;

class PagingListSearchListener implements IDataListener
{
    final PagingListSearchBox box;

    PagingListSearchListener( PagingListSearchBox d )
    {
        box = d;
    }

    public void onValueUpdated( BaseNode source )
    {
        try
        {
            // The page resets before fetching, so new results always start from the first page.
            box.pagingList._page = 0;
            // The search runs inside the session's server connection and fills the profile's
            // found-accounts list before `refresh` reads it.
            box.pagingList.deviceSession.withServerConnection( new PagingListSearchRunnable( this ) );
            // A blank or whitespace-only value counts as no search.
            box.pagingList._searchEntered = StringUtils.isNotBlank( box.getValue() );
            box.pagingList.refresh();
            //  Refresh this box.
            box.setDirtyTrue();
            // Marks the box dirty and invalidated so its new text is redrawn along with the list.
            box.invalidate();
        }
        catch ( ClientException ex )
        {
            // If the search fails, the page has already been reset to 0, but the list is not
            // refreshed.
            AccountSelectionProfile.logger.error( ex , ex );
        }
        catch ( InterruptedException ex )
        {
            AccountSelectionProfile.logger.error( ex , ex );
        }
    }

    /**
     * Nothing happens on commit, since searching already runs on each value update.
     */
    public void onCommit( BaseNode source )
    {
    }
}
