/*
 * Up-arrow button of the paging list. It is a 39 px square with its own images and a listener that
 * steps the page back.
 */
package biz.brarorex.hp;

import com.hp.chai.soe.SOE;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.Image;

class PagingListPreviousButton extends ButtonNode
{
    final PagingAccountListNode pagingList;

    PagingListPreviousButton( PagingAccountListNode pagingList , String name , int location )
    {
        super( name , location );
        this.pagingList = pagingList;
        setSize( 39 , 39 );
        setVolatile( true );
        setImages( new Image( SOE.getShlibDir() + "up_arrow_up.gif" ) , new Image( SOE.getShlibDir() + "up_arrow_down.gif" ) );
        // The listener uses the button's `pagingList` to change the page.
        addButtonListener( new PagingListPreviousListener( this ) );
    }
}
