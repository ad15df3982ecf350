package com.aldavia.app.account

import com.aldavia.app.privacy.PolicyText

// View state for the account screen.
class AccountActions(
    val phone: String = "199****0000",
    val photosToday: Int? = 0,
    val photoLimit: Int? = 30,
    val createdAt: String? = "2026-09-23T00:00:00+08:00",
    val busy: Boolean = false,
    val error: String? = null,
    val onPolicy: (PolicyText) -> Unit = {},
    val onLogout: () -> Unit = {},
    val onDelete: () -> Unit = {},
    val onRefresh: () -> Unit = {},
    val speakPercent: Int? = null,
)
