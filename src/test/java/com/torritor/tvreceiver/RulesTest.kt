/*
 * Robolectric tests that check how Prefs cleans what it stores, how XtreamSyncer uploads channels
 * and words each failure, and how VodSearchEngine filters, ranks, pages and caches titles. Each
 * test runs against a fresh XtreamStub and a BackendStub pointed at it, both on loopback, and
 * stop() shuts them down after the test. pairAs writes what a paired TV holds into Prefs, where
 * syncToCloud reads it. vod and names query the one stub account and flatten item names.
 */
package com.torritor.tvreceiver

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendStub
import stubs.XtreamStub

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Nothing answers here, so every fetch from it fails with a "Failed to connect" message that
     * names it.
     */
    private val dead = "http://127.0.0.1:1"
    private val xtream = XtreamStub().start()
    /**
     * The {} output keeps the stub from printing its upload and connect lines.
     */
    private val backend = BackendStub(xtream.url, {}).start()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @After
    fun stop() {
        backend.shutdown()
        xtream.shutdown()
    }

    @Test
    fun prefsNormaliseWhatTheyStore() {
        prefs.serverUrl = "  http://host:8080/base//  "
        assertEquals("http://host:8080/base", prefs.serverUrl)
        prefs.setupCode = " ab12 "
        assertEquals("AB12", prefs.setupCode)
        prefs.playerMode = "VLC"
        assertEquals("builtin", prefs.playerMode)
        prefs.servers = listOf("http://a", " ", "http://b")
        assertEquals(listOf("http://a", "http://b"), prefs.servers)
        // Writing broken JSON under the raw key shows that reading the server list falls back to
        // an empty list instead of throwing.
        app.getSharedPreferences("torritor_tv", 0).edit().putString("servers_json", "{broken").commit()
        assertEquals(emptyList<String>(), prefs.servers)
        assertTrue(prefs.deviceId.matches(Regex("tv-[0-9a-f-]{8}")))
        // A second Prefs reads the same id, so the id is created once and then kept.
        assertEquals(prefs.deviceId, Prefs(app).deviceId)
        prefs.friendId = "friend-1"
        // isPaired needs a tvToken as well as a friendId.
        assertFalse(prefs.isPaired)
        prefs.tvToken = "tok-maria-1"
        assertTrue(prefs.isPaired)
    }

    @Test
    fun syncFailsOverAndGroupsChannelsByCategory() {
        // dead comes first, so the sync must move on to the stub, and the message names the server
        // that worked.
        pairAs(listOf(dead, xtream.url))
        assertEquals(true to "Synced 5 channels from ${xtream.url}", XtreamSyncer.syncToCloud(app))
        val channels = backend.catalogs["friend-1"]!!
        val byName = (0 until channels.length()).associate { channels.getJSONObject(it).let { c -> c.getString("name") to c } }
        assertEquals(setOf("World News HD", "Local News", "Sports One", "Fútbol Total", "Music Mix"), byName.keys)
        assertEquals("News", byName.getValue("World News HD").getString("group"))
        assertEquals("world.news", byName.getValue("World News HD").getString("tvg"))
        // A channel whose category is not found gets the group "Uncategorized".
        assertEquals("Uncategorized", byName.getValue("Music Mix").getString("group"))
        assertEquals(201, byName.getValue("Sports One").getInt("id"))
    }

    @Test
    fun syncReportsEachWayItFails() {
        assertEquals(false to "TV not paired", XtreamSyncer.syncToCloud(app))
        pairAs(emptyList())
        assertEquals(false to "No Xtream server URLs", XtreamSyncer.syncToCloud(app))
        prefs.servers = listOf(dead)
        assertTrue(XtreamSyncer.syncToCloud(app).second.startsWith("Categories failed: $dead: Failed to connect"))
        prefs.servers = listOf(xtream.url)
        prefs.password = "wrong"
        // With a wrong password the stub answers {"user_info":{"auth":0}} instead of a list, and
        // this surfaces as a parse/upload error.
        assertTrue(XtreamSyncer.syncToCloud(app).second.startsWith("Sync parse/upload error: "))
        prefs.password = "secret1"
        prefs.tvToken = "stolen"
        // The backend's 401 body is passed through word for word.
        assertEquals(false to "Upload HTTP 401: {\"ok\":false,\"error\":\"Unauthorized\"}", XtreamSyncer.syncToCloud(app))
        val outcome = XtreamSyncer.fetchWithFailover(listOf(" ", xtream.url + "/nope/"), "maria", "secret1", "get_live_streams")
        // Blank entries are skipped, and the trailing slash is trimmed before the URL appears in
        // the error.
        assertEquals(XtreamSyncer.FetchOutcome(ok = false, error = "${xtream.url}/nope HTTP 404"), outcome)
        assertEquals("No servers configured", XtreamSyncer.fetchWithFailover(listOf(" "), "u", "p", "").error)
    }

    @Test
    fun vodLanguageAndCategoryFiltersPickTheirTitles() {
        vodCache().clear()
        assertEquals(listOf("LAT - Matrix Latino", "Amélie"), names(vod(lang = "es")))
        assertEquals(listOf("La Casa"), names(vod(vtype = "series", lang = "es")))
        // Without a category, lang "en" returns only the English titles.
        assertEquals(listOf("Matrix Reloaded", "The Matrix", "Matrix"), names(vod(lang = "en")))
        assertEquals(listOf("Matrix Reloaded", "The Matrix", "Matrix", "FR: La Matrice"), names(vod(categoryId = "10", q = "ma trix"), vod(categoryId = "10", q = "la")))
        // With categoryId "11" set, lang "en" still returns that category's Spanish titles, so the
        // category decides the result.
        assertEquals(listOf("LAT - Matrix Latino", "Amélie"), names(vod(categoryId = "11", lang = "en")))
        // The query matches regardless of case, accents and the "!".
        assertEquals(listOf("Amélie"), names(vod(q = "AMELIE!")))
    }

    @Test
    fun vodRanksExactThenPrefixThenNewestAndPages() {
        vodCache().clear()
        // A limit of 0 still returns one item, while totalMatched counts all 4 matches.
        val page = vod(q = "matrix", limit = 0)
        assertEquals(listOf("Matrix"), names(page))
        assertEquals(4, page.getInt("totalMatched"))
        // The exact name comes first and the prefix match second; the rest follow newest first.
        assertEquals(listOf("Matrix", "Matrix Reloaded", "LAT - Matrix Latino", "The Matrix"), names(vod(q = "matrix", limit = 500)))
        val items = vod(q = "matrix").getJSONArray("items")
        assertEquals(listOf("6.8", "7", "", "8.7"), (0 until items.length()).map { items.getJSONObject(it).getString("rating") })
        assertEquals("mp4", items.getJSONObject(1).getString("ext"))
        assertEquals("movie", items.getJSONObject(0).getString("type"))
        val series = vod(vtype = "series")
        assertEquals(listOf("La Casa", "Breaking Point"), names(series))
        assertEquals("series", series.getJSONArray("items").getJSONObject(0).getString("type"))
    }

    @Test
    fun vodCatalogIsCachedForThirtyMinutesAndFailsOver() {
        vodCache().clear()
        // The blank and dead entries are passed over, and the first value of the result is the
        // server that answered.
        val first = VodSearchEngine.query(listOf(" ", dead, xtream.url), "maria", "secret1", "movie", "", "all", "")
        assertEquals(xtream.url, first.first)
        vod(q = "matrix")
        assertEquals(1, xtream.requests["get_vod_streams"])
        // After 29 minutes the cached catalog still answers with no new fetch; 2 more minutes pass
        // the 30-minute limit and force a second fetch.
        ageVodCatalog("movie", 29)
        vod()
        assertEquals(1, xtream.requests["get_vod_streams"])
        ageVodCatalog("movie", 2)
        vod()
        assertEquals(2, xtream.requests["get_vod_streams"])
        vodCache().clear()
        val failure = runCatching { VodSearchEngine.query(listOf(dead), "maria", "secret1", "movie", "", "all", "") }.exceptionOrNull()!!
        assertTrue(failure.message!!.startsWith("$dead: Failed to connect"))
    }

    /**
     * These ids, the token and maria/secret1 are the values the backend and Xtream stubs accept.
     */
    private fun pairAs(servers: List<String>) {
        prefs.serverUrl = backend.url
        prefs.friendId = "friend-1"
        prefs.tvToken = "tok-maria-1"
        prefs.username = "maria"
        prefs.password = "secret1"
        prefs.servers = servers
    }

    /**
     * The second value of query's pair is the page JSON; the first is the server that was used.
     */
    private fun vod(vtype: String = "movie", categoryId: String = "", lang: String = "all", q: String = "", limit: Int = 100) =
        VodSearchEngine.query(listOf(xtream.url), "maria", "secret1", vtype, categoryId, lang, q, limit).second

    private fun names(vararg pages: JSONObject) = pages.flatMap { page ->
        val items = page.getJSONArray("items")
        (0 until items.length()).map { items.getJSONObject(it).getString("name") }
    }
}
