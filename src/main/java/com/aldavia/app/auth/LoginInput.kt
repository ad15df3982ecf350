package com.aldavia.app.auth

/** What the login form submits: phone, SMS code and the optional invite code (blank when none). */
data class LoginInput(val phone: String, val code: String, val invite: String)
