/*
 * Searches movie and series catalogs fetched from Xtream-style player_api.php servers and returns
 * ranked JSON pages. query loads or reuses a per-vtype CachedCatalog through getOrLoadCatalog. On
 * a miss, getOrLoadCatalog tries each server in turn, first reading category names and then
 * streaming the catalog into slim VodEntry rows. Each query normalises its search text with the
 * same normText used on titles, then filters by category or language heuristics. It then ranks the
 * matches and slices a page. The cache map is shared between threads and guarded by lock.
 */
package com.torritor.tvreceiver

import android.util.JsonReader
import android.util.JsonToken
import java.io.InputStreamReader
import java.net.URLEncoder
import java.text.Normalizer
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server-side VOD/series catalog search. Streams the catalog from each Xtream "player_api.php"
 * endpoint (get_vod_streams / get_series) with a JsonReader instead of buffering the whole body,
 * keeps a slim projection in memory, cached for 30 min, and filters it on every query.
 *
 * Items are tagged with the playlist type ("movie" / "series") so the clients can play them.
 */
object VodSearchEngine {

    private val client = OkHttpClient.Builder()
            // Overall call timeout of 45 seconds
            .callTimeout(45L, TimeUnit.SECONDS)
            .build()

    /**
     * 30 × 60,000 = 1,800,000 ms, so a catalog is reused for 30 minutes after it was fetched.
     */
    private const val CACHE_TTL_MS = 30 * 60_000L

    /**
     * One loaded catalog: catNames maps category_id to category_name, and serverUsed is the
     * trimmed base URL that produced it.
     */
    class CachedCatalog(
        val fetchedAt: Long,
        val serverUsed: String,
        val catNames: Map<String, String>,
        val entries: List<VodEntry>,
    )

    /**
     * Holds one entry per vtype string, which is replaced whenever that catalog is reloaded.
     */
    private val cache = LinkedHashMap<String, CachedCatalog>()   // key = vtype: "movie" | "series"
    private val lock = Any()

    // ── LANGUAGE HEURISTICS ──
    private val NON_EN_CAT_RE = Regex("^\\|\\s*(?:AR|FR|DE|ES|LAT|LA|MX|IT|PT|BR|NL|TR|PL|AL|RU|IN|HI|PK|RO|SE|NO|DK|GR|HU|BG|CZ|HR|RS|KU|FA|IR|CN|JP|KR|VN|TH|ID|PH|MY|UA|HE|IL|FI|SK|SI|LT|LV|EE|BA|MK|SR|EXYU)\\s*\\|")
    /**
     * The word list is lowercase and is matched case-sensitively against the trimmed category text
     * as given.
     */
    private val NON_EN_CAT_WORDS_RE = Regex("(filme|films|peliculas|pel\u00edculas|series vf|filmat|neue filme|comedie|fran\u00e7ais|francais|deutsch|italiano|turk|t\u00fcrk|arabic|hindi|bollywood|ramadan|spain|espa\u00f1ol|espanol|latino|mexico|brasil|portugues)")
    private val NON_EN_TITLE_PREFIX_RE = Regex("^(?:FR|AR|DE|ES|LA|LAT|MX|IT|PT|BR|NL|TR|PL|AL|RU|IN|HI|RO|GR|SE|NO|DK|KU|FA|UA|IL|HE|CN|JP|KR)\\s*[-:|/]\\s*")
    private val ES_CAT_RE = Regex("^\\|\\s*(?:ES|LAT|LA|MX|CO|AR-ES)\\s*\\||spanish|espa\u00f1ol|espanol|latino|peliculas|pel\u00edculas|castellano|movistar", RegexOption.IGNORE_CASE)
    /**
     * Flags Arabic, Cyrillic, Devanagari or CJK ideograph characters; any single one marks the
     * text as non-English.
     */
    private val NON_LATIN_RE = Regex("[\\u0600-\\u06FF\\u0400-\\u04FF\\u0900-\\u097F\\u4E00-\\u9FFF]")

