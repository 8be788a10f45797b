/*
 * Wraps the given composable content in a default Material 3 theme.
 */
package com.seltetix.yonogames.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun YonoGamesTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
