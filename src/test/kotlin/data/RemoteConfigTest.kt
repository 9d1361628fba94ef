package data

import app.config.AppConfig
import app.core.App
import host.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The remote config (a TSV file on the studio's server, here LocalServer) and its cache. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val path = "/apps/config/easysudokuclassic/esc1_config.txt"

    private fun appconfig.AbstractAppConfig.fetched(cacheSeconds: Long): Pair<Boolean, Boolean> {
        val result = CompletableFuture<Pair<Boolean, Boolean>>()
        fetch(App.getInstance(), cacheSeconds) { did, ok -> result.complete(did to ok) }
        return result.get(20, TimeUnit.SECONDS)
    }

    @Test
    fun configIsFetchedCachedAndReadBackWithoutTheServer() {
        val app = App.getInstance()
        LocalServer.start()
        LocalServer.files[path] = "# comment\nLogStoreToken\tabc\nCrashCompensationAble\ttrue\n"
        val config = AppConfig.getInstance(app)
        assertEquals(true to true, config.fetched(43200))
        assertEquals("abc", config.getString(AppConfig.logStoreTokenKey))
        // Within the 12 hours nothing is fetched again.
        LocalServer.files.remove(path)
        val asked = LocalServer.requests.count { it.path == path }
        assertEquals(false to false, config.fetched(43200))
        assertEquals(asked, LocalServer.requests.count { it.path == path })
        // A new start reads the values back from the cache, with the server gone.
        val again = appconfig.AppConfig(app, app.diContainer.remoteCfgUrl, "u", "p")
        assertEquals("abc", again.getString(AppConfig.logStoreTokenKey))
        assertTrue(again.getBoolean(AppConfig.crashCompensationAbleKey))
    }

    @Test
    fun aBodyThatFailsToParseKeepsTheLastGoodCache() {
        val app = App.getInstance()
        LocalServer.start()
        val jsonPath = "/apps/config/easysudokuclassic/list.json"
        val url = System.getProperty("studio.config.origin") + jsonPath
        LocalServer.files[jsonPath] = "{\"showAtRandom\": true}"
        // A cache time of -1 s fetches again even within the same second.
        assertEquals(true to true, appconfig.JsonAppConfig(app, url, null, null).fetched(-1))
        LocalServer.files[jsonPath] = "<html>busy</html>"
        assertEquals(true to false, appconfig.JsonAppConfig(app, url, null, null).fetched(-1))
        // A new start still reads the good list from the cache.
        assertTrue(appconfig.JsonAppConfig(app, url, null, null).json.getBoolean("showAtRandom"))
    }
}
