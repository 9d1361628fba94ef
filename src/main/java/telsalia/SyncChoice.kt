package telsalia

/**
 * SyncChoice
 *
 * Three matters for synchronization when current Local data is older than Cloud data.
 * The user may select the one of them to handle the matter.
 */

enum class SyncChoice {
    /** Load Cloud data to device. */
    CLOUD_TO_LOCAL,
    /** Save the local data to the Cloud. */
    LOCAL_TO_CLOUD,
    /** Postpone to make the decision. */
    NOT_NOW
}
