/*
 * Renders a phone-and-SMS-code sign-in form and reports every user action upward through callbacks
 * rather than doing any network work itself. LoginScreen keeps the typed phone, code, invite code,
 * agreement flag and local validation message in remembered state. The caller drives busy,
 * countdown, error and inviteError. The send-code link fires onSendCode only when the phone
 * matches the mobile pattern and no countdown or request is running. The login button validates
 * locally, then hands a LoginInput to onLogin, and AuthField, PolicyLink, AuthText and AuthButton
 * are the small styling wrappers the form is built from.
 */
package com.aldavia.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.aldavia.app.privacy.PolicyText
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace

/**
 * The caller owns request state. busy disables both send-code and login, a countdown above zero
 * blocks resending, error is a server message shown above the fields, and inviteError only tints
 * the invite field. This composable never resets any of them.
 */
@Composable
fun LoginScreen(
    onLogin: (LoginInput) -> Unit,
    onSendCode: (String) -> Unit,
    onPolicy: (PolicyText) -> Unit,
    busy: Boolean = false,
    countdown: Int = 0,
    error: String? = null,
    inviteError: Boolean = false,
) {
    // Form values live only here; the parent sees them solely through the arguments passed to
    // onSendCode and onLogin.
    var phone by remember { mutableStateOf("") }
    var smsCode by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // Holds the local validation message, kept apart from the caller's error. It is recomputed on
    // each login press and cleared whenever the agreement box is toggled.
    var formError by remember { mutableStateOf<String?>(null) }
    val requester = remember { BringIntoViewRequester() }
    // Keyed on error, so the effect reruns and scrolls the message into view each time a different
    // non-null message arrives. The same message sent twice in a row does not re-trigger it, and
    // the requester is attached only while error is non-null.
    LaunchedEffect(error) { if (error != null) requester.bringIntoView() }

    // safeDrawingPadding and imePadding come before verticalScroll, so the scroll viewport shrinks
    // above the system bars and keyboard and content can scroll into the remaining space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.section),
        verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
    ) {
        Spacer(Modifier.height(TpSpace.small))
        TpIcon(TpIcons.BrandCamera, modifier = Modifier.size(TpSpace.touch))
        AuthText("拍见英语", 30, bold = true)
        AuthText("专治会认不会说", 17, Tp.soft)
        Spacer(Modifier.height(TpSpace.tiny))
        AuthText("登录，开始记录你的英语", 14, Tp.soft)

        if (error != null) {
            Box(Modifier.bringIntoViewRequester(requester)) {
                AuthText(error, 13, Tp.brand)
            }
        }

        // Non-digits are dropped and input is capped at 11 characters, so pasting "138-1234-5678"
        // stores "13812345678".
        AuthField(
            "手机号", phone, { phone = it.filter(Char::isDigit).take(11) },
            "请输入手机号", "phone", KeyboardType.Phone, leading = { TpIcon(TpIcons.Phone) },
        )

        // Digits only, capped at 6, which is the exact length the login check demands.
        AuthField(
            "短信验证码", smsCode, { smsCode = it.filter(Char::isDigit).take(6) },
            "6 位验证码", "smsCode", KeyboardType.NumberPassword,
            trailing = {
                val enabled = phone.matches(Regex("1[3-9][0-9]{9}")) && countdown == 0 && !busy
                BasicText(
                    if (countdown > 0) "${countdown}s 后重试" else "获取验证码",
                    modifier = Modifier
                        .clip(RoundedCornerShape(TpSpace.small))
                        .clickable(enabled, role = Role.Button) { onSendCode(phone) }
                        .padding(vertical = TpSpace.compact),
                    style = TextStyle(
                        if (enabled) Tp.brand else Tp.soft,
                        TpFontSize.size13,
                        FontWeight.Bold,
                    ),
                )
            },
        )
        AuthText("验证码短信里会写明「拍见英语snapKnew」", 12, Tp.soft)

        AuthField(
            "内测码 · 首次登录必填", inviteCode,
            { inviteCode = it.uppercase().filter { c -> c in 'A'..'Z' || c in '0'..'9' }.take(8) },
            "8 位大写字母或数字", "inviteCode", KeyboardType.Ascii, inviteError,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(TpMeasure.inset), verticalAlignment = Alignment.Top) {
            // A hand-built checkbox. toggleable supplies checkbox semantics and flips agreed,
            // while the fill colour and tick mark reflect the current value.
            Box(
                modifier = Modifier.size(TpSpace.section).clip(RoundedCornerShape(TpMeasure.tight))
                    .background(if (agreed) Tp.mine else Tp.card)
                    .border(TpMeasure.outline, Tp.line, RoundedCornerShape(TpMeasure.tight))
                    .toggleable(agreed, role = Role.Checkbox) {
                        agreed = it
                        // Clearing here removes the "agree first" prompt as soon as the box is
                        // touched, but it also hides any other pending local message.
                        formError = null
                    },
                contentAlignment = Alignment.Center,
            ) { if (agreed) AuthText("✓", 16, bold = true) }
            Column(verticalArrangement = Arrangement.spacedBy(TpSpace.tiny)) {
                AuthText("我已阅读并同意", 12, Tp.soft)
                Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.tiny), verticalAlignment = Alignment.Top) {
                    PolicyLink("《用户协议》") { onPolicy(PolicyText.TERMS) }
                    PolicyLink("《隐私政策》") { onPolicy(PolicyText.PRIVACY) }
                }
            }
        }
        formError?.let { AuthText(it, 13, Tp.brand) }

        // Disabling the button while busy keeps a second tap from submitting again during a
        // request.
        AuthButton(if (busy) "正在登录…" else "登录", enabled = !busy) {
            // The checks run in order, and only the first failure is stored. If the box is ticked
            // and the phone is valid but the code has 5 digits, the 6-digit message is shown.
            formError = when {
                !agreed -> "请先阅读并同意用户协议和隐私政策"
                !phone.matches(Regex("1[3-9][0-9]{9}")) -> "请输入正确的手机号"
                smsCode.length != 6 -> "请输入 6 位短信验证码"
                else -> null
            }
            // onLogin fires only when all three checks pass. inviteCode is forwarded exactly as
            // filtered, including when it is empty.
            if (formError == null) onLogin(LoginInput(phone, smsCode, inviteCode))
        }
        AuthText("已有账号无需再次填写内测码", 12, Tp.soft)
        Spacer(Modifier.height(TpSpace.small))
    }
}

