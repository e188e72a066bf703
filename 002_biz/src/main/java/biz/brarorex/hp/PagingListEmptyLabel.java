/*
 * Label shown in the paging list when there are no accounts, with a localized text in the button
 * font.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

class PagingListEmptyLabel extends LabelNode
{
    private final PagingAccountListNode pagingList;

    PagingListEmptyLabel( PagingAccountListNode pagingList , String name , int location )
    {
        super( name , location );
        this.pagingList = pagingList;
        setTitle( Message.getString( getClass() , pagingList.locale, "AccountSelectionProfile.noAccounts" , null ) , Placement.Left , 0 , 0 , AccountSelectionProfile.BUTTON_FONT );
        // Placed at y = 45, clear of the 35 px search row at the top.
        setPosition( 5 , 45 );
        setSize( 190 , 30 );
    }
}
