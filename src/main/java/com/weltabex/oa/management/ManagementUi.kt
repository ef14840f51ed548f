/*
 * Holds the palette and the small composables the management screens are built from. Each one
 * takes plain values and callbacks, and the only state kept is a dropdown's open flag and an
 * image's load result and retry count. The week strip works on day keys passed through monday,
 * shiftDay, dayStart and dayText. It reports a tap through onSelect and a week change through
 * onWeek, and leaves the selected day to the caller. AdminImage loads through
 * ManagementSource.image inside produceState, so a new source, path or retry count starts a fresh
 * load and cancels the old one.
 */
package com.weltabex.oa.management

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException

// The admin kit the management screens share: colours, cards, titles, the week strip, stat tiles,
// tabs, filters, badges and images loaded through the management source.

internal val adminTeal = Color(0xFF0E7C86)
/**
 * The light tint behind a selected stat tile, a day picked in viewing mode, an avatar circle and
 * an image placeholder.
 */
internal val adminSoft = Color(0xFFE3F3F3)
internal val adminBg = Color(0xFFF3F7F8)
internal val adminInk = Color(0xFF17323A)
internal val adminLine = Color(0xFFE2ECEE)
internal val adminMuted = Color(0xFF6E8389)
/**
 * The warning colour: the marker dots of the week strip, warning badges and failure text.
 */
internal val adminAmber = Color(0xFFD48806)
internal val adminCard = Color.White

@Composable
internal fun AdminCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The clickable modifier is added only when onClick is given, so a card without one takes no
    // taps and shows no ripple.
    Surface(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(12.dp), color = adminCard, shadowElevation = 2.dp,
    ) { Column(Modifier.padding(16.dp), content = content) }
}

@Composable
internal fun AdminTitle(title: String, subtitle: String, onRefresh: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes all width the icon leaves, which pins the refresh button to
        // the row's right end.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = adminInk)
            Text(subtitle, color = adminMuted, fontSize = 11.sp)
        }
        IconButton(onClick = onRefresh, content = ComposableSingletonsManagementUi.refreshIcon)
    }
}

// The week of the selected day: a tap picks a day, the arrows and 本周 move to another week.
@Composable
internal fun AdminWeek(selected: String, dots: Set<String>, viewing: Boolean = false, onSelect: (String) -> Unit, onWeek: (String) -> Unit) {
    // Every day of the strip is derived from start by shiftDay(start, 0..6), so a change of
    // selected within the same week draws the same seven days.
    val start = monday(selected)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onWeek receives a day of the neighbouring week, start moved by 7 days, not the
            // selected day. The caller decides which day of that week to select.
            IconButton(onClick = { onWeek(shiftDay(start, -7)) }, content = ComposableSingletonsManagementUi.previousWeekIcon)
            // The range label runs from start to start plus 6, both through dayStart and the same
            // format.
            Text("${dayStart(start).let { dayText(it, "M月d日") }} - ${dayText(dayStart(shiftDay(start, 6)), "M月d日")}", Modifier.weight(1f), color = adminMuted, fontSize = 11.sp)
            // 本周 appears only when the shown week is not the current business week, and it passes
            // businessToday itself to onWeek.
            if (start != monday(businessToday())) TextButton(onClick = { onWeek(businessToday()) }, content = ComposableSingletonsManagementUi.thisWeekLabel)
            IconButton(onClick = { onWeek(shiftDay(start, 7)) }, content = ComposableSingletonsManagementUi.nextWeekIcon)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            (0..6).map { shiftDay(start, it) }.forEach { day ->
                val picked = day == selected
                Column(
                    Modifier.weight(1f).background(if (picked) (if (viewing) adminSoft else adminTeal) else Color.Transparent, RoundedCornerShape(8.dp))
                        .clickable { onSelect(day) }.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(dayText(dayStart(day), "EEEEE"), fontSize = 10.sp, color = if (picked && !viewing) Color.White else adminMuted)
                    // The day number is the last two characters of the day key.
                    Text(day.takeLast(2), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = if (picked && !viewing) Color.White else adminInk)
                    // The dot box is always laid out, only transparent when the day is not in
                    // dots, so marked and unmarked days keep the same height.
                    Box(Modifier.size(4.dp).background(if (day in dots) adminAmber else Color.Transparent, CircleShape))
                }
            }
        }
    }
}