    /**
     * Runs after lowercasing, so it keeps '+' and turns all other punctuation into spaces; "C++"
     * stays "c++".
     */
    private val NON_ALNUM_RE = Regex("[^a-z0-9+\\s]")
    private val MULTI_SPACE_RE = Regex("\\s+")

    // ── TEXT NORMALISATION ────────────────────────────────────────────────────

    /** Fold accents, lowercase, strip everything but [a-z0-9+ ] and collapse whitespace. */
    private fun normText(s: String): String {
        /**
         * Example: "Amélie (2001)!" decomposes é into e plus a combining accent, drops the accent,
         * lowercases, replaces the brackets and '!' with spaces, then collapses and trims to
         * "amelie 2001".
         */
        val nfkd = Normalizer.normalize(s, Normalizer.Form.NFKD)
        val sb = StringBuilder(nfkd.length)
        for (c in nfkd) {
            // Drop combining marks (NON_SPACING_MARK)
            if (Character.getType(c) != Character.NON_SPACING_MARK.toInt()) sb.append(c)
        }
        return MULTI_SPACE_RE.replace(
            NON_ALNUM_RE.replace(sb.toString().lowercase(Locale.ROOT), " "),
            " "
        ).trim()
    }

    private fun isEnglishCategory(cat: String): Boolean =
        cat.trim().let { c ->
            when {
                // A blank category counts as English, so entries without a category name are never
                // excluded here.
                c.isEmpty()                     -> true
                // Rejects categories that start with a "|XX|" country tag such as "|FR|".
                NON_EN_CAT_RE.containsMatchIn(c)        -> false
                NON_LATIN_RE.containsMatchIn(c)         -> false
                NON_EN_CAT_WORDS_RE.containsMatchIn(c)  -> false
                else                            -> true
            }
        }

    private fun isSpanishCategory(cat: String): Boolean = ES_CAT_RE.containsMatchIn(cat.trim())

