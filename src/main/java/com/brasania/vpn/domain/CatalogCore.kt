/*
 * Holds the catalog rules that need no platform code. A fixed country-code-to-region table backs
 * region lookup and region filtering. Server lists are grouped per country and filtered by query,
 * country, tier and region. Before Smart Connect or random selection, each list is narrowed by the
 * user's Pro status through allowedServers, so free users are only offered FREE-tier servers. Both
 * pickers draw from the shared kotlin Random, so repeated calls can return different servers.
 */
package com.brasania.vpn.domain

import com.brasania.vpn.model.CatalogServer
import com.brasania.vpn.model.CountryGroup
import com.brasania.vpn.model.Region
import com.brasania.vpn.model.Target
import com.brasania.vpn.model.Tier
import com.brasania.vpn.model.TierFilter
import java.util.Locale
import kotlin.random.Random

/**
 * Platform-free catalog rules: country→region map, flag URLs, filtering,
 * grouping and smart-connect server selection.
 */
object CatalogCore {

    const val DEFAULT_VISIBLE_PER_COUNTRY = 5

    /** Countries Smart Connect always prefers when available. */
    private val SMART_COUNTRIES = setOf("us", "gb", "de", "nl", "fr", "ca", "sg", "jp", "se", "ch")

    /**
     * Keys are lowercase two-letter codes, so callers must lowercase their input, as regionOf
     * does. A code missing from every list gets no region and therefore matches only Region.ALL.
     */
    private val REGION_MAP: Map<String, Region> = buildMap {
        val regionCodes = mapOf(
            Region.EUROPE to "al ad at by be ba bg hr cy cz dk ee fi fr de gr hu is ie it xk lv li lt lu mt md mc me nl mk no pl pt ro ru sm rs sk si es se ch ua gb uk va gi im je gg fo",
            Region.AMERICAS to "us ca mx br ar cl co pe ve ec bo py uy cr pa gt hn sv ni cu do pr jm tt bs bb bz gy sr ht",
            Region.ASIA to "cn jp kr kp in pk bd lk np bt mm th vn la kh my sg id ph tw hk mo mn kz uz kg tj tm af mv bn tl",
            Region.MIDDLE_EAST to "ae sa qa kw bh om ye ir iq sy jo lb il ps tr ge am az",
            Region.AFRICA to "eg ma dz tn ly sd za ng ke gh et tz ug rw sn ci cm ao mz zm zw bw na mg mu",
            Region.OCEANIA to "au nz fj pg nc pf ws to vu",
        )
        for ((region, codes) in regionCodes) {
            for (cc in codes.split(" ")) put(cc, region)
        }
    }

    fun flagImageUrl(cc: String, width: Int = 80): String {
        // A blank code falls back to "un", so the URL always has a file name. The width goes
        // straight into the path, e.g. width 40 and "DE" give w40/de.png.
        val code = cc.lowercase().ifBlank { "un" }
        return "https://flagcdn.com/w$width/$code.png"
    }

    fun regionOf(cc: String): Region? = REGION_MAP[cc.lowercase()]

    fun inRegion(cc: String, region: Region): Boolean =
        region == Region.ALL || regionOf(cc) == region

    fun groupByCountry(servers: List<CatalogServer>): List<CountryGroup> =
        servers.groupBy { it.country }
            .entries
            .sortedBy { it.key }
            .map { (country, list) ->
                val sorted = list.sortedBy { it.seq }
                // Groups come out sorted by country, and each group's servers by seq. The group's
                // cc is taken from its lowest-seq server.
                CountryGroup(country, sorted.firstOrNull()?.cc ?: "un", sorted)
            }

    fun filterServers(
        servers: List<CatalogServer>,
        query: String,
        country: String?,
        tier: TierFilter,
        region: Region,
    ): List<CatalogServer> {
        // Trimming and lowercasing once makes the text match case-insensitive. An empty query
        // skips the text test, so only the other filters apply.
        val q = query.trim().lowercase()
        return servers.filter { s ->
            if (country != null && s.country != country) return@filter false
            if (tier == TierFilter.FREE && s.tier != Tier.FREE) return@filter false
            if (tier == TierFilter.PRO && s.tier != Tier.PRO) return@filter false
            // Region.ALL passes every server; a server whose cc has no region entry passes only
            // ALL.
            if (!inRegion(s.cc, region)) return@filter false
            if (q.isEmpty()) return@filter true
            // A plain substring hit on any of country, name, city or label is enough, e.g. "ams"
            // matches a city "Amsterdam".
            listOf(s.country, s.name, s.city, s.label).any { it.lowercase().contains(q) }
        }
    }

    fun allowedServers(servers: List<CatalogServer>, isPro: Boolean): List<CatalogServer> =
        if (isPro) servers else servers.filter { it.tier == Tier.FREE }

    fun pickBestServer(
        servers: List<CatalogServer>,
        isPro: Boolean,
        country: String? = null,
    ): CatalogServer? {
        val pool = allowedServers(servers, isPro)
        // An explicit country narrows the pool strictly and may leave nothing. Without one, Smart
        // Connect countries are tried first, and the whole allowed pool is the fallback when none
        // of them is present.
        val candidates = if (country != null) pool.filter { it.country == country }
        else pool.filter { it.cc in SMART_COUNTRIES }.ifEmpty { pool }
        if (candidates.isEmpty()) return null
        // Only the highest priority survives, and ties are broken at random. For example,
        // priorities 3, 5, 5 leave two candidates, each picked half the time.
        val topPriority = candidates.maxOf { it.priority }
        return candidates.filter { it.priority == topPriority }
            .let { it[Random.nextInt(it.size)] }
    }

    fun pickRandomServer(servers: List<CatalogServer>, isPro: Boolean): CatalogServer? {
        val pool = allowedServers(servers, isPro)
        // Random.nextInt throws on a zero bound, so the empty check has to come first.
        if (pool.isEmpty()) return null
        return pool[Random.nextInt(pool.size)]
    }

    fun targetsEqual(a: Target, b: Target): Boolean = a == b
}
