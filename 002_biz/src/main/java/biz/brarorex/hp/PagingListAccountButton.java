/*
 * One row button in the paged account list. It chooses small or normal images from the list's
 * `small` flag and stacks itself by its slot index. A press is handed to a listener that receives
 * the same message panel, display labels and frame reference, so the chosen account's result can
 * be shown.
 */
package biz.brarorex.hp;

import biz.brarorex.hp.util.Reference;

import com.hp.chai.soe.SOE;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.Image;
import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

class PagingListAccountButton extends ButtonNode
{
    final PagingAccountListNode pagingList;
    /**
     * Slot on the current page, not the position in the full account list. The listener adds the
     * page offset.
     */
    final int index;
    final boolean showSearch;
    private final AccountSelectionProfile profile;
    private final MessagePanel messagePanel;
    private final LabelNode message2Display;
    private final LabelNode balanceDisplay;
    private final LabelNode balanceLabel;
    private final LabelNode accountDisplay;
    private final LabelNode accountLabel;
    private final LabelNode message1Display;
    private final Reference mainFrameRef;

    PagingListAccountButton( PagingAccountListNode pagingList , String name , int location, AccountSelectionProfile profile, int index, boolean showSearch, MessagePanel messagePanel, LabelNode message2Display, LabelNode balanceDisplay, LabelNode balanceLabel, LabelNode accountDisplay, LabelNode accountLabel, LabelNode message1Display,
        Reference mainFrameRef )
    {
        super( name , location );
        this.pagingList = pagingList;
        this.profile = profile;
        this.index = index;
        this.showSearch = showSearch;
        this.messagePanel = messagePanel;
        this.message2Display = message2Display;
        this.balanceDisplay = balanceDisplay;
        this.balanceLabel = balanceLabel;
        this.accountDisplay = accountDisplay;
        this.accountLabel = accountLabel;
        this.message1Display = message1Display;
        this.mainFrameRef = mainFrameRef;
        setTitle( "" , Placement.Left , 6 , 0 , getTitleFont() );
        // The small and normal variants use different image files from the shared library
        // directory, picked once at construction.
        if( pagingList.small )
        {
            setImages( new Image( SOE.getShlibDir() + "account_sml_up.gif" ) , new Image( SOE.getShlibDir() + "account_sml_down.gif" ) );
        }
        else
        {
            setImages( new Image( SOE.getShlibDir() + "account_up.gif" ) , new Image( SOE.getShlibDir() + "account_down.gif" ) );
        }
        // Rows are 35 px tall. When the search row is shown, everything shifts down one row. For
        // example, index 2 with search gives y = 105, and without search it gives y = 70.
        setPosition( 0 , 35 * index + ( showSearch ? 35 : 0 ) );
        setVolatile( true );
        // The listener gets the same label nodes, so the confirmation it shows writes into the
        // panel this button was built with.
        addButtonListener( new PagingListAccountListener( this, messagePanel, message2Display, balanceDisplay, balanceLabel, accountDisplay, accountLabel, message1Display, mainFrameRef ) );
    }
}
