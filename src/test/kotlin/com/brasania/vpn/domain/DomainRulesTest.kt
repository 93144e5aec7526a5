/*
 * Checks the pure rules of CatalogCore, ProCore and FormatUtils on a fixed four-server list and
 * plain values, with no Android or network. The server helper fills the fields no case cares about
 * from the city. Cases therefore differ only in country, code, tier, priority and seq.
 */
package com.brasania.vpn.domain

import com.brasania.vpn.model.CatalogServer
import com.brasania.vpn.model.Region
import com.brasania.vpn.model.Tier
import com.brasania.vpn.model.TierFilter
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    /**
     * seq defaults to the id. Berlin and Munich override it so that Munich orders first within
     * Germany.
     */
    private fun server(id: Int, country: String, cc: String, city: String, tier: Tier, priority: Int, seq: Int = id) =
        CatalogServer(id, "$city • 1", city, "$city 1", seq, country, cc, priority, tier, tcp = true, udp = true)

    private val servers = listOf(
        server(0, "Germany", "de", "Berlin", Tier.FREE, 10, seq = 2),
        server(1, "Germany", "de", "Munich", Tier.PRO, 90, seq = 1),
        server(2, "Japan", "jp", "Tokyo", Tier.PRO, 80),
        server(3, "Brazil", "br", "Sao Paulo", Tier.FREE, 99),
    )

    @Test
    fun filtersCombineQueryCountryTierAndRegion() {
        // The query is trimmed and matched regardless of case; here TOK matches Tokyo.
        assertEquals(listOf(2), CatalogCore.filterServers(servers, "  TOK ", null, TierFilter.ALL, Region.ALL).map { it.id })
        assertEquals(listOf(0), CatalogCore.filterServers(servers, "", "Germany", TierFilter.FREE, Region.ALL).map { it.id })
        // The PRO tier with the ASIA region keeps only Tokyo.
        assertEquals(listOf(2), CatalogCore.filterServers(servers, "", null, TierFilter.PRO, Region.ASIA).map { it.id })
        // Tokyo is Pro, so the FREE tier together with its query gives nothing.
        assertTrue(CatalogCore.filterServers(servers, "tokyo", null, TierFilter.FREE, Region.ALL).isEmpty())
    }

    @Test
    fun groupsAreByCountryNameWithServersBySeq() {
        val groups = CatalogCore.groupByCountry(servers)
        // Groups are sorted by country name. Within Germany, seq 1 (Munich) comes before seq 2
        // (Berlin), and each group carries its country code.
        assertEquals(listOf("Brazil", "Germany", "Japan"), groups.map { it.country })
        assertEquals(listOf(1, 0), groups[1].servers.map { it.id })
        assertEquals("de", groups[1].cc)
    }

    @Test
    fun bestServerPoolsFollowProAndSmartCountries() {
        // Free users get free servers only, and Smart prefers its countries over a higher priority elsewhere.
        assertEquals(0, CatalogCore.pickBestServer(servers, isPro = false)!!.id)
        // For Pro, Munich at priority 90 is picked although Sao Paulo has 99.
        assertEquals(1, CatalogCore.pickBestServer(servers, isPro = true)!!.id)
        // Japan has no free server, so a free user gets null for it.
        assertNull(CatalogCore.pickBestServer(servers, isPro = false, country = "Japan"))
        // With only Brazil in the list, Sao Paulo is picked, so the country preference never
        // empties a pool that has servers.
        assertEquals(3, CatalogCore.pickBestServer(servers.filter { it.cc == "br" }, isPro = false)!!.id)
        // Only the tier of the random pick is checked.
        assertTrue(CatalogCore.pickRandomServer(servers, isPro = false)!!.tier == Tier.FREE)
    }

    @Test
    fun codesAreNormalizedAndCheckedAtTheirLengthBounds() {
        // Spaces are removed and letters upper-cased; the hyphen stays.
        assertEquals("ABCD-12", ProCore.normalizeCode(" ab cd-12 "))
        // Accepted lengths run from 4 to 40 characters, so 3 and 41 fail. A code may not start
        // with a hyphen.
        assertFalse(ProCore.isWellFormedCode("ABC"))
        assertTrue(ProCore.isWellFormedCode("ABCD"))
        assertTrue(ProCore.isWellFormedCode("A" + "B".repeat(39)))
        assertFalse(ProCore.isWellFormedCode("A" + "B".repeat(40)))
        assertFalse(ProCore.isWellFormedCode("-ABCD"))
        // A plan name is capitalized for display, and no plan shows as Pro.
        assertEquals("Yearly", ProCore.planDisplayName("yearly"))
        assertEquals("Pro", ProCore.planDisplayName(null))
    }

    @Test
    fun formatsFollowTheirStatedBoundaries() {
        // 90,061,000 ms is 25 h 1 min 1 s. Hours go past 24 instead of wrapping, and a negative
        // duration shows as zero.
        assertEquals("25:01:01", FormatUtils.formatDuration(90_061_000))
        assertEquals("00:00:00", FormatUtils.formatDuration(-5))
        // 1536 bytes is 1.5 KB, while 15360 shows as 15 KB with no decimal.
        assertEquals("1.5 KB", FormatUtils.formatBytes(1536))
        assertEquals("15 KB", FormatUtils.formatBytes(15360))
        // 0.5 Mbps is 62,500 bytes/s, about 61 KB/s at 1024 bytes per KB. 100.4 Mbps rounds to
        // 100.
        assertEquals("61" to "KB/s", FormatUtils.formatSpeed(0.5))
        assertEquals("100" to "Mbps", FormatUtils.formatSpeed(100.4))
        // 1.2 days from now gives 2, so a partial day counts as a whole one. An unparsable date
        // gives 0 days, and formatDate returns it unchanged.
        assertEquals(2, FormatUtils.daysLeft(Instant.now().plusSeconds((1.2 * 86_400).toLong()).toString()))
        assertEquals(0, FormatUtils.daysLeft("not a date"))
        assertEquals("not a date", FormatUtils.formatDate("not a date"))
    }
}
