/*
 * Renders one selectable knowledge point in a lazy list as a checkbox followed by the point's
 * name. The selection is a set of ids held in a MutableState passed in from outside. Tapping the
 * row and tapping the checkbox run the same toggle on that set, so both paths leave it in the same
 * state.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.KnowledgePoint

/**
 * Every item built with the same selectedState reads and writes one shared set. Each write
 * replaces the whole set, and that assignment makes Compose recompose whatever reads it.
 */
internal class GenerateDialogKnowledgePointItem(
    private val items: List<KnowledgePoint>,
    private val selectedState: MutableState<Set<Long>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {

        val point = items[index]

        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .clickable {
                        // Toggle by membership: with {3, 7} selected, tapping point 7 stores {3},
                        // and tapping point 5 stores {3, 5, 7}. Set minus and plus return new
                        // sets, so the old value is not mutated.
                        selectedState.value =
                            if (point.id in
                                selectedState.value
                            ) {
                                selectedState.value -
                                        point.id
                            } else {
                                selectedState.value +
                                        point.id
                            }
                    }
                    .padding(
                        horizontal =
                            8.dp,
                        vertical =
                            4.dp
                    ),
            verticalAlignment =
                Alignment.CenterVertically
        ) {

            // checked is read from the set on each recomposition, so a tap on the row also updates
            // the box. onCheckedChange ignores its Boolean argument and toggles by membership
            // instead.
            Checkbox(
                checked =
                    point.id in
                            selectedState.value,
                onCheckedChange = {
                    selectedState.value =
                        if (point.id in
                            selectedState.value
                        ) {
                            selectedState.value -
                                    point.id
                        } else {
                            selectedState.value +
                                    point.id
                        }
                }
            )

            Text(
                text =
                    point.name
            )
        }
    }
}
