/*
 * Drives SettingsScreen with a real SettingsStore and a four-question seeded repository. The
 * shadowed content resolver makes the picked URI a byte round trip through the backup field. A
 * replaced activity-result registry answers every picker launch at once with that URI, so export
 * and import need no real picker. The palette and font tests check persistence by loading a new
 * SettingsStore. The textbook test checks that switching reseeds the chapters without touching
 * questions, and the backup test checks that an export can be restored, including a partial
 * failure that is reported.
 */
package com.brasania.rescuer.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.data.AuthState
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.seed.SeedData
import com.brasania.rescuer.settings.SettingsStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings: appearance, textbook switch and the file backup. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * seededRepo inserts four questions, which the counts of 4 below rely on.
     */
    private val repo = seededRepo()
    /** The picked document: what is written to it is what is read back. */
    private val picked = Uri.parse("content://com.brasania.test/backup.json")
    /**
     * Holds the bytes of the last closed output stream to the picked URI; it starts empty.
     */
    private var backup = ByteArray(0)

    /**
     * picked and backup are declared above, so they exist when this init block runs. The output
     * stream copies its buffer into backup only on close, so an export must close its stream
     * before an import can read it.
     */
    init {
        shadowOf(context.contentResolver).apply {
            registerOutputStreamSupplier(picked) { object : ByteArrayOutputStream() { override fun close() { backup = toByteArray() } } }
            // Each open gets a new stream over whatever backup holds then, so assigning backup
            // changes what the next restore reads.
            registerInputStreamSupplier(picked) { ByteArrayInputStream(backup) }
        }
    }

    /** The file picker: every launch picks [picked]. */
    private val picker = object : ActivityResultRegistryOwner {
        // onLaunch answers at once with picked, whatever the contract, so creating and opening a
        // document both get the same URI.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    private fun show(store: SettingsStore) = rule.setContent {
        // The provided owner replaces the activity's registry for the launchers that
        // SettingsScreen creates inside this composition.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
            SettingsScreen(store, repo, AuthStore(context), CloudApi(), AuthState(), onLogin = {})
        }
    }

    @Test fun aChosenPaletteAndFontSizeAreSavedForTheNextStart() {
        show(SettingsStore(context))
        rule.waitForText("配色方案")
        // Swatches of the palette row, in ThemePalette order: the second is mint.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))[0].onChildAt(1).performClick()
        // A new SettingsStore is loaded on each poll, so the choice must be stored, not only held
        // in memory.
        rule.waitUntil(20_000) { runBlocking { SettingsStore(context).load() }.theme == "mint" }
        // The first node with a SetProgress action is taken to be the font-size slider, set to 20.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        // Checking theme again shows that saving the font size kept the palette chosen before.
        rule.waitUntil(20_000) { runBlocking { SettingsStore(context).load() }.let { it.theme == "mint" && it.fontSize == 20 } }
    }

    @Test fun switchingTextbookReseedsChaptersAndKeepsTheQuestions() {
        val store = SettingsStore(context)
        show(store)
        // The chip row scrolls sideways, which stops performScrollTo: scroll the page by hand.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 200f) }
        rule.onNodeWithText("东北大学").performClick()
        // "确定" confirms the textbook switch in its dialog.
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(20_000) { runBlocking { store.load() }.textbook == "neu" }
        // Chapters in sortOrder must equal the "neu" seed list in order.
        val chapters = runBlocking { repo.chapterDao.getAll() }.sortedBy { it.sortOrder }.map { it.name }
        assertEquals(SeedData.byVersion("neu").map { it.name }, chapters)
        assertEquals(4, runBlocking { repo.questionDao.getAll() }.size)
    }

    @Test fun aBackupExportedToAPickedFileImportsBack() {
        show(SettingsStore(context))
        rule.onNodeWithText("导出备份").performScrollTo().performClick()
        rule.waitForText("已导出")
        // Deletes every question, so a count of 4 after the restore proves the import.
        runBlocking { repo.deleteQuestions(repo.questionDao.getAll().map { it.id }) }
        rule.onNodeWithText("从文件恢复").performScrollTo().performClick()
        rule.waitForText("已恢复：题库 + 打卡与设置")
        assertEquals(4, runBlocking { repo.questionDao.getAll() }.size)

        // Settings that don't decode are not reported as restored.
        backup = runBlocking { repo.exportJson(settingsJson = "{\"fontSize\":\"big\"}") }.toByteArray()
        rule.onNodeWithText("从文件恢复").performScrollTo().performClick()
        rule.waitForText("打卡与设置没能还原")
    }
}
