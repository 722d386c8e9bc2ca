/*
 * Builds random teams of learners for a group activity, saves the activity locally and remotely,
 * and prints the team list as a PDF. createRandomTeams sets activityIdentifier and draws learners
 * at random into teams, plus one trailing group for leftovers. It flattens them into one adapter
 * list in which each team starts with a header row (identification -1, or -2 for the leftover
 * group). saveOrUpdateActivityGroupToDatabase strips those headers and, for a new activity, reuses
 * the identifier from the last createRandomTeams call. generatePDFFromActivityGroup renders every
 * adapter row off screen to a bitmap, lays the bitmaps out under a title and description on
 * A4-proportioned pages, and sends the file to the print service.
 */
package com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.widget.CheckBox

import androidx.collection.LruCache
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.caltenor.crono.core.storage.CronoActivityGroupMapper
import com.caltenor.crono.core.storage.CronoStoragePaths
import com.caltenor.crono.core.storage.dao.CronoTeamDB
import com.caltenor.crono.entities.CronoGroupActivityVO
import com.caltenor.crono.entities.CronoTeamVO
import com.caltenor.crono.entities.CronoUser
import com.caltenor.crono.entities.educational.CronoClass
import com.caltenor.crono.session.CronoSessionManager
import com.caltenor.multiui.R
import com.caltenor.multiui.managers.language.LanguageManager
import com.caltenor.multiui.utils.isTrue
import com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.adapter.TeamsAdapter
import com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.repository.CreateActivitiesGroupsRepository
import com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.view.PdfDocumentAdapter
import com.caltenor.utils.CronoSecurityUtil

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

/**
 * Layout constants for the PDF, in the same units as the page size given to PdfDocument, which
 * here is the RecyclerView width.
 */
private const val PDF_PAGE_MARGIN = 24f
private const val PDF_TEXT_LINE_SPACING = 8f
private const val PDF_TITLE_TEXT_SIZE = 18f
private const val PDF_DESCRIPTION_TEXT_SIZE = 14f
/**
 * Height-to-width ratio of an A4 sheet; the page height is derived from the view width with it.
 */
private const val PDF_A4_ASPECT_RATIO = 1.4142f
const val DEFAULT_VALUE = 0

