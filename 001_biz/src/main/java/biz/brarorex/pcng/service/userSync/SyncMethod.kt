package biz.brarorex.pcng.service.userSync

/**
 * Declaration order fixes each constant's ordinal. DEFAULT leaves a value to the system default,
 * as for the user email, which is then not read from the user source.
 */
enum class SyncMethod { AUTOGENERATE, ADLDAPSYNC, NONE, DEFAULT }
