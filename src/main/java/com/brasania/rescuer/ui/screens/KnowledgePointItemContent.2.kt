package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.ui.theme.BrutalCard
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the knowledge point at index as a clickable card with its counts.
 */
private class KnowledgePointItemContent(
    private val items: List<KnowledgePoint>,
    private val coroutineScope: CoroutineScope,
    private val nav: PracticeNavState,
    private val repo: Repository,
    private val kpCounts: MutableState<MutableMap<Long, Int>>
) : @Composable (@ParameterName(name = "it") LazyItemScope, @ParameterName(name = "index") Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        val kp = items[index]
        // The click action is remembered by scope, nav, point and repo; a change in any of them
        // builds a new handler on recomposition.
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
