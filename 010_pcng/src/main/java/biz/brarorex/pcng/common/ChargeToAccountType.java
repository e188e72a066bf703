package biz.brarorex.pcng.common;

/**
 * What a print popup charges the job to. Sent by name under "account-to-charge-type".
 */
public enum ChargeToAccountType
{
    PersonalAccount,
    AccountWithPin,
    AccountFromList,
    OtherUser,
    ManagerPrint
}
