/*
 * Exercises CreateActivitiesGroupsViewModel for random teams, saving group activities locally and
 * to the central server, and printing the teams as a PDF. createRandomTeams returns one flat list
 * in which a row with negative identification is a header followed by its learners, and teamsOf
 * rebuilds teams from that list the way the screen does. Setup starts a stub server on a free
 * port, stores its address as "crono_central_url" and opens a session for user 77, so saves reach
 * the stub and record that user. Database state is read back with raw SQL.
 */
package com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.viewmodel

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltenor.common.utils.SharedPreferencesRepository
import com.caltenor.crono.core.storage.CronoStorageManager
import com.caltenor.crono.core.storage.CronoStoragePaths
import com.caltenor.crono.core.utils.JSONUtils
import com.caltenor.crono.entities.CronoSession
import com.caltenor.crono.entities.CronoTeamVO
import com.caltenor.crono.entities.CronoUser
import com.caltenor.crono.entities.educational.CronoClass
import com.caltenor.crono.session.CronoSessionManager
import com.caltenor.multiui.R
import com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.adapter.TeamsAdapter
import com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.repository.CreateActivitiesGroupsRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CronoStubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateActivitiesGroupsViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val vm = CreateActivitiesGroupsViewModel(CreateActivitiesGroupsRepository())
    private lateinit var server: CronoStubServer

    @Before
    fun setUp() {
        // Port 0 lets the server pick a free port, read back through server.port.
        server = CronoStubServer(tmp.newFolder(), 0).apply { start() }
        SharedPreferencesRepository(app).setStringToSharedPreferences("crono_central_url", "http://127.0.0.1:${server.port}")
        CronoSessionManager.sharedInstance().updateSession(CronoSession().apply { user = CronoUser().apply { identification = 77 } })
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Learners get ids 1..n, so ids above 0 are learners and negative ids are headers.
     */
    private fun learners(n: Int) = MutableList(n) { CronoUser().apply { identification = it + 1L; name = "Alumno ${it + 1}" } }

    // Como la pantalla: cada cabecera abre un equipo con sus filas
    private fun teamsOf(rows: List<CronoUser>) = rows.fold(mutableListOf<CronoTeamVO>()) { teams, row ->
        if (row.identification < 0) teams += CronoTeamVO().apply { identifier = row.teamId; title = row.name }
        teams.also { it.last().students.add(row) }
    }

    /**
     * Each row comes back as a list of column strings, with null for null columns.
     */
    private fun query(sql: String, vararg args: String) =
        CronoStorageManager.sharedInstance().readableDatabase.rawQuery(sql, args).use { c ->
            List(c.count) { c.moveToNext(); List(c.columnCount) { c.getString(it) } }
        }

    @Test
    fun createRandomTeamsFillsTeamsAndLeavesTheRestWithoutTeamLast() {
        // 23 learners into 4 teams gives 5 each: four groups of 6 rows counting the header, then
        // the 3 leftover learners under a -2 header, 4 rows.
        val rows = vm.createRandomTeams(app, learners(23), 4)
        val teams = teamsOf(rows)
        assertEquals(listOf(-1L, -1L, -1L, -1L, -2L), teams.map { it.students[0].identification })
        assertEquals(listOf(6, 6, 6, 6, 4), teams.map { it.students.size })
        assertEquals(app.getString(R.string.fragment_create_activity_groups_team_header_title, 4), teams[3].title)
        assertEquals(app.getString(R.string.fragment_create_activity_groups_empty_header_title), teams[4].title)
        // The four teams have four distinct identifiers, and every row's teamId matches its team.
        assertEquals(4, teams.mapNotNull { it.identifier }.distinct().size)
        teams.forEach { t -> assertTrue(t.students.all { it.teamId == t.identifier }) }
        assertEquals((1L..23L).toList(), rows.map { it.identification }.filter { it > 0 }.sorted())

        // 3 learners into 4 teams gives 0 each, so the teams hold only their headers and all 3
        // learners fall into the last group.
        assertEquals(listOf(1, 1, 1, 1, 4), teamsOf(vm.createRandomTeams(app, learners(3), 4)).map { it.students.size })
        // Zero teams divides by zero.
        assertThrows(ArithmeticException::class.java) { vm.createRandomTeams(app, learners(3), 0) }
    }

    @Test
    fun savesNewActivityLocallyAndRemotelyThenUpdateReplacesItsTeams() = runBlocking {
        val teams = teamsOf(vm.createRandomTeams(app, learners(23), 4))
        // An extra -1 row is put inside team 1 to see how the save treats it.
        teams[1].students.add(2, CronoUser().apply { identification = -1 })
        // Captains are given as id strings: the first learner of team 0 and the third learner of
        // team 2.
        val captains = listOf(teams[0].students[1], teams[2].students[3]).map { it.identification.toString() }
        val withoutTeam = mutableListOf<CronoUser>()
        val group = JSONUtils.fromJson("{\"identification\":9}", CronoClass::class.java)
        assertTrue(vm.saveOrUpdateActivityGroupToDatabase(null, "Ciencias", "Experimento", group, teams, withoutTeam, captains, false))

        assertEquals(4, teams.size)
        // The save removes the last group from teams and moves its 3 learners into withoutTeam.
        assertEquals(3, withoutTeam.size)
        // Only one -1 row is left in team 1.
        assertEquals(listOf(-1L), teams[1].students.map { it.identification }.filter { it < 0 })
        // Each team's captain is set from the list, and null where none of its learners is named.
        assertEquals(listOf(captains[0].toLong(), null, captains[1].toLong(), null), teams.map { it.captain })
        // The group_activities row records session user 77, class 9, the title and the
        // without-team ids as JSON.
        val (id, userId, classId, title, without) = query("SELECT identifier, user_id, class_id, title, without_team_ids FROM group_activities").single()
        assertEquals(listOf("77", "9", "Ciencias", JSONUtils.toJson(withoutTeam.map { it.identification })), listOf(userId, classId, title, without))
        // Teams are stored in order with their captain and their full student list as JSON.
        val stored = query("SELECT identifier, captain, student_ids FROM teams WHERE activity_identifier = ? ORDER BY id", id!!)
        assertEquals(teams.map { it.identifier }, stored.map { it[0] })
        assertEquals(listOf(captains[0], null, captains[1], null), stored.map { it[1] })
        assertEquals(JSONUtils.toJson(teams[0].students.map { it.identification }), stored[0][2])
        // The server got one groupactivities request carrying the same identifier as the local
        // row.
        assertEquals(id, JSONUtils.getMapFromJsonString(server.getBodies("groupactivities").single())["identifier"])

        val newTeams = teamsOf(vm.createRandomTeams(app, learners(23), 4))
        // Updating with the existing id rewrites title and teams; afterwards only the new teams
        // remain and the activity row is still single.
        assertTrue(vm.saveOrUpdateActivityGroupToDatabase(id, "Ciencias 2", "", group, newTeams, mutableListOf(), listOf(), true))
        assertEquals(listOf(id, "Ciencias 2"), query("SELECT identifier, title FROM group_activities").single())
        assertEquals(newTeams.map { it.identifier }, query("SELECT identifier FROM teams ORDER BY id").map { it[0] })
        assertEquals(id, JSONUtils.getMapFromJsonString(server.getBodies("groupactivities")[1])["identifier"])
    }

    @Test
    fun generatesPdfOfTheRowsWithPageBreaksAndHandsItToThePrintManager() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // casillas de capitan de las filas que se dibujan
        val boxes = mutableListOf<CheckBox>()
        // Intercepting CheckBox inflation collects the captain boxes of every row that gets drawn.
        LayoutInflater.from(activity).factory2 = object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet) =
                if (name == "CheckBox") CheckBox(context, attrs).also { boxes += it } else null
            override fun onCreateView(name: String, context: Context, attrs: AttributeSet) = null
        }
        val pdf = File(CronoStoragePaths.getPathContentFiles(), "Grupos.pdf")
        fun pagesFor(learnerCount: Int, teamCount: Int, captains: Int = 0): Int {
            val rows = vm.createRandomTeams(activity, learners(learnerCount), teamCount)
            rows.filter { it.identification > 0 }.take(captains).forEach { it.teamCaptain = true }
            val list = RecyclerView(activity).apply {
                layoutManager = LinearLayoutManager(activity)
                adapter = TeamsAdapter(rows)
                // Measuring and laying out at 800x1200 binds the rows, so there are views to draw.
                measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1200, MeasureSpec.EXACTLY))
                layout(0, 0, 800, 1200)
            }
            // Boxes from the layout pass are discarded, so only those created while building the
            // PDF are checked.
            boxes.clear()
            vm.generatePDFFromActivityGroup(activity, "Grupos", "Experimento", list)
            // The page count is read from the PDF's /Count entry; ISO_8859_1 maps each byte to one
            // char, so the binary file reads without decoding errors.
            return Regex("/Count (\\d+)").find(pdf.readText(Charsets.ISO_8859_1))!!.groupValues[1].toInt()
        }
        assertEquals(1, pagesFor(4, 2, captains = 1))
        // Only learner rows show a visible box, and only the first learner, marked captain, is
        // checked.
        assertEquals(listOf(true, false, false, false), boxes.filter { it.visibility == View.VISIBLE }.map { it.isChecked })
        // 23 learners in 4 teams make 28 rows, which need two pages.
        assertEquals(2, pagesFor(23, 4))
        // la cola de impresion (stubs/ShadowPrintManager) deja la copia impresa en print/
        assertArrayEquals(pdf.readBytes(), File(app.filesDir, "print/Document.pdf").readBytes())
    }
}
