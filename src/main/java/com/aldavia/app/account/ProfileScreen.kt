/*
 * Renders the account profile page in Compose. It shows an avatar block, a card of nickname, phone
 * and registration-date rows, a retry prompt when the shared profile failed to load, and an
 * account-deletion action taken from AccountActions. Tapping the nickname row or the avatar button
 * sets one of two remembered flags, and each flag opens its own dialog. Both dialogs end in the
 * local save function, which calls services.updateProfile in a coroutine, blocks overlapping calls
 * through busy, and closes the dialogs on success or sets the shared error on failure. The profile
 * is read from LocalAppServices.current each time the function composes, not copied into local
 * state.
 */
package com.aldavia.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.aldavia.app.LocalAppServices
import com.aldavia.app.auth.AuthButton
import com.aldavia.app.auth.AuthText
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpHeader
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.persistence.LocalProfile

import java.time.OffsetDateTime

import kotlinx.coroutines.launch

/**
 * actions supplies the phone, the raw createdAt string, its own busy flag and the delete callback,
 * and onBack is handed straight to the header.
 */
@Composable
fun ProfileScreen(
    actions: AccountActions,
    onBack: () -> Unit,
) {
    val services = LocalAppServices.current
    // profile is nullable. While it is null the avatar shows a placeholder, the avatar button is
    // disabled, the nickname row ignores taps, and the save calls inside both dialogs do nothing.
    val profile = services.profile
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }
    var avatarPicker by remember { mutableStateOf(false) }
    var nickname by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // error is shared by both dialogs, so every path that opens a dialog clears it first, which
    // keeps a message from one failed save out of the other dialog.
    var error by remember { mutableStateOf<String?>(null) }

    // The busy check turns repeated taps into no-ops until the launched coroutine ends. The
    // finally block resets busy even if updateProfile throws. nicknameChanged only decides whether
    // the toast is shown.
    fun save(name: String, avatar: String, nicknameChanged: Boolean) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                if (services.updateProfile(name, avatar)) {
                    // Both flags are cleared on success, so whichever dialog started the save
                    // closes.
                    editing = false
                    avatarPicker = false
                    if (nicknameChanged) services.setToast("昵称已更新")
                } else {
                    error = "保存失败，请重试"
                }
            } finally {
                busy = false
            }
        }
    }

    // background comes before safeDrawingPadding, so the colour fills behind the system bars while
    // the scrolling content stays inside the insets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.page),
    ) {
        TpHeader(title = "个人信息", onBack = onBack, backLabel = "返回我的", showBack = true)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = TpSpace.page),
            verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(TpMeasure.profileAvatar)
                    .background(Tp.brandSoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                AuthText(profile?.avatar ?: "…", size = 48)
            }
            AuthButton(
                text = "换个头像",
                enabled = profile != null,
                secondary = true,
            ) {
                error = null
                avatarPicker = true
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Tp.card, TpShape.cardLarge),
        ) {
            AccountRow(
                label = "昵称",
                value = "${profile?.nickname ?: "—"} ›",
                onClick = {
                    if (profile != null) {
                        // The profile's current nickname is copied into the editable field, so the
                        // dialog opens with it and not with a leftover draft.
                        nickname = profile.nickname
                        error = null
                        editing = true
                    }
                },
            )
            AccountRow(label = "手机号", value = actions.phone)
            AccountRow(
                label = "注册时间",
                value = remember(actions.createdAt) {
                    runCatching {
                        OffsetDateTime.parse(actions.createdAt)
                            .atZoneSameInstant(LocalProfile.BEIJING)
                            .toLocalDate()
                            .toString()
                    }.getOrNull() ?: "—"
                },
            )
        }

        // The retry launches loadProfile in this screen's scope without setting busy, so the
        // button itself does not block repeated taps.
        if (services.profileError) {
            AuthText(
                text = "个人信息读取失败，请重试",
                color = Tp.brand,
            )
            AuthButton(text = "重试") {
                scope.launch { services.loadProfile() }
            }
        }

        // The deletion row is enabled by actions.busy, not by the local busy flag, so a profile
        // save in progress does not disable it.
        Box(
            modifier = Modifier
                .testTag("profile-end")
                .fillMaxWidth()
                .clickable(
                    enabled = !actions.busy,
                    role = Role.Button,
                    onClick = actions.onDelete,
                )
                .padding(TpSpace.regular),
            contentAlignment = Alignment.Center,
        ) {
            AuthText(
                text = "注销账号",
                size = 13,
                color = Tp.brand,
            )
        }
    }

    if (editing) {
        // Dismissal by back press or an outside tap is ignored while a save is running, so the
        // dialog cannot be closed while its result is still pending.
        Dialog(onDismissRequest = { if (!busy) editing = false }) {
            Column(
                modifier = Modifier
                    .imePadding()
                    .background(Tp.card, RoundedCornerShape(TpMeasure.cardLarge))
                    .verticalScroll(rememberScrollState())
                    .padding(TpMeasure.cardLarge),
                verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
            ) {
                AuthText(text = "编辑昵称", size = 22, bold = true)
                // trimmed is recomputed on every recomposition. The counter and the empty warning
                // use it, while the length limit acts on the raw text. For example, "  ab  "
                // passes the limit as 6 code points, but the counter shows 2/12.
                val trimmed = nickname.trim()
                BasicTextField(
                    value = nickname,
                    onValueChange = { value ->
                        // Limit the raw input to 12 code points.
                        if (value.codePointCount(0, value.length) <= 12) {
                            // An edit that would go over the limit is dropped whole, pasted text
                            // included. Counting code points makes an emoji made of two chars
                            // count as one.
                            nickname = value
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Tp.paper, RoundedCornerShape(TpSpace.compact))
                        .padding(TpSpace.regular)
                        .testTag("nicknameInput")
                        .semantics { contentDescription = "昵称" },
                    enabled = !busy,
                    textStyle = TextStyle(color = Tp.ink, fontSize = TpFontSize.size18),
                    singleLine = true,
                )
                AuthText(
                    text = "${trimmed.codePointCount(0, trimmed.length)}/12",
                    size = 12,
                    color = Tp.soft,
                )
                // After trim, a blank string is an empty one. This only shows a warning, and
                // whether Save is enabled is decided separately by validNickname.
                if (trimmed.isBlank()) {
                    AuthText(text = "昵称不能为空", size = 13, color = Tp.brand)
                }
                AuthButton(text = "🎲 随机一个", enabled = !busy, secondary = true) {
                    // The field is filled with the nickname of a freshly generated LocalProfile,
                    // and only that nickname is used.
                    nickname = LocalProfile.random().nickname
                }
                error?.let { AuthText(text = it, size = 13, color = Tp.brand) }
                AuthButton(
                    text = "保存",
                    enabled = !busy && LocalProfile.validNickname(nickname),
                ) {
                    // The current avatar is sent unchanged alongside the new name. If profile is
                    // null at tap time, nothing is sent.
                    profile?.let { save(nickname, it.avatar, nicknameChanged = true) }
                }
                AuthButton(text = "取消", enabled = !busy, secondary = true) {
                    editing = false
                }
            }
        }
    }

    if (avatarPicker) {
        Dialog(
            onDismissRequest = { if (!busy) avatarPicker = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Column(
                    modifier = Modifier
                        .background(Tp.paper, TpShape.button)
                        .verticalScroll(rememberScrollState())
                        .padding(TpSpace.page),
                    verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
                ) {
                    AuthText(text = "换个头像", size = 22, bold = true)
                    // chunked(4) builds rows of four, with a shorter last row. Because every cell
                    // has weight(1f), cells in a short row widen: 10 animals give rows of 4, 4 and
                    // 2, and the last two cells each take half the width.
                    LocalProfile.animals.chunked(4).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // choice.first is both the avatar text drawn and the value saved, and
                            // choice.second is only the accessibility description. The border and
                            // the selected state both come from comparing choice.first with the
                            // profile's avatar.
                            row.forEach { choice ->
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .border(
                                            TpMeasure.strongOutline,
                                            if (profile?.avatar == choice.first) {
                                                Tp.brand
                                            } else {
                                                Tp.line
                                            },
                                            TpShape.cardLarge,
                                        )
                                        .clickable(
                                            enabled = !busy,
                                            role = Role.Button,
                                        ) {
                                            profile?.let {
                                                // A tap saves at once with the existing nickname.
                                                // Passing false suppresses the toast, and the picker
                                                // closes through save on success.
                                                save(it.nickname, choice.first, nicknameChanged = false)
                                            }
                                        }
                                        .semantics {
                                            contentDescription = choice.second
                                            selected = profile?.avatar == choice.first
                                        }
                                        .padding(vertical = TpSpace.compact),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    AuthText(text = choice.first, size = 38)
                                }
                            }
                        }
                    }
                    // This is the same shared error the nickname dialog shows, so a failed avatar
                    // save surfaces here until a dialog is opened again.
                    error?.let { AuthText(text = it, size = 13, color = Tp.brand) }
                    AuthButton(text = "取消", enabled = !busy, secondary = true) {
                        avatarPicker = false
                    }
                }
            }
        }
    }
}
