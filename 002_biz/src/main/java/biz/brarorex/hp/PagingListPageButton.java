/*
 * Fixed-size 50×30 volatile button kept for the paging list. It sets no images, title or listener
 * here.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.ButtonNode;

class PagingListPageButton extends ButtonNode
{
    private final PagingAccountListNode pagingList;

    PagingListPageButton( PagingAccountListNode pagingList , String name , int location )
    {
        super( name , location );
        this.pagingList = pagingList;
        setSize( 50 , 30 );
        setVolatile( true );
    }
}
