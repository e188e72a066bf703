/*
 * Moves the paging list forward one page and redraws it, logging the new page number and any
 * throwable.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.IButtonListener;

class PagingListNextListener implements IButtonListener
{
    private final PagingListNextButton button;

    PagingListNextListener( PagingListNextButton b )
    {
        button = b;
    }

    public void onPress( ButtonNode source )
    {
        try
        {
            // The page number changes before `refresh`, so the rebuilt rows use the new offset.
            button.pagingList._page++;
            AccountSelectionProfile.logger.debug( "new page: " + button.pagingList._page );
            button.pagingList.refresh();
        }
        catch ( Throwable ex )
        {
            AccountSelectionProfile.logger.error( ex , ex );
        }
    }
}
