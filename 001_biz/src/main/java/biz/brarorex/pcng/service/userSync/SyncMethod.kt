package biz.brarorex.pcng.service.userSync

/**
 * Declaration order fixes each constant's ordinal.
 */
enum class SyncMethod { AUTOGENERATE, ADLDAPSYNC, NONE }
