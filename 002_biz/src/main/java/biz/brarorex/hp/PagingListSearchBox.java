/*
 * Search text box for the paging list. Each value update goes to a listener that searches accounts
 * and refreshes the list.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.TextBoxNode;

class PagingListSearchBox extends TextBoxNode
{
    private final AccountSelectionProfile profile;
    final PagingAccountListNode pagingList;

    PagingListSearchBox( PagingAccountListNode p, String name , int location, AccountSelectionProfile s)
    {
        super( name , location );
        pagingList = p;
        profile = s;

        setVolatile( true );
        setPosition( 70 , 0 );
        setSize( 200 , 30 );
        // The listener reads this box's value and its `pagingList`.
        addDataListener( new PagingListSearchListener( this ) );
    }
}
