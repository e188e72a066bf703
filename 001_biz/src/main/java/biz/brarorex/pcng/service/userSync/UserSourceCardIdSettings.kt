/*
 * Pairs the card ID sync options for primary and secondary sources.
 */
package biz.brarorex.pcng.service.userSync

data class UserSourceCardIdSettings(val primary: CardIdSyncOption, val secondary: CardIdSyncOption)
