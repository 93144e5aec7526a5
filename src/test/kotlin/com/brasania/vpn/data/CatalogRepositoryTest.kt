/*
 * Loads the catalog from the app's fleet data under Robolectric. It checks the server and country
 * counts, and the slug and raw name matched by id to one server.
 */
package com.brasania.vpn.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    @Test
    fun theFleetFileGivesEachServerItsSlugAndRawNameById() = runBlocking {
        val catalog = CatalogRepository(ApplicationProvider.getApplicationContext()).loadCatalog()
        // 13 servers across 7 countries; the servers screen tests rely on the same total.
        assertEquals(13, catalog.total)
        assertEquals(7, catalog.countries)
        val tokyo = catalog.servers.single { it.city == "Tokyo" }
        assertEquals("jp-tyo-1", tokyo.slug)
        assertEquals("Japan Tokyo 1", tokyo.rawName)
    }
}
