package com.brasania.vpn.data

import com.brasania.vpn.model.Protocol
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.backend.BackendStandIn

class PashaApiClientTest {
    private lateinit var backend: BackendStandIn
    private lateinit var api: PashaApiClient

    @Before fun start() {
        backend = BackendStandIn.start()
        System.setProperty(BACKEND_OVERRIDE_PROPERTY, backend.baseUrl)
        api = PashaApiClient()
    }

    @After fun stop() {
        backend.close()
        System.clearProperty(BACKEND_OVERRIDE_PROPERTY)
    }

    @Test
    fun augmentedConfigTakesTheFirstRemoteAndAddsEachDirectiveOnce() {
        // Two remotes, an auth-user-pass line and an existing redirect-gateway show which remote
        // is chosen, what gets removed, and that nothing is doubled.
        val raw = "client\nproto tcp-client\nremote a.example 443\nremote b.example 1194 udp\nauth-user-pass\nredirect-gateway def1\n"
        val config = api.buildAugmentedOvpnConfig(raw, "Frankfurt 1", "Germany", killSwitch = true, dnsBlock = true)!!
        assertEquals("a.example", config.remoteHost)
        assertEquals(443, config.remotePort)
        // tcp-client on the proto line is read as tcp.
        assertEquals("tcp", config.protocol)
        assertFalse(config.ovpnConfig.contains("auth-user-pass"))
        assertEquals(1, config.ovpnConfig.lines().count { it.startsWith("redirect-gateway") })
        // With dnsBlock true, block-outside-dns is added exactly once.
        assertEquals(1, config.ovpnConfig.lines().count { it == "block-outside-dns" })
        // The second remote stays in the profile unchanged.
        assertTrue(config.ovpnConfig.contains("remote b.example 1194 udp"))
        // The first remote's own protocol, after the proto line, wins.
        assertEquals("udp", api.buildAugmentedOvpnConfig("proto tcp\nremote c.example 1194 udp", "n", "c", false, false)!!.protocol)
        // A profile with no remote line gives no config at all.
        assertNull(api.buildAugmentedOvpnConfig("client\nproto udp\n", "n", "c", true, true))
    }

    @Test
    fun aProfileComesFromTheFleetAndAnUnknownServerGivesNone() = runBlocking {
        val config = api.fetchServerOvpnConfig("de-ber-1", "Germany Berlin 1", "Germany", Protocol.TCP, killSwitch = true, dnsBlock = false)
        assertNotNull(config)
        assertEquals("203.0.113.13", config!!.remoteHost)
        assertEquals("tcp", config.protocol)
        assertTrue(config.ovpnConfig.contains("redirect-gateway def1"))
        assertNull(api.fetchServerOvpnConfig("xx-nowhere", "Nowhere 1", "Nowhere", Protocol.SMART, true, true))
    }

    @Test
    fun pingStatsDropTheWarmUpAndTakeTheMedianAndMeanStep() = runBlocking {
        // Delays are served in request order. The 300 ms first answer is the warm-up and is
        // dropped, leaving 50, 150 and 100 ms. Their median is 100. The steps between consecutive
        // samples are 100 and 50, a mean of 75. The ranges below leave room for request overhead.
        val delays = listOf(300L, 50L, 150L, 100L).iterator()
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        slow.createContext("/") { exchange -> Thread.sleep(delays.next()); exchange.sendResponseHeaders(200, -1); exchange.close() }
        slow.start()
        System.setProperty(BACKEND_OVERRIDE_PROPERTY, "http://127.0.0.1:${slow.address.port}")
        try {
            val (median, jitter) = measurePingStats(4, PashaApiClient())
            assertTrue("median $median", median in 100..140)
            assertTrue("jitter $jitter", jitter in 60..90)
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun uploadCountsTheBytesSentNotTheServersShortAnswer() = runBlocking {
        val answering = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        answering.createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            // The answer is only two bytes, while the request body is read in full and discarded.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.write("ok".toByteArray())
            exchange.close()
        }
        answering.start()
        System.setProperty(BACKEND_OVERRIDE_PROPERTY, "http://127.0.0.1:${answering.address.port}")
        try {
            // Each 2 MiB post answered with "ok" still counts 2 MiB.
            val mbps = PashaApiClient().measureUpload({}, durationMs = 500, streams = 1)
            // In 500 ms over loopback, one stream sends far more than 1 Mbps. A count built from
            // the two-byte answers would fall well below this bound.
            assertTrue("upload $mbps Mbps", mbps > 1.0)
        } finally {
            answering.stop(0)
        }
    }

    @Test
    fun noReleaseWhenNothingAnswers() = runBlocking {
        assertEquals("v1.2.0", api.checkLatestRelease()!!.version)
        backend.close()
        assertNull(api.checkLatestRelease())
    }
}
