/*
 * Down-arrow button of the paging list. It is a 39 px square with up and down images from the
 * shared library directory, and a listener that advances the page.
 */
package biz.brarorex.hp;

import com.hp.chai.soe.SOE;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.Image;

class PagingListNextButton extends ButtonNode
{
    final PagingAccountListNode pagingList;

    PagingListNextButton( PagingAccountListNode pagingList , String name , int location )
    {
        super( name , location );
        this.pagingList = pagingList;
        setSize( 39 , 39 );
        setVolatile( true );
        setImages( new Image( SOE.getShlibDir() + "down_arrow_up.gif" ) , new Image( SOE.getShlibDir() + "down_arrow_down.gif" ) );
        // The listener reaches the list through this button's `pagingList` field, which is why
        // that field is package-visible.
        addButtonListener( new PagingListNextListener( this ) );
    }
}
