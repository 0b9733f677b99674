/*
 * Checks on an in-memory Room database that inserting, updating and calling setActive each hand
 * the active flag to the provider they touch and clear it from all others. An inactive insert
 * leaves the current holder alone.
 */
package com.bririro.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderDaoTest {
    /**
     * allowMainThreadQueries lets the blocking DAO calls run on the test thread. The database
     * exists only for one test instance, and close drops it after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), BririRoDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val dao = db.providerDao()

    @After
    fun close() = db.close()

    private fun provider(name: String, active: Boolean) =
        ProviderEntity(name = name, type = ProviderType.M3U, m3uUrl = "http://127.0.0.1/$name.m3u", isActive = active)

    /**
     * Reads every row and keeps the names still flagged active, so two active rows would show up
     * as a two-element list.
     */
    private suspend fun activeNames() = dao.getAllSync().filter { it.isActive }.map { it.name }

    @Test
    fun insertUpdateAndSetActiveLeaveExactlyOneActiveProvider() = runBlocking {
        val first = dao.insert(provider("first", active = true))
        dao.insert(provider("second", active = true))
        assertEquals(listOf("second"), activeNames())

        // An inactive insert keeps the current active provider.
        val third = dao.insert(provider("third", active = false))
        assertEquals(listOf("second"), activeNames())

        dao.update(dao.getById(first)!!.copy(isActive = true))
        assertEquals(listOf("first"), activeNames())

        dao.setActive(third)
        assertEquals(listOf("third"), activeNames())
    }
}
