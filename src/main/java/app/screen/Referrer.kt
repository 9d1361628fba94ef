/*
 * Lists where the house-ad dialog was opened from; Null is the default.
 */
package app.screen

enum class Referrer {
    Null,
    SettingDialog,
    ClearedDialog,
    QuitDialog,
    LevelScreen,
}
