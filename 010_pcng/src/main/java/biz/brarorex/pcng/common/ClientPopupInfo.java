package biz.brarorex.pcng.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * The choices made in a print popup. The client sends them as a Hashtable keyed by the
 * ClientProtocol field names; the server reads them back with createFromRPCData.
 */
public class ClientPopupInfo
{
    @Nullable
    private ChargeToAccountType _chargeToAccountType;
    private String _accountPin = "";
    private long _accountId;
    private String _userName = "";
    private String _password = "";
    private String _comment = "";
    @Nullable
    private Boolean _invoice;
    @Nullable
    private List<ChargeRate> _chargeRates;

    public ClientPopupInfo()
    {
    }

    /**
     * Reads the account selection arguments. The PIN and password arrive encoded by
     * encodePassword. A blank or missing account id reads as 0, which selects no account.
     */
    public static ClientPopupInfo createFromRPCData(Hashtable<String, Object> data)
    {
        ClientPopupInfo info = new ClientPopupInfo();

        String type = (String) data.get(ClientProtocol.FIELD_ACCOUNT_TO_CHARGE_TYPE);
        if (StringUtils.isNotBlank(type))
        {
            info.setChargeToAccountType(ChargeToAccountType.valueOf(type));
        }

        info.setAccountPin(decodePassword((String) data.get(ClientProtocol.FIELD_ACCOUNT_PIN)));
        info.setPassword(decodePassword((String) data.get(ClientProtocol.FIELD_PASSWORD)));
        info.setUserName((String) data.get(ClientProtocol.FIELD_USER_NAME));

        String accountId = (String) data.get(ClientProtocol.FIELD_ACCOUNT_ID);
        if (StringUtils.isNotBlank(accountId))
        {
            info.setAccountId(Long.parseLong(accountId.trim()));
        }

        info.setComment((String) data.get(ClientProtocol.FIELD_JOB_COMMENT));
        info.setInvoice((Boolean) data.get(ClientProtocol.FIELD_JOB_INVOICE));

        String rates = (String) data.get(ClientProtocol.FIELD_JOB_CHARGE_RATE);
        if (rates != null)
        {
            info.setChargeRates(ChargeRate.stringToList(rates));
        }
        return info;
    }

    /**
     * Encodes a password or PIN for the wire (UTF-8, then Base64) so it is not sent as plain
     * text in the request body. Null is encoded as "".
     */
    public static String encodePassword(@Nullable String password)
    {
        return Base64.getEncoder().encodeToString(StringUtils.defaultString(password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses encodePassword. Null or blank gives "".
     */
    static String decodePassword(@Nullable String encoded)
    {
        if (StringUtils.isBlank(encoded))
        {
            return "";
        }
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }

    @Nullable
    public ChargeToAccountType getChargeToAccountType()
    {
        return _chargeToAccountType;
    }

    public void setChargeToAccountType(@Nullable ChargeToAccountType chargeToAccountType)
    {
        _chargeToAccountType = chargeToAccountType;
    }

    public String getAccountPin()
    {
        return _accountPin;
    }

    public void setAccountPin(@Nullable String accountPin)
    {
        _accountPin = StringUtils.defaultString(accountPin);
    }

    public long getAccountId()
    {
        return _accountId;
    }

    public void setAccountId(long accountId)
    {
        _accountId = accountId;
    }

    public String getUserName()
    {
        return _userName;
    }

    public void setUserName(@Nullable String userName)
    {
        _userName = StringUtils.defaultString(userName);
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(@Nullable String password)
    {
        _password = StringUtils.defaultString(password);
    }

    public String getComment()
    {
        return _comment;
    }

    public void setComment(@Nullable String comment)
    {
        _comment = StringUtils.defaultString(comment);
    }

    /**
     * Null when the popup did not offer the invoice option.
     */
    @Nullable
    public Boolean getInvoice()
    {
        return _invoice;
    }

    public void setInvoice(@Nullable Boolean invoice)
    {
        _invoice = invoice;
    }

    /**
     * Null when no charge rate was sent.
     */
    @Nullable
    public List<ChargeRate> getChargeRates()
    {
        return _chargeRates;
    }

    public void setChargeRates(@Nullable List<ChargeRate> chargeRates)
    {
        _chargeRates = chargeRates;
    }
}