/**
 * invalid switches both the label and the border to the brand colour. The leading and trailing
 * slots default to empty and sit on either side of a text field that takes the remaining width
 * through weight.
 */
@Composable
private fun AuthField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    tag: String,
    keyboard: KeyboardType,
    invalid: Boolean = false,
    trailing: @Composable () -> Unit = {},
    leading: @Composable () -> Unit = {},
) {
    Column(verticalArrangement = Arrangement.spacedBy(TpSpace.small)) {
        AuthText(label, 12, if (invalid) Tp.brand else Tp.soft, true)
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TpMeasure.cardSmall))
                .background(Tp.card)
                .border(
                    TpSpace.hairline,
                    if (invalid) Tp.brand else Tp.line,
                    RoundedCornerShape(TpMeasure.cardSmall),
                )
                .padding(horizontal = TpSpace.regular),
            horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.weight(1f).heightIn(min = TpMeasure.field).testTag(tag),
                textStyle = TextStyle(Tp.ink, TpFontSize.size16),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboard),
                singleLine = true,
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn beneath the inner field only while value is
                        // empty, so it disappears on the first character and is never part of the
                        // value.
                        if (value.isEmpty()) AuthText(placeholder, 15, Tp.ai)
                        inner()
                    }
                },
            )
            trailing()
        }
    }
}

@Composable
fun PolicyLink(text: String, onClick: () -> Unit) {
    // Because padding follows clickable, the vertical padding lies inside the click area and
    // enlarges the touch target of the underlined link.
    BasicText(
        text,
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick).padding(vertical = TpSpace.tiny),
        style = TextStyle(Tp.ink, TpFontSize.size12, FontWeight.Bold, textDecoration = TextDecoration.Underline),
    )
}

@Composable
fun AuthText(text: String, size: Int = 15, color: Color = Tp.ink, bold: Boolean = false) {
    // size is interpreted as sp, and bold only switches between bold and normal weight.
    BasicText(text, style = TextStyle(color, size.sp, if (bold) FontWeight.Bold else FontWeight.Normal))
}

/**
 * Forwards unchanged to TpButton; secondary defaults to false, which is how the login button uses
 * it.
 */
@Composable
fun AuthButton(text: String, enabled: Boolean = true, secondary: Boolean = false, onClick: () -> Unit) =
    TpButton(text, onClick = onClick, enabled = enabled, secondary = secondary)
