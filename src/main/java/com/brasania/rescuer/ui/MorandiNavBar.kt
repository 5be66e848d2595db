package com.brasania.rescuer.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/** One entry of the navigation: its title and the emoji drawn as its icon. */
data class Tab(val title: String, val emoji: String)

/** The phone layout's bottom bar; reports its bounds in root coordinates so content can clear it. */
@Composable
fun MorandiNavBar(tabs: List<Tab>, selected: Int, onSelect: (Int) -> Unit, onBoundsMeasured: (Rect) -> Unit) {
    NavigationBar(Modifier.onGloballyPositioned { onBoundsMeasured(it.boundsInRoot()) }) {
        tabs.forEachIndexed { index, tab ->
            NavigationBarItem(selected = index == selected, onClick = { onSelect(index) },
                icon = { Text(tab.emoji) }, label = { Text(tab.title) })
        }
    }
}
