/*
 * Declares callbacks only. None returns a value, and only setDebugLogging takes an argument, the
 * new on or off state, so what each button does is decided entirely by the host.
 */
package app.debug

/**
 * What the debug panel (DebugSettingScreen, shown only on the LogBuffer.DeviceModel test devices)
 * asks its host to do: the "test ads" button, clearing the test data, turning the on-screen log
 * on or off, and the lettered test buttons A-G (runTest1..7), H-M (runTest8..13) and Review
 * (runTest14).
 */
interface DebugTestListener {
    fun runAdsTest()
    fun clearAllData()
    fun setDebugLogging(enabled: Boolean)
    fun runTest1()
    fun runTest2()
    fun runTest3()
    fun runTest4()
    fun runTest5()
    fun runTest6()
    fun runTest7()
    fun runTest8()
    fun runTest9()
    fun runTest10()
    fun runTest11()
    fun runTest12()
    fun runTest13()
    fun runTest14()
}
