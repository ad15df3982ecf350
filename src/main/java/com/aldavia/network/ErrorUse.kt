/*
 * Lists three constants: GENERAL, SMS and TRANSCRIBE.
 */
package com.aldavia.network

enum class ErrorUse { GENERAL, SMS, TRANSCRIBE }
