/*
 * A mutable holder for one card ID's sync method, source field name and generated length. The
 * no-argument form starts at NONE, a null field name and length 8; the other constructor
 * overwrites all three.
 */
package biz.brarorex.pcng.service.userSync

class CardIdSyncOption() {

    private val DEFAULT_AUTOGENERATE_CARD_LENGTH = 8;

    var syncMethod: SyncMethod = SyncMethod.NONE
    var cardIdFieldName: String? = null
    var generatedCardLength: Int

    init {
        generatedCardLength = DEFAULT_AUTOGENERATE_CARD_LENGTH
    }

    constructor(
        syncMethod: SyncMethod,
        cardIdFieldName: String,
        generatedCardLength: Int
    ) : this() {
        this.cardIdFieldName = cardIdFieldName
        this.generatedCardLength = generatedCardLength
        this.syncMethod = syncMethod
    }

}