class CreateActivitiesGroupsViewModel(private val createActivitiesGroupsRepository: CreateActivitiesGroupsRepository) :
    ViewModel() {

    /**
     * Identifier of the activity being created, set by createRandomTeams and used on save when the
     * call is not an update.
     */
    private var activityIdentifier: String = ""

    fun createRandomTeams(
        context: Context,
        learnersForClass: MutableList<CronoUser>,
        teamNumber: Int
    ): MutableList<CronoUser> {
        // Each new draw gets a fresh uppercase UUID, so a redraw starts a different activity.
        activityIdentifier = CronoSecurityUtil.generateUUID().uppercase()
        val teamDbList = mutableListOf<CronoTeamDB>()
        val auxTeamList = mutableListOf<CronoTeamVO>()
        val totalTeamsLearners = mutableListOf<CronoUser>()

        // Integer division gives the team size: 23 learners into 4 teams gives 5 each, and the 3
        // left over go to the without-team group. teamNumber must be nonzero or the division
        // throws.
        createAllTeams(
            context,
            teamNumber,
            learnersForClass.size / teamNumber,
            learnersForClass,
            auxTeamList
        )
        // For 23 learners and 4 teams the returned list has 28 rows: 4 team headers, 20 learners,
        // 1 leftover header and 3 learners.
        createListForAdapterAndDatabase(auxTeamList, totalTeamsLearners, teamDbList)

        return totalTeamsLearners
    }

    private fun createAllTeams(
        context: Context,
        teamNumber: Int,
        learnersForTeam: Int,
        learnersForClass: MutableList<CronoUser>,
        teams: MutableList<CronoTeamVO>
    ) {
        for (i in 0 until teamNumber) {
            val cronoUserWithTeam = CronoUser()
            val team = CronoTeamVO()
            val singleStudentsTeam = mutableListOf<CronoUser>()

            // The header is added first so it is row 0 of each team's block in the flattened list.
            addTeamHeader(context, cronoUserWithTeam, i, team, singleStudentsTeam)
            // Drawn learners are removed from learnersForClass, so it shrinks with each team and
            // ends holding only the leftovers.
            addStudentsToTeams(team, learnersForTeam, learnersForClass, singleStudentsTeam)

            // Replaces whatever the team already held with exactly the header plus the drawn
            // learners.
            with(team.students) {
                clear()
                addAll(singleStudentsTeam)
            }

            teams.add(team)
        }

        // Runs once, after all teams, so the leftover group is always the last entry in teams.
        addStudentsWithoutTeam(learnersForClass, teams)
    }

    private fun addTeamHeader(
        context: Context,
        cronoUserWithTeam: CronoUser,
        currentTeam: Int,
        team: CronoTeamVO,
        singleStudentsTeam: MutableList<CronoUser>
    ) {
        // The identifier is set before learners are drawn so addStudentsToTeams can stamp it on
        // each of them.
        team.identifier = CronoSecurityUtil.generateUUID()
        team.title = String.format(
            LanguageManager.sharedInstance()
                .localize(R.string.fragment_create_activity_groups_team_header_title),
            currentTeam + 1
        )

        // Header row of a team is marked with identification -1
        with(cronoUserWithTeam) {
            name = team.title
            identification = -1
            teamId = team.identifier
        }

        singleStudentsTeam.add(cronoUserWithTeam)
    }

    private fun addStudentsToTeams(
        team: CronoTeamVO,
        learnersForTeam: Int,
        learnersForClass: MutableList<CronoUser>,
        singleStudentsTeam: MutableList<CronoUser>
    ) {
        // Draws without replacement: each pick is removed from the source list. If the list
        // empties early, the remaining iterations add nothing, so later teams can be short.
        for (j in 0 until learnersForTeam) {
            if (learnersForClass.isNotEmpty()) {
                val randomInt = Random.nextInt(0, learnersForClass.size)
                learnersForClass[randomInt].teamId = team.identifier
                singleStudentsTeam.add(learnersForClass[randomInt])
                learnersForClass.removeAt(randomInt)
            }
        }
    }

    private fun addStudentsWithoutTeam(
        learnersForClass: MutableList<CronoUser>,
        teams: MutableList<CronoTeamVO>
    ) {
        val emptyTeam = CronoTeamVO()
        val singleStudentsTeam = mutableListOf<CronoUser>()
        val cronoUserWithoutTeam = CronoUser()

        // Header row of the "without team" group is marked with identification -2
        with(cronoUserWithoutTeam) {
            identification = -2
            name =
                LanguageManager.sharedInstance()
                    .localize(R.string.fragment_create_activity_groups_empty_header_title)
            // A null teamId on the group's first row is how removeHeadersFromTeams recognises the
            // leftover group.
            teamId = null
        }

        with(emptyTeam) {
            title =
                LanguageManager.sharedInstance()
                    .localize(R.string.fragment_create_activity_groups_empty_header_title)
        }

        singleStudentsTeam.add(cronoUserWithoutTeam)

        if (learnersForClass.isNotEmpty()) {
            learnersForClass.forEach {
                // Leftover learners lose any team id they had, marking them as unassigned.
                it.teamId = null
                singleStudentsTeam.add(it)
            }
        }

        emptyTeam.students.addAll(singleStudentsTeam)
        teams.add(emptyTeam)
    }

    private fun createListForAdapterAndDatabase(
        teams: MutableList<CronoTeamVO>,
        totalTeamsLearners: MutableList<CronoUser>,
        teamListForDatabase: MutableList<CronoTeamDB>
    ) {
        // Team order is kept, so each team's rows stay contiguous and the leftover group comes
        // last.
        teams.forEach {
            totalTeamsLearners.addAll(it.students)
            teamListForDatabase.add(
                CronoActivityGroupMapper.cronoTeamVoToCronoTeamDb(
                    it,
                    activityIdentifier
                )
            )
        }
    }

    suspend fun saveOrUpdateActivityGroupToDatabase(
        activityId: String?,
        activityTitle: String?,
        activityDescription: String?,
        selectedClass: CronoClass?,
        teamList: MutableList<CronoTeamVO>,
        withoutTeamList: MutableList<CronoUser>,
        captainList: List<String>,
        isFromUpdate: Boolean
    ): Boolean {
        // Mutates teamList and withoutTeamList in place before they are mapped.
        removeHeadersFromTeams(teamList, withoutTeamList, captainList)
        val cronoGroupActivityDB =
            CronoActivityGroupMapper.cronoGroupActivityVoToCronoGroupActivityDb(
                CronoGroupActivityVO(
                    if (isFromUpdate) activityId else activityIdentifier,
                    CronoSessionManager.sharedInstance().user.identification,
                    selectedClass?.identification,
                    activityTitle,
                    activityDescription,
                    getCurrentDate(),
                    teamList,
                    withoutTeamList
                )
            )

        if (isFromUpdate) {
            // On update the existing dependencies of the activity are removed first, so the save
            // below writes the current teams and members.
            createActivitiesGroupsRepository.removeDependenciesForGroupActivity(cronoGroupActivityDB.identifier.toString())
        }

        val localResult =
            createActivitiesGroupsRepository.saveOrUpdateActivityGroupToDatabase(cronoGroupActivityDB)
        // The returned value comes only from the local save; the remote call's outcome is not part
        // of it.
        createActivitiesGroupsRepository.saveOrUpdateActivityGroupToRemote(
            cronoGroupActivityDB, selectedClass
        )
        return localResult
    }

    private fun removeHeadersFromTeams(
        teamList: MutableList<CronoTeamVO>,
        withoutTeamList: MutableList<CronoUser>,
        captainList: List<String>
    ) {
        // A captain id matches a student when it equals that student's identification as a string.
        // If several ids match in one team, the last one in captainList wins.
        teamList.forEach { team ->
            captainList.forEach { captainIdentification ->
                team.students.find { it.identification.toString() == captainIdentification }
                    ?.let { team.captain = it.identification }
            }

            // Only the first row with identification -1, the team header, is removed.
            team.students.find { it.identification == -1L }?.let {
                team.students.remove(it)
            }
        }

        // Detects the leftover group by its first row having no team id, which holds for the -2
        // header. Its learners, minus that header, move to withoutTeamList and the group is
        // dropped. teamList must not be empty, since last() throws otherwise.
        if (teamList.last().students.isNotEmpty() && teamList.last().students.first().teamId.isNullOrEmpty()) {
            //Last team its without team, pass every student to the without team
            withoutTeamList.addAll(teamList.last().students.filter { it.identification != -2L })
            teamList.removeAt(teamList.lastIndex)
        }
    }

    /**
     * Formatting and reparsing with a date-only pattern drops the time of day, so the result is
     * local midnight of today in epoch seconds.
     */
    private fun getCurrentDate(): Long {
        val sdf = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
        val currentDate = sdf.format(Date())
        return sdf.parse(currentDate)!!.time / 1000
    }

    fun generatePDFFromActivityGroup(
        context: Context?,
        documentName: String,
        activityDescription: String,
        view: RecyclerView
    ) {
        // Without an adapter nothing is rendered or printed.
        val adapter = view.adapter ?: return
        val itemCount = adapter.itemCount
        // One eighth of the maximum heap in kilobytes, given to the cache as its bound. Any
        // position missing from the cache is skipped when the PDF is written.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize  = maxMemory / 8
        val cached = LruCache<String, Bitmap>(cacheSize)

        for (position in 0 until itemCount) {
            // A new holder is created and bound for each position, so rows that are not on screen
            // are rendered too.
            val viewHolder = adapter.createViewHolder(view, adapter.getItemViewType(position))
            adapter.onBindViewHolder(viewHolder, position)

            // Width is fixed to the RecyclerView's width; height is unbounded so each row takes
            // its natural height.
            viewHolder.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            // The row must be laid out before drawToBitmap can draw it.
            viewHolder.itemView.layout(
                0, 0,
                viewHolder.itemView.measuredWidth,
                viewHolder.itemView.measuredHeight
            )

            val checkBox = viewHolder.itemView.findViewById<CheckBox>(
                R.id.fragment_create_activity_groups_row__check_box__captain
            )
            if (checkBox != null && adapter is TeamsAdapter) {
                // The captain checkbox is set from the adapter's data by position, which assumes
                // learnersListUpdate follows the adapter's row order.
                checkBox.isChecked = adapter.learnersListUpdate[position].teamCaptain.isTrue()
            }

            cached.put(position.toString(), viewHolder.itemView.drawToBitmap())
        }

        val generatedFile = File(CronoStoragePaths.getPathContentFiles(), "$documentName.pdf")
        // A PDF that could not be written is not printed.
        if (!writeActivityGroupPdf(
            file = generatedFile,
            documentName = documentName,
            activityDescription = activityDescription,
            pageWidth = view.width,
            itemCount = itemCount,
            bitmapCache = cached
        )) return

        // Builds the same path as generatedFile for the print adapter to read.
        printGeneratedPDF(
            context,
            documentName,
            "${CronoStoragePaths.getPathContentFiles()}/$documentName.pdf"
        )
    }

    private fun writeActivityGroupPdf(
        file: File,
        documentName: String,
        activityDescription: String,
        pageWidth: Int,
        itemCount: Int,
        bitmapCache: LruCache<String, Bitmap>
    ): Boolean {
        // A page width of 800 gives a page height of 1131.
        val pageHeight = (pageWidth * PDF_A4_ASPECT_RATIO).toInt()
        // With width 800 and margin 24 the text wraps at 752. The lower bound of 1 keeps
        // StaticLayout's width positive for very narrow views.
        val contentWidth = (pageWidth - PDF_PAGE_MARGIN * 2).toInt().coerceAtLeast(1)
        val pdfDocument = PdfDocument()
        var pageNumber = 1

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = PDF_TITLE_TEXT_SIZE
            isFakeBoldText = true
        }

        val descriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = PDF_DESCRIPTION_TEXT_SIZE
        }

        val title = String.format(
            LanguageManager.sharedInstance()
                .localize(R.string.fragment_create_activity_groups_generate_pdf_title),
            documentName
        )
        val description = String.format(
            LanguageManager.sharedInstance()
                .localize(R.string.fragment_create_activity_groups_generate_pdf_description),
            activityDescription
        )

        val titleLayout = buildTextLayout(title, titlePaint, contentWidth)
        val descriptionLayout = buildTextLayout(description, descriptionPaint, contentWidth)

        var page = pdfDocument.startPage(
            PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        )
        var canvas = page.canvas
        canvas.drawColor(Color.WHITE)

        // save, translate and restore place the layout at the margin without shifting later
        // drawing.
        canvas.save()
        canvas.translate(PDF_PAGE_MARGIN, PDF_PAGE_MARGIN)
        titleLayout.draw(canvas)
        canvas.restore()

        // The description starts below the title: with a title height of 24, currentY is 24 + 24 +
        // 8 = 56.
        var currentY = PDF_PAGE_MARGIN + titleLayout.height + PDF_TEXT_LINE_SPACING
        canvas.save()
        canvas.translate(PDF_PAGE_MARGIN, currentY)
        descriptionLayout.draw(canvas)
        canvas.restore()

        currentY += descriptionLayout.height + PDF_TEXT_LINE_SPACING

        for (position in 0 until itemCount) {
            val bitmap = bitmapCache.get(position.toString()) ?: continue
            // A new page starts when the row would cross the bottom margin. The second condition
            // keeps a row taller than the page from producing empty pages; it is drawn on its own
            // page instead.
            if (currentY + bitmap.height > pageHeight - PDF_PAGE_MARGIN && currentY > PDF_PAGE_MARGIN) {
                pdfDocument.finishPage(page)
                pageNumber += 1
                page = pdfDocument.startPage(
                    PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                )
                canvas = page.canvas
                canvas.drawColor(Color.WHITE)
                currentY = PDF_PAGE_MARGIN
            }

            // Row bitmaps are drawn at x = 0 and are as wide as the page, so the side margins
            // apply only to the text.
            canvas.drawBitmap(bitmap, 0f, currentY, null)
            currentY += bitmap.height
        }

        // The last page is finished whether or not any rows were drawn.
        pdfDocument.finishPage(page)
        try {
            FileOutputStream(file).use { fos ->
                pdfDocument.writeTo(fos)
            }
            return true
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            return false
        } finally {
            // The document is closed whether or not writing succeeded.
            pdfDocument.close()
        }
    }

    private fun buildTextLayout(
        text: String,
        paint: TextPaint,
        width: Int
    ): StaticLayout {
        // Without extra padding, the layout height matches the text lines, which the vertical
        // offsets above depend on.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
    }

    private fun printGeneratedPDF(context: Context?, documentName: String, path: String) {
        // With a null context or no print service, printManager is null and nothing is printed.
        val printManager = context?.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        try {
            val pdfDocumentAdapter = PdfDocumentAdapter(documentName, path)
            printManager?.print(
                "Document",
                pdfDocumentAdapter,
                PrintAttributes.Builder().build()
            )
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }
}
