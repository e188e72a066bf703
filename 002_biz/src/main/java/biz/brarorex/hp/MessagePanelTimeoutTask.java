/*
 * Waits five seconds, then calls the panel's `returnToHomeScreen` unless the thread was
 * interrupted first.
 */
package biz.brarorex.hp;

class MessagePanelTimeoutTask implements Runnable
{
    private final MessagePanel messagePanel;

    MessagePanelTimeoutTask( MessagePanel m )
    {
        messagePanel = m;
    }

    public void run()
    {
        try
        {
            Thread.sleep( 5000 );
            synchronized ( messagePanel )
            {
                // An interrupt during the sleep throws and is ignored. This check covers an
                // interrupt that lands after the sleep ends but before the lock is taken.
                if ( !Thread.currentThread().isInterrupted() )
                {
                    messagePanel.returnToHomeScreen();
                }
            }
        }
        catch ( InterruptedException e )
        {
            // Ignore.
        }
    }
}
