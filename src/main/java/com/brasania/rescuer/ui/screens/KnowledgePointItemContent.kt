package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalCheckbox
import com.brasania.rescuer.ui.theme.BrutalSecondaryText
import com.brasania.rescuer.ui.theme.BrutalText

// Row of the knowledge point list; in select mode a click toggles the selection, otherwise it opens the point.
private class KnowledgePointItemContent(
    private val items: List<KnowledgePoint>,
    private val kpSelectModeDelegate: MutableState<Boolean>,
    private val selectedKpIdsDelegate: MutableState<Set<Long>>,
    private val viewKpIdDelegate: MutableState<Long?>,
    private val kpCountsDelegate: MutableState<Map<Long, Int>>,
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val selectMode by kpSelectModeDelegate
        // The set is replaced, never mutated, so each change is a new value written to the shared
        // state.
        var selectedIds by selectedKpIdsDelegate
        var viewKpId by viewKpIdDelegate
        val kpCounts by kpCountsDelegate
        val item = items[index]
        BrutalCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // In select mode a click only toggles the selection and never opens the point.
                    if (selectMode) {
                        // Adding an id already present or removing an absent one leaves the set
                        // unchanged, so two clicks return it to where it began.
                        selectedIds = if (item.id in selectedIds) selectedIds - item.id else selectedIds + item.id
                    } else {
                        viewKpId = item.id
                    }
                },
        ) {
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
                    // The checkbox and its 12dp gap exist only in select mode, so the name shifts
                    // right when it is on.
                    if (selectMode) {
                        BrutalCheckbox(
                            checked = selectedIds.contains(item.id),
                            onCheckedChange = { checked ->
                                selectedIds = if (checked) selectedIds + item.id else selectedIds - item.id
                            },
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                    }
                    BrutalText(item.name, fontSize = 15)
                }
                val stageText = "${item.stage.displayName()}  ·  ${item.subject.displayName()}"
                // A missing count counts as 0 and hides the suffix. For example, 3 gives "  ·
                // 3题".
                val count = kpCounts[item.id] ?: 0
                val countText = if (count > 0) "  ·  ${count}题" else ""
                BrutalSecondaryText(stageText + countText)
            }
        }
    }
}
