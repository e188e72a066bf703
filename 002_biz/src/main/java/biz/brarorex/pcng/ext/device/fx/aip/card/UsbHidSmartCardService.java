/*
 * Authentication card service for a card read through a USB HID reader. It captures the reader's
 * card number once, when created, and splits it into two parts. The name goes to the
 * authentication layer through a single UserIdAuthInfo of type HID and holds at most
 * CARD_ID_MAX_LENGTH characters. The unique id carries any remainder behind a marker character.
 */
package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.logging.Logger;

import jp.co.fujixerox.xcp.smartcardservice.AuthCardService;
import jp.co.fujixerox.xcp.smartcardservice.AuthInfo;
import jp.co.fujixerox.xcp.smartcardservice.CardServiceAttributes;
import jp.co.fujixerox.xcp.smartcardservice.SmartCardException;
import jp.co.fujixerox.xcp.smartcardservice.UserIdAuthInfo;

public class UsbHidSmartCardService
    implements AuthCardService
{
    private static final Logger logger = LoggerFactory.getLogger(UsbHidSmartCardService.class.getName());

    final static int CARD_ID_MAX_LENGTH = 32;

    final static String DUMMY_CHAR_FOR_EMPTY_UNIQUE_ID = "X";

    final UsbHidCard card;

    final String readCardNum;

    public UsbHidSmartCardService( final UsbHidCard card )
    {
        this.card = card;
        // The number is read once here, so a later card on the same reader does not change what
        // this service reports.
        this.readCardNum = card.getCardTerminal().getCardReader().getCardNo();
        logger.info( "Create card service: " + this );
    }

    public AuthInfo[] getAuthInfos()
        throws SmartCardException
    {
        final UserIdAuthInfo userIdAuthInfo = new UserIdAuthInfo()
        {
            public String getName()
            {
                // The name is the prefix part of the card number, so it is at most 32 characters
                // long.
                final String cardId = getCardId( true );
                logger.info( "getName: " + cardId );
                return cardId;
            }

            public String getType()
            {
                return UsbHidProvider.TYPE;
            }
        };

        return new AuthInfo[] { userIdAuthInfo };
    }

    public String getName()
        throws SmartCardException
    {
        return "Service for card: " + card;
    }

    public String getUniqueId()
        throws SmartCardException
    {
        final String uniqueID = getCardId( false );
        logger.info( "getUniqueID: " + uniqueID );
        return uniqueID;
    }

    // The prefix holds the first CARD_ID_MAX_LENGTH characters; the unique id holds the remainder behind a marker
    String getCardId( boolean isPrefix )
    {
        // Example: a 40-character number gives its first 32 characters as the name and "X"
        // followed by the last 8 as the unique id. A number of 32 characters or fewer gives itself
        // as the name and just "X" as the unique id, and an empty number gives an empty name.
        final String cardId = XCPUtils.defaultIfEmpty( readCardNum, "" );
        if( isPrefix )
        {
            if( cardId.length() > CARD_ID_MAX_LENGTH )
            {
                return cardId.substring( 0, CARD_ID_MAX_LENGTH );
            }
            return cardId;
        }
        else
        {
            if( cardId.length() > CARD_ID_MAX_LENGTH )
            {
                return DUMMY_CHAR_FOR_EMPTY_UNIQUE_ID + cardId.substring( CARD_ID_MAX_LENGTH );
            }
            return DUMMY_CHAR_FOR_EMPTY_UNIQUE_ID;
        }
    }

    public CardServiceAttributes getAttributes()
        throws SmartCardException
    {
        // Attributes come straight from the card, not from this service.
        return card.getAttributes();
    }

    public String toString()
    {
        return "UsbSmartCardService{" + "card=" + card + ", readCardNum='" + readCardNum + '\'' + '}';
    }
}