// Tiles of (label, value, unit); a tile is a filter, the selected one is tinted.
@Composable
internal fun AdminStats(items: List<Triple<String, String, String>>, selected: Int, onSelect: (Int) -> Unit) {
    // Tiles share the row equally through weight. A selected value that matches no index, such as
    // -1, tints none of them.
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        items.forEachIndexed { index, (label, value, unit) ->
            Surface(
                Modifier.weight(1f).clickable { onSelect(index) }, shape = RoundedCornerShape(10.dp),
                color = if (index == selected) adminSoft else adminCard, shadowElevation = 1.dp,
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text(label, color = adminMuted, fontSize = 10.sp)
                    // Bottom alignment sets the 10sp unit on the same baseline area as the 20sp
                    // value instead of centring it.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(value, color = if (index == selected) adminTeal else adminInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        Text(" $unit", color = adminMuted, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

@Composable
internal fun AdminTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // selected drives both the indicator position and which tab is marked selected. The tabs
    // themselves only report taps through onSelect.
    PrimaryTabRow(selectedTabIndex = selected, containerColor = adminBg, contentColor = adminTeal) {
        labels.forEachIndexed { index, label -> Tab(selected = index == selected, onClick = { onSelect(index) }, text = { Text(label, fontSize = 12.sp) }) }
    }
}

// options are (value, label); the button shows the chosen option's label, or label when none.
@Composable
internal fun AdminDropdown(label: String, options: List<Pair<String, String>>, value: String, onChange: (String) -> Unit) {
    // Remembered per call site, so each dropdown opens and closes on its own.
    var open by remember { mutableStateOf(false) }
    Box {
        // The first option whose value equals value gives the text. Example: value "" with options
        // [("a","A")] matches nothing and shows label.
        OutlinedButton(onClick = { open = true }) { Text(options.firstOrNull { it.first == value }?.second ?: label, fontSize = 12.sp) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu closes before onChange runs, so the callback sees it already dismissed.
            options.forEach { (key, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onChange(key) }) }
        }
    }
}

@Composable
internal fun AdminSearch(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(value, onChange, modifier, singleLine = true, placeholder = { Text(placeholder, fontSize = 12.sp) })
}

// tone: warning (amber), muted (grey), normal or an outcome code (teal; unresolved reads as a warning).
@Composable
internal fun AdminBadge(text: String, tone: String = "normal") {
    // Any tone not listed, including an outcome code, falls to teal. "unresolved" is grouped with
    // "warning" as amber.
    val color = when (tone) { "warning", "unresolved" -> adminAmber; "muted" -> adminMuted; else -> adminTeal }
    // The background is the badge colour at 12% alpha, so each tone gets a matching pale chip.
    Text(text, Modifier.background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp)).padding(horizontal = 7.dp, vertical = 2.dp), color = color, fontSize = 10.sp)
}

@Composable
internal fun AdminAvatar(name: String) {
    Box(Modifier.size(32.dp).background(adminSoft, CircleShape), contentAlignment = Alignment.Center) {
        // Shows only the first character of name; an empty name leaves the circle blank.
        Text(name.take(1), color = adminTeal, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun AdminBack(title: String, onBack: () -> Unit, trailing: String = "") {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = ComposableSingletonsManagementUi.backIcon)
        Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // An empty trailing string leaves out the right-hand text, and the weighted title takes
        // the full width.
        if (trailing.isNotEmpty()) Text(trailing, color = adminMuted, fontSize = 11.sp)
    }
}

@Composable
internal fun AdminSection(title: String, subtitle: String = "", content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The subtitle is shown only when non-empty; the weighted title keeps it at the right
            // edge.
            if (subtitle.isNotEmpty()) Text(subtitle, color = adminMuted, fontSize = 10.sp)
        }
        content()
    }
}

@Composable
internal fun AdminEmpty(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = adminMuted, fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

@Composable
internal fun AdminFailure(message: String, onRetry: () -> Unit) {
    // The message is drawn in amber inside a card, and reloading is left entirely to onRetry.
    AdminCard {
        Text(message, color = adminAmber, fontSize = 13.sp)
        TextButton(onClick = onRetry, content = ComposableSingletonsManagementUi.reloadLabel)
    }
}

@Composable
internal fun AdminLoading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = adminTeal) }
}

@Composable
internal fun AdminPageTitle(title: String, subtitle: String, onBack: () -> Unit, trailing: String) {
    // The subtitle is always laid out under the back row, even when it is empty.
    Column(Modifier.padding(horizontal = 18.dp)) {
        AdminBack(title, onBack, trailing)
        Text(subtitle, color = adminMuted, fontSize = 11.sp)
    }
}

@Composable
internal fun AdminInfoRow(title: String, subtitle: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = adminMuted, fontSize = 11.sp)
    }
}

@Composable
internal fun AdminSectionLabel(text: String) {
    Text(text, color = adminMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

// Loads path through source.image; fill crops to the box, otherwise the whole image fits. A failed
// load shows 重试图片.
@Composable
internal fun AdminImage(source: ManagementSource, path: String, contentDescription: String, modifier: Modifier = Modifier, fill: Boolean = false, onClick: (() -> Unit)? = null) {
    // Keyed on path, so a new path starts its retry count at 0 again.
    var attempt by remember(path) { mutableIntStateOf(0) }
    // null means still loading. A success holding a null bitmap is also drawn as the empty
    // placeholder, because it is neither a bitmap nor a failure.
    val image by produceState<Result<Bitmap?>?>(null, source, path, attempt) {
        // Cancellation is rethrown so a load dropped by a key change or by leaving composition
        // never shows the retry button.
        value = try { Result.success(source.image(path)) } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }
    // The soft rounded background stays visible as a placeholder while loading and behind a Fit
    // image that does not fill the box.
    Box(modifier.background(adminSoft, RoundedCornerShape(8.dp)).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier), contentAlignment = Alignment.Center) {
        val bitmap = image?.getOrNull()
        when {
            bitmap != null -> Image(bitmap.asImageBitmap(), contentDescription, Modifier.fillMaxSize(), contentScale = if (fill) ContentScale.Crop else ContentScale.Fit)
            // Only a failed load shows the retry button; bumping attempt re-keys produceState and
            // loads again.
            image?.isFailure == true -> TextButton(onClick = { attempt += 1 }, content = ComposableSingletonsManagementUi.retryImageLabel)
            else -> Spacer(Modifier.height(1.dp))
        }
    }
}

private fun Modifier.fillMaxSize(): Modifier = this.then(Modifier.fillMaxWidth())
