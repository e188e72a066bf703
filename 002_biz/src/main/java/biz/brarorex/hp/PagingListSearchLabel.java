/*
 * Static label in front of the search box, showing the localized search text followed by a colon.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

class PagingListSearchLabel extends LabelNode
{
    private final PagingAccountListNode pagingList;
    private final AccountSelectionProfile profile;

    PagingListSearchLabel( PagingAccountListNode pl , String name , int location , AccountSelectionProfile p )
    {
        super( name , location );
        pagingList = pl;
        profile = p;
        // The colon and space are appended here, so the localized string must not include them.
        setTitle( Message.getString( getClass() , pagingList.locale , "AccountSelectionProfile.searchText" , null ) + ": " , Placement.Left , 0 , 0 , AccountSelectionProfile.BUTTON_FONT );
        setPosition( 5 , 5 );
        setSize( 90 , 25 );
    }
}
