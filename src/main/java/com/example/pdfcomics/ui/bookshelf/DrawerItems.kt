/*
 * Draws the three kinds of drawer row: a plain navigation entry, a row with a switch, and a folder
 * setting row. None of them keeps any state. Values come in as parameters and each tap, toggle or
 * long press is passed back through a callback, so the caller decides what happens.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One drawer entry; the selected one is drawn in activeColor. */
@Composable
internal fun DrawerMenuItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    activeColor: Color,
    idleColor: Color,
    onClick: () -> Unit,
) {
    // A selected entry gets a container of activeColor at 12% alpha, with icon and text in full
    // activeColor. Unselected entries use idleColor.
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        modifier = Modifier.padding(horizontal = 12.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = activeColor.copy(alpha = 0.12f),
            selectedIconColor = activeColor,
            selectedTextColor = activeColor,
            unselectedIconColor = idleColor,
            unselectedTextColor = idleColor,
        ),
    )
}

/** A drawer row with a switch; the whole row toggles it. */
@Composable
internal fun DrawerSwitchItem(
    icon: ImageVector,
    label: String,
    checked: Boolean,
    idleColor: Color,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is the toggleable target with the Switch role, so a tap anywhere on it calls
    // onCheckedChange with the opposite of checked.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 28.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = idleColor)
        // The weight gives the label all the remaining width, which pushes the switch to the end
        // of the row.
        Text(label, color = idleColor, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
        // With a null onCheckedChange the switch only shows the value and has no click target of
        // its own, so one tap toggles once, through the row.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A folder setting: tapping the row picks a folder, a long press resets it (as pickHint says). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DrawerFolderItem(
    icon: ImageVector,
    title: String,
    value: String,
    pickHint: String,
    idleColor: Color,
    onPick: () -> Unit,
    onReset: () -> Unit,
) {
    // combinedClickable sends a tap to onPick and a long press to onReset on the same row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onPick, onLongClick = onReset)
            .padding(horizontal = 28.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = idleColor)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = idleColor)
            // The folder label is cut to one line with an ellipsis, so a long name does not push
            // the hint text down.
            Text(value, color = Color(0xFF888888), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(pickHint, color = Color(0xFFAAAAAA), style = MaterialTheme.typography.labelSmall)
        }
    }
}
