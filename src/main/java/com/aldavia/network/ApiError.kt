package com.aldavia.network

/** Error surface of the network client. */
sealed class ApiError(message: String) : Exception(message) {

    /**
     * userMessage gives the same copy whether or not timeout is set.
     */
    class Network(val timeout: Boolean = false) : ApiError("network")

    /** Non-2xx with a stable error envelope; [code] is the server's stable code. */
    class Server(
        val code: Code,
        val retryAfter: Int? = null,
        val consentVersion: String? = null,
        val scope: String? = null,
    ) : ApiError(code.wire)

    class Unexpected(val httpStatus: Int? = null, val retryAfter: Int? = null) : ApiError("unexpected")

    /**
     * A streaming body died mid-flight. Kept apart from the non-streaming reads so it maps
     * to "生成中断，请重试" instead of the generic network copy.
     */
    class Stream(val failure: ApiError) : ApiError("stream_interrupted")

    /** The login information could not be stored securely. */
    class Storage : ApiError("storage")

    /** Stable server error codes; [wire] matches the server's `code` string. */
    enum class Code(val wire: String) {
        /**
         * The when in userMessage is exhaustive over Code, so a new entry must also get a user
         * message there.
         */
        BAD_REQUEST("bad_request"),
        PHOTO_UNKNOWN("photo_unknown"),
        UNAUTHORIZED("unauthorized"),
        CODE_INVALID("code_invalid"),
        INVITE_REQUIRED("invite_required"),
        INVITE_INVALID("invite_invalid"),
        ACCOUNT_DISABLED("account_disabled"),
        CONSENT_REQUIRED("consent_required"),
        CONTENT_BLOCKED("content_blocked"),
        UPGRADE_REQUIRED("upgrade_required"),
        DAILY_LIMIT("daily_limit"),
        RATE_LIMITED("rate_limited"),
        INTERNAL("internal"),
        UPSTREAM("upstream"),
        BUSY("busy"),
    }
}

/**
 * Maps an ApiError to a friendly, actionable Chinese message. Raw server detail is never surfaced
 * to users. [use] picks the SMS / transcribe wording; [dailyPhotoLimit] (from the loaded account)
 * lets daily_limit name the actual N.
 */
fun ApiError.userMessage(use: ErrorUse = ErrorUse.GENERAL, dailyPhotoLimit: Int? = null): String = when (this) {
    is ApiError.Network -> "网络开小差了，请重试"
    is ApiError.Stream -> "生成中断，请重试"
    is ApiError.Storage -> "登录信息无法安全保存，请重试"
    is ApiError.Unexpected -> "出了点问题，请重试"
    is ApiError.Server -> when (code) {
        ApiError.Code.CODE_INVALID -> "验证码不对或已过期"
        ApiError.Code.UNAUTHORIZED -> "登录已失效，请重新登录。如果你在另一台手机上登录过，这台会自动退出"
        ApiError.Code.ACCOUNT_DISABLED -> "账号已被停用，请联系我们"
        ApiError.Code.INVITE_REQUIRED -> "这个手机号还没注册，请填写内测码"
        ApiError.Code.INVITE_INVALID -> "内测码无效或已被使用"
        // TRANSCRIBE is checked first, so it wins even when a dailyPhotoLimit is passed; with a
        // limit of 20 and any other use the copy reads "今天的 20 张已经用完了".
        ApiError.Code.DAILY_LIMIT -> when {
            use == ErrorUse.TRANSCRIBE -> "今天的语音识别额度已用完，明天 0 点恢复"
            dailyPhotoLimit != null -> "今天的 $dailyPhotoLimit 张已经用完了，明天 0 点恢复"
            else -> "今天的识别额度已用完，明天 0 点恢复"
        }
        // The seconds count is shown only for SMS with a retryAfter, so a 30 becomes "请 30 秒后再试";
        // any other case gets the generic throttle copy.
        ApiError.Code.RATE_LIMITED -> if (use == ErrorUse.SMS && retryAfter != null) "发送太频繁，请 ${retryAfter} 秒后再试" else "操作太频繁，请稍后再试"
        // BUSY means the SMS daily send cap only for ErrorUse.SMS; every other use gets the same
        // copy as a network failure.
        ApiError.Code.BUSY -> if (use == ErrorUse.SMS) "今天的验证码发送量已达上限，请明天再试" else "网络开小差了，请重试"
        ApiError.Code.PHOTO_UNKNOWN -> "这张照片还没识别成功，请重新拍一张"
        ApiError.Code.CONTENT_BLOCKED -> "这张照片暂时无法识别，换一张试试"
        ApiError.Code.CONSENT_REQUIRED -> "请阅读并同意当前版本的协议"
        ApiError.Code.UPGRADE_REQUIRED -> "请更新到最新版本"
        ApiError.Code.INTERNAL, ApiError.Code.UPSTREAM -> "网络开小差了，请重试"
        // Never show the raw wire string ("bad_request") to users — map to a generic message.
        ApiError.Code.BAD_REQUEST -> "出了点问题，请重试"
    }
}
