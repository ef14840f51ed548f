/*
 * Draws the account page, or in its place the password sub-page when a flag is set. Every input
 * and status lives in remembered state, so leaving the sub-page and coming back keeps what was
 * typed. The avatar is read through AuthApi.avatar in an effect keyed on the token and a retry
 * count. A picked image travels through preview: the picker hands preview to pickAvatar, a
 * non-null preview opens a confirm dialog that decodes it, and the confirm button passes both the
 * bytes and the decoded image to uploadAvatar. One busy flag goes to the pick, the upload and the
 * password change, and their buttons all read it.
 */
package com.weltabex.oa.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.weltabex.oa.push.WorkPush
import com.weltabex.oa.update.LocalUpdateCheck
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The account page of both apps: who is signed in with the avatar, password change on a sub-page,
 * the avatar upload, the work push entry for managers, the version and logout. onLogout opens the
 * gate's confirm; onChangePassword ends the session when it returns.
 */
@Composable
fun AccountScreen(
    modifier: Modifier,
    session: AuthSession,
    onLogout: () -> Unit,
    onChangePassword: suspend (String, String) -> Unit,
    onUploadAvatar: suspend (ByteArray) -> AppUser,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one AuthApi serves this screen for as long as it stays composed.
    val api = remember { AuthApi() }
    // Shared by the avatar pick, the avatar upload and the password change. While one of them
    // runs, the buttons of the others are disabled.
    val busy = remember { mutableStateOf(false) }
    val avatarError = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<ByteArray?>(null) }
    // Stays null until uploadAvatar fills it; from then on the page shows that user instead of
    // session.user.
    val user = remember { mutableStateOf<AppUser?>(null) }
    val avatar = remember { mutableStateOf<ImageBitmap?>(null) }
    // These two stay MutableState objects rather than delegates, because changePassword takes the
    // holders themselves.
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    var repeated by remember { mutableStateOf("") }
    // When true, the password sub-page replaces the whole account list.
    var changing by remember { mutableStateOf(false) }
    var avatarFailed by remember { mutableStateOf(false) }
    // Bumped by the retry button to re-key the avatar effect and read the avatar again.
    var avatarAttempt by remember { mutableIntStateOf(0) }
    val shown = user.value ?: session.user
    // A null uri means the picker was closed without a choice, and nothing happens. Otherwise
    // pickAvatar runs in the screen scope with the states it reports through.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickAvatar(context, uri, busy, avatarError, message, preview) }
    }
    // Only a user with an avatar has one to read; an upload shows its own image without reading.
    LaunchedEffect(session.token, avatarAttempt) {
        // A demo session or a blank avatarUrl returns early, so avatar stays null and the default
        // icon shows. shown is not a key of this effect, so a new avatarUrl after an upload does
        // not rerun it.
        if (session.demo || shown.avatarUrl.isBlank()) return@LaunchedEffect
        // Cleared before each read so the retry button goes away while a new attempt runs.
        avatarFailed = false
        try {
            avatar.value = decodeAvatarImage(api.avatar(session))
        } catch (cause: CancellationException) {
            // Rethrown so that a cancelled read, after the token or attempt changes or the screen
            // leaves composition, is not counted as a failure.
            throw cause
        } catch (_: Exception) {
            // Any other error shows the retry button and keeps whatever image was already loaded.
            avatarFailed = true
        }
    }

    if (changing) {
        // A mismatch counts only once the repeat field has text, so an empty field shows no error.
        // Example: new "abc" and repeat "ab" gives a mismatch and disables the button.
        val mismatch = repeated.isNotEmpty() && repeated != newPassword.value
        LazyColumn(modifier, contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Going back only clears the flag; the typed passwords stay in state for the
                    // next visit.
                    IconButton(onClick = { changing = false }, content = ComposableSingletonsAccountScreen.backIcon)
                    Text("修改密码", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                }
            }
            item { PasswordField("原密码", oldPassword.value) { oldPassword.value = it } }
            item { PasswordField("新密码", newPassword.value) { newPassword.value = it } }
            item { PasswordField("再次输入新密码", repeated) { repeated = it } }
            if (mismatch) item(content = ComposableSingletonsAccountScreen.passwordMismatchItem)
            passwordError.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            item(content = ComposableSingletonsAccountScreen.reloginNote)
            item {
                // The repeated value is checked only through the enabled rule below;
                // changePassword receives just the old and new fields.
                Button(
                    onClick = { scope.launch { changePassword(onChangePassword, busy, passwordError, oldPassword, newPassword) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && !mismatch && oldPassword.value.isNotEmpty() && newPassword.value.isNotEmpty() && repeated.isNotEmpty(),
                ) { Text(if (busy.value) "正在修改…" else "确认修改") }
            }
        }
        // Ends here so neither the account list nor the avatar dialog is composed while the
        // sub-page shows.
        return
    }

    LazyColumn(modifier, contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = ComposableSingletonsAccountScreen.accountTitle)
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Null until the effect decodes an avatar; until then the generic account icon
                // takes its place.
                val image = avatar.value
                if (image != null) {
                    Image(image, contentDescription = "头像", modifier = Modifier.size(64.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Default.AccountCircle, contentDescription = null, modifier = Modifier.size(64.dp))
                }
                Text("${shown.displayName} · ${shown.role.label}", style = MaterialTheme.typography.titleMedium)
            }
        }
        if (avatarFailed) item { TextButton(onClick = { avatarAttempt += 1 }, content = ComposableSingletonsAccountScreen.avatarRetryLabel) }
        // A demo account gets a note instead of the avatar and password actions.
        if (session.demo) {
            item(content = ComposableSingletonsAccountScreen.demoAccountNote)
        } else {
            // The filter passed to GetContent limits the picker to image types. The button is
            // disabled while busy so a second pick cannot start during an upload.
            item { TextButton(onClick = { picker.launch("image/*") }, enabled = !busy.value) { Text("更换头像") } }
            // Any error from an earlier attempt is cleared so the sub-page opens clean.
            item { TextButton(onClick = { passwordError.value = null; changing = true }) { Text("修改密码") } }
        }
        message.value?.let { item { Text(it, color = MaterialTheme.colorScheme.primary) } }
        avatarError.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        if (WorkPush.isManager(session)) item(content = ComposableSingletonsAccountScreen.pushSettingsItem)
        // The version line is the manual update check that AppUpdateHost provides.
        item {
            val checkForUpdate = LocalUpdateCheck.current
            // The box makes the whole version item tappable. The item content is invoked with this
            // item's LazyItemScope as its receiver.
            Box(Modifier.clickable(onClick = checkForUpdate)) { ComposableSingletonsAccountScreen.versionItem(this@item) }
        }
        item { OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("退出登录") } }
    }

    val picked = preview.value
    // A non-null preview is what opens the confirm dialog; setting it back to null closes it.
    if (picked != null) {
        // The upload is the image prepareAvatar made, so the preview shows exactly what is sent.
        val image by produceState<ImageBitmap?>(null, picked) {
            // A decode failure yields null, and a null image disables the 使用 button and leaves the
            // dialog body empty.
            value = try { decodeAvatarImage(picked) } catch (_: IllegalArgumentException) { null }
        }
        // Outside taps cannot close the dialog while busy, so an upload in progress keeps its
        // dialog and status.
        AlertDialog(
            onDismissRequest = { if (!busy.value) preview.value = null },
            confirmButton = {
                TextButton(
                    onClick = { image?.let { scope.launch { uploadAvatar(onUploadAvatar, picked, it, busy, avatarError, user, avatar, preview, message) } } },
                    enabled = image != null && !busy.value,
                ) { Text(if (busy.value) "正在上传…" else "使用") }
            },
            dismissButton = {
                TextButton(onClick = { preview.value = null }, enabled = !busy.value, content = ComposableSingletonsAccountScreen.cancelLabel)
            },
            title = ComposableSingletonsAccountScreen.useAvatarTitle,
            text = { image?.let { Image(it, contentDescription = null, modifier = Modifier.size(160.dp).clip(CircleShape), contentScale = ContentScale.Crop) } },
        )
    }
}

/**
 * A masked single-line field filling the width, shared by the three password inputs.
 */
@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}
