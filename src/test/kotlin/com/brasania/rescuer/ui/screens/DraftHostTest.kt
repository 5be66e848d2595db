/*
 * Drives the draft overlay in a Robolectric Compose test over an in-memory repository, checking
 * that ink persists under its page key and that the pen, eraser and undo act on whole strokes.
 * `host` sets the content once, and each value of `round` builds a fresh `DraftController`, which
 * adds itself to `drafts`. So `drafts[0]` is the first session and `drafts[1]` the reopened one.
 * The tests read strokes from those controllers and from `draftDao` rather than from pixels.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.memoryRepo
import com.brasania.rescuer.domain.DraftInk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DraftHostTest {
    /**
     * A JUnit rule with a lower order wraps the rules with higher orders, so this one runs around
     * the whole compose rule.
     */
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val compose = createComposeRule()
    private val repo = memoryRepo()
    /**
     * This is read inside `key`, so writing a new value disposes the remembered scope and
     * controller and composes a new pair.
     */
    private val round = mutableIntStateOf(0)
    /**
     * This holds every controller in creation order and lets the tests reach controllers that live
     * only inside the composition.
     */
    private val drafts = mutableListOf<DraftController>()

    /** The draft as the shell hosts it, bound to [base]; a new round is a new controller (the app reopened). */
    private fun host(base: String) = compose.setContent {
        key(round.intValue) {
            val scope = rememberCoroutineScope()
            val draft = remember { DraftController(repo, scope).also { drafts += it } }
            // The effect is keyed on `base`, so it runs again whenever the keyed subtree is
            // rebuilt. The first test relies on this to get the stored strokes back into the new
            // controller.
            LaunchedEffect(base) { draft.setBase(base) }
            // An empty full-size box is the page underneath the draft.
            DraftHost(draft, 0.dp) { Box(Modifier.fillMaxSize()) }
        }
    }

    /** The dock scrolls sideways; this brings a button into view before tapping it. */
    private fun tap(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /**
     * The swipe coordinates are relative to the root node, which covers the whole draft.
     */
    private fun drawLine(from: Offset, to: Offset) = compose.onRoot().performTouchInput { swipe(from, to) }

    @Test
    fun strokesDrawnForAQuestionAreSavedUnderItsPageKeyAndComeBack() {
        val base = draftPageKeyForQuestion(42)
        host(base)
        compose.onNodeWithText("草稿").performClick()
        // Finger writing starts off, so touches draw nothing until this toggle is tapped.
        tap("手指书写：关")
        drawLine(Offset(60f, 200f), Offset(260f, 320f))
        tap("收起")
        // The DAO call is suspending, so the wait condition blocks on it. The test waits for
        // collapsing the draft to produce a saved row.
        compose.waitUntil(15_000) { runBlocking { repo.draftDao.get(base) } != null }
        val saved = DraftInk.decode(runBlocking { repo.draftDao.get(base) }!!.inkJson)
        // One swipe produces exactly one stroke.
        assertEquals(1, saved.size)

        round.intValue = 1
        // Written off the UI thread: tell the snapshot system now, so the new round recomposes.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        // The wait holds until a second controller exists and has loaded ink for the same base.
        compose.waitUntil(15_000) { drafts.size == 2 && drafts[1].strokes.isNotEmpty() }
        assertEquals(saved, drafts[1].strokes)
    }

    @Test
    fun aWiderPenInksTheNextStrokeAndTheEraserRemovesIt() {
        host(newExamDraftKey())
        compose.onNodeWithText("草稿").performClick()
        tap("手指书写：关")
        tap("粗")
        drawLine(Offset(60f, 250f), Offset(260f, 250f))
        compose.waitForIdle()
        val stroke = drafts[0].strokes.single()
        assertEquals(DraftInk.DEFAULT_PEN_COLOR_ARGB, stroke.color)
        // Tapping the thick pen before drawing makes the new stroke 4.5 wide, while the colour
        // stays at the default.
        assertEquals(4.5f, stroke.width)

        tap("橡皮(整笔)")
        // The vertical line at x=160 from y=200 to y=300 crosses the stroke drawn at y=250 from
        // x=60 to x=260, so the eraser hits it.
        drawLine(Offset(160f, 200f), Offset(160f, 300f))
        compose.waitForIdle()
        assertEquals(emptyList<Any>(), drafts[0].strokes)
        // Undo puts back the very stroke that was erased, and the list compares equal to the one
        // captured before erasing.
        tap("撤销")
        assertEquals(listOf(stroke), drafts[0].strokes)
    }
}
