/*
 * Renders the appearance settings as a row of palette swatches and a font-size slider. Nothing is
 * remembered locally: each recomposition reads settings.value, and every change builds a copy of
 * AppSettings that is passed to saveSettings with the caller's scope and store.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.theme.ThemePalette
import com.brasania.rescuer.ui.theme.colorsForPalette
import kotlinx.coroutines.CoroutineScope

@Composable
fun SettingsAppearanceContent(
    settings: State<AppSettings>,
    scope: CoroutineScope,
    store: SettingsStore,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("界面", style = MaterialTheme.typography.titleMedium)
        Text("配色方案", style = MaterialTheme.typography.bodyMedium)
        // Each ThemePalette entry becomes one swatch, painted as a gradient from its primary
        // colour to its accent colour as given by colorsForPalette.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Selection is matched by the palette's key, the string ThemePalette.fromKey reads, so a
            // stored key that matches no entry leaves every swatch unoutlined.
            items(ThemePalette.entries.toList()) { palette ->
                val p = colorsForPalette(palette, false)
                val selected = settings.value.theme == palette.key
                // Only the selected swatch gets the primary-coloured border; the others use an
                // empty Modifier.
                val outline = if (selected) {
                    Modifier.border(
                        2.dp,
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(10.dp),
                    )
                } else {
                    Modifier
                }
                // Because clickable comes first in the chain, the whole 44 by 32 dp box responds
                // to taps. The border is drawn on top of the gradient background.
                Box(
                    Modifier
                        .size(width = 44.dp, height = 32.dp)
                        .clickable { saveSettings(scope, store, settings.value.copy(theme = palette.key)) }
                        .then(outline)
                        .background(
                            Brush.horizontalGradient(listOf(p.primary, p.accent)),
                            RoundedCornerShape(8.dp),
                        ),
                )
            }
        }
        Text("字号：${settings.value.fontSize}（影响全 App 文字大小）")
        // it.toInt() truncates, so dragging to 17.8 saves 17. Every drag update calls
        // saveSettings, which reads the latest settings.value at that moment.
        Slider(
            value = settings.value.fontSize.toFloat(),
            onValueChange = {
                val latest = settings.value
                saveSettings(scope, store, latest.copy(fontSize = it.toInt()))
            },
            valueRange = 12f..24f,
        )
    }
}
