/*
 * Declares a single hook taking a SyncChoice together with PropertySettings.
 */
package app.config2

import telsalia.SyncChoice

interface PropertyApplier {
    fun apply(syncChoice: SyncChoice, settings: PropertySettings)
}
