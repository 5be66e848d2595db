/*
 * Renders one knowledge point of a lazy list as a clickable card showing its question count. A
 * click launches a coroutine that loads the point's questions from the repository, then writes
 * them, an open index of -1 and the point's name into the shared PracticeNavState. Counts come
 * from a shared state map keyed by point id.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalSecondaryText
import com.brasania.rescuer.ui.theme.BrutalText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the knowledge point at index as a clickable card with its counts.
 */
// Row of the knowledge point list; a click opens the point's questions.
internal class KnowledgePointItemContent(
    private val items: List<KnowledgePoint>,
    private val coroutineScope: CoroutineScope,
    private val nav: PracticeNavState,
    private val repo: Repository,
    private val kpCounts: MutableState<MutableMap<Long, Int>>
) {
    /**
     * The index must lie within items, or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val kp = items[index]
        BrutalCard(
            Modifier.fillMaxWidth()
                .clickable(onClick = remember(coroutineScope, nav, kp, repo) {
                    KnowledgePointClickAction(coroutineScope, nav, kp, repo)
                })
        ) {
            KnowledgePointCardContent(kp, kpCounts)
        }
    }
}

/** Loads the point's questions into the third level (the question list). */
private class KnowledgePointClickAction(
    private val scope: CoroutineScope,
    private val nav: PracticeNavState,
    private val kp: KnowledgePoint,
    private val repo: Repository,
) : () -> Unit {
    override fun invoke() {
        // The DAO call is made inside the launched coroutine, and the three nav fields are set
        // only after it returns, in this order.
        scope.launch {
            nav.listQuestions = repo.questionDao.getByKnowledgePoint(kp.id)
            nav.openIndex = -1
            nav.listTitle = kp.name
        }
    }
}

@Composable
private fun KnowledgePointCardContent(item: KnowledgePoint, kpCountsDelegate: MutableState<MutableMap<Long, Int>>) {
    // Reading through the delegate makes the card recompose when the state's map is replaced, but
    // not when it is changed in place.
    val kpCounts by kpCountsDelegate
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            BrutalText(item.name, fontSize = 15)
        }
        // A missing count counts as 0. For example, 3 gives "3题".
        val count = kpCounts[item.id] ?: 0
        val countText = if (count > 0) "${count}题" else "还没有题"
        BrutalSecondaryText(countText)
    }
}
