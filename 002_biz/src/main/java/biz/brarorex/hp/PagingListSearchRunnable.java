/*
 * Refills the profile's found-accounts list with the logged-in user's shared accounts that match
 * the search box text, using the given server connection.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;

import org.apache.commons.lang.StringUtils;

class PagingListSearchRunnable implements DeviceSession.ServerRunnable
{
    private final PagingListSearchListener listener;

    PagingListSearchRunnable( PagingListSearchListener l )
    {
        listener = l;
    }

    public void run( ServerConnection conn ) throws ServerConnection.ConnectionException
    {
        // The list is cleared first, so a blank query leaves it empty rather than keeping old
        // matches.
        listener.box.pagingList.profile._foundAccounts.clear();
        // Searches as the session's logged-in user, passing the box text as the query and
        // appending every returned account.
        if( StringUtils.isNotBlank( listener.box.getValue() ) )
            listener.box.pagingList.profile._foundAccounts.addAll( conn.searchUserSharedAccounts( listener.box.pagingList.deviceSession.getLoggedInUsername() , false , listener.box.getValue() , true , 0 , 400 ) );
    }
}