    /**
     * The "es" branch accepts a Spanish category, a title prefix like "LAT - ", or a Spanish word
     * in the title. Any lang other than "all" or "es" is treated as English.
     */
    private fun matchesLang(name: String, catName: String, lang: String): Boolean = when (lang) {
        "all" -> true
        "es" -> isSpanishCategory(catName) ||
                Pattern.compile("^(?:ES|LA|LAT|MX)\\s*[-:|/]", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                    .matcher(name).find() ||
                Pattern.compile("\\b(?:latino|castellano|espanol|espa\u00f1ol)\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                    .matcher(name).find()
        else -> {
            // English mode rejects a non-English category, a foreign title prefix such as "FR: ",
            // or non-Latin script in the title. A missing category name skips the first test.
            if (catName.isNotEmpty() && !isEnglishCategory(catName)) false
            else if (NON_EN_TITLE_PREFIX_RE.containsMatchIn(name)) false
            else !NON_LATIN_RE.containsMatchIn(name)
        }
    }

    // ── STREAMING HTTP ────────────────────────────────────────────────────────

    private fun fetchCategories(
        serverBase: String, user: String, pass: String, action: String
    ): Map<String, String> {
        // The caller passes user and pass already URL-encoded; the base URL is used as given.
        val url = "$serverBase/player_api.php?username=$user&password=$pass&action=$action"
        val request = Request.Builder().apply { url(url); header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20") }.build()
        return client.newCall(request).execute().use { resp ->
            val map = HashMap<String, String>()
            // When this check fails, an empty map is returned rather than throwing, so the search
            // still runs without category names.
            if (!resp.isSuccessful) return@use map
            val body = resp.body ?: return@use map
            JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use {
                it.isLenient = true
                if (it.peek() != JsonToken.BEGIN_ARRAY) return@use map
                it.beginArray()
                while (it.hasNext()) {
                    if (it.peek() != JsonToken.BEGIN_OBJECT) { it.skipValue(); continue }
                    it.beginObject()
                    var id = ""; var nm = ""
                    while (it.hasNext()) when (it.nextName()) {
                        "category_id"   -> id = readScalar(it)
                        "category_name" -> nm = readScalar(it)
                        else            -> it.skipValue()
                    }
                    it.endObject()
                    // Categories without an id are dropped, and a duplicate id keeps the last name
                    // read.
                    if (id.isNotEmpty()) map[id] = nm
                }
                it.endArray()
            }
            map
        }
    }

    /** Stream the full catalog for `vtype` ("movie"→get_vod_streams, "series"→get_series). */
    private fun streamVodEntries(
        serverBase: String, user: String, pass: String, vtype: String
    ): List<VodEntry> {
        // Any vtype other than "series" reads the movie catalog.
        val action = if (vtype == "series") "get_series" else "get_vod_streams"
        val url = "$serverBase/player_api.php?username=$user&password=$pass&action=$action"
        val request = Request.Builder().apply { url(url); header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20") }.build()
        val out = ArrayList<VodEntry>(4096)
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("$serverBase HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("Empty body")
            JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { reader ->
                reader.isLenient = true
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    throw IllegalStateException("Expected JSON array from $serverBase")
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                    // The defaults stand when a field is missing; a blank or absent
                    // container_extension leaves "mp4".
                    var id = 0; var ext = "mp4"; var rating = ""; var name = ""
                    var catId = ""; var icon = ""; var added = 0L
                    reader.beginObject()
                    while (reader.hasNext()) when (reader.nextName()) {
                        "series_id", "stream_id" -> {
                            val v = readScalar(reader).toIntOrNull() ?: 0
                            if (v > 0) id = v          // the last positive id wins
                        }
                        "container_extension" -> { val v = readScalar(reader).trim(); if (v.isNotEmpty()) ext = v }
                        "rating"              -> rating = formatRating(readScalar(reader))
                        "name"                -> name = readScalar(reader).trim()
                        "category_id"         -> catId = readScalar(reader)
                        "cover", "stream_icon" -> { val v = readScalar(reader).trim(); if (v.isNotEmpty() && icon.isEmpty()) icon = v }
                        "last_modified", "added" -> {
                            val v = readScalar(reader).toLongOrNull() ?: 0L
                            if (v > added) added = v   // keep the newest of last_modified / added as "sort order"
                        }
                        else -> reader.skipValue()
                    }
                    reader.endObject()
                    // Rows without a positive id or a non-blank name are discarded.
                    if (id > 0 && name.isNotEmpty()) {
                        // The normalised name is computed once here, so queries only do substring
                        // checks.
                        out.add(VodEntry(id, name, normText(name), catId, ext, rating, icon, added))
                    }
                }
                reader.endArray()
            }
        }
        return out
    }

    private fun getOrLoadCatalog(
        servers: List<String>, user: String, pass: String, vtype: String
    ): CachedCatalog {
        val now = System.currentTimeMillis()
        val cached = synchronized(lock) { cache[vtype] }
        // An empty cached catalog is never reused, so a server that returned no items is asked
        // again on the next query.
        if (cached != null && now - cached.fetchedAt < CACHE_TTL_MS && cached.entries.isNotEmpty()) {
            return cached
        }

        // Encoding keeps characters such as '&' or spaces in credentials from breaking the query
        // string.
        val encodedUser = URLEncoder.encode(user, "UTF-8")
        val encodedPass = URLEncoder.encode(pass, "UTF-8")
        val catAction = if (vtype == "series") "get_series_categories" else "get_vod_categories"

        // This message is what is thrown if every server entry is blank; otherwise the last
        // failure's message replaces it.
        var lastErr = "No servers configured"
        for (raw in servers) {
            val base = raw.trim().trimEnd('/')
            if (base.isEmpty()) continue
            try {
                val catNames = fetchCategories(base, encodedUser, encodedPass, catAction)
                val entries  = streamVodEntries(base, encodedUser, encodedPass, vtype)
                val fresh = CachedCatalog(System.currentTimeMillis(), base, catNames, entries)
                // The lock covers only the map write, not the network fetch, so concurrent misses
                // may each fetch and the last write wins.
                synchronized(lock) { cache[vtype] = fresh }
                return fresh
            } catch (e: Exception) {
                lastErr = "$base: ${e.message ?: "error"}"
            }
        }
        throw IllegalStateException(lastErr)
    }

    // ── QUERY ─────────────────────────────────────────────────────────────────

    /**
     * Fuzzy-search the cached catalog.
     *
     * @param vtype "movie" | "series" (chooses the catalog and tags each item)
     * @param categoryId scope to one category ("" = all; when set, the language filter is skipped)
     * @param lang  "all" | "es" | anything else for English
     */
    fun query(
        servers: List<String>,
        username: String,
        password: String,
        vtype: String,
        categoryId: String,
        lang: String,
        q: String,
        limit: Int = 100
    ): Pair<String, JSONObject> {
        val cat = getOrLoadCatalog(servers, username, password, vtype)
        val qNorm = normText(q)
        // An empty or all-punctuation query gives no words, so every entry passes the text filter.
        val words = if (qNorm.isEmpty()) emptyList() else qNorm.split(" ").filter { it.isNotEmpty() }

        // Substring scan on normalised names.
        val matched = ArrayList<VodEntry>(512.coerceAtMost(cat.entries.size))
        for (e in cat.entries) {
            // A category scope keeps only exact catId matches.
            if (categoryId.isNotEmpty() && e.catId != categoryId) continue
            val catName = cat.catNames[e.catId].orEmpty()
            if (categoryId.isEmpty() && !matchesLang(e.name, catName, lang)) continue
            // Each word must appear somewhere in the normalised title, in any order. "reloaded
            // matrix" matches "matrix reloaded", and "the" also matches "other".
            if (words.isNotEmpty() && !words.all { it in e.normName }) continue
            matched.add(e)
        }

        // Rank: exact > starts-with > contains, then newest (largest "added"), then shorter
        // title. With no search query, newest first.
        if (words.isNotEmpty()) {
            // For query "matrix": "Matrix" ranks 0 (exact), "Matrix Reloaded" ranks 1 (prefix) and
            // "The Matrix" ranks 2. Ties fall to the larger added value, then to the shorter raw
            // name.
            matched.sortWith(compareBy<VodEntry>({ e ->
                when {
                    e.normName == qNorm        -> 0
                    e.normName.startsWith(qNorm) -> 1
                    else                         -> 2
                }
            }, { -it.added }, { it.name.length }))
        } else if (matched.size > 1) {
            // A stable sort, so entries with equal added keep their catalog order.
            matched.sortByDescending { it.added }
        }

        // The limit is clamped, so 0 becomes 1 and 500 becomes 150.
        val page = matched.take(limit.coerceIn(1, 150))
        val arr = JSONArray()
        for (e in page) {
            arr.put(JSONObject().apply {
                put("id", e.id); put("name", e.name); put("ext", e.ext); put("rating", e.rating)
                put("icon", e.icon); put("type", vtype)
            })
        }
        return cat.serverUsed to JSONObject().apply {
            put("items", arr)
            // The count is taken before paging, so it can exceed the number of items returned.
            put("totalMatched", matched.size)
            put("totalCatalog", cat.entries.size)
        }
    }

    private fun formatRating(raw: String): String {
        val d = raw.toDoubleOrNull() ?: return ""
        // "7.0" becomes "7", "6.84" becomes "6.8", while zero, negatives, NaN or non-numeric text
        // give "".
        return if (d.isFinite() && d > 0) String.format(Locale.US, "%.1f", d).removeSuffix(".0") else ""
    }

    /** JsonReader scalar (string/number/bool/null) → canonical String (Xtream mixes these freely). */
    private fun readScalar(r: JsonReader): String = when (r.peek()) {
        // Numbers are read as their text, so "123" and 123 give the same id string.
        JsonToken.STRING  -> r.nextString()
        JsonToken.NUMBER  -> r.nextString()
        JsonToken.BOOLEAN -> r.nextBoolean().toString()
        // Null gives "", and nested objects or arrays are skipped and also give "".
        JsonToken.NULL    -> { r.nextNull(); "" }
        else              -> { r.skipValue(); "" }
    }

}
