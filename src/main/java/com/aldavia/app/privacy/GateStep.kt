/*
 * Two states of the privacy gate: still asking, or consent declined.
 */
package com.aldavia.app.privacy

enum class GateStep {
    ASK,
    DECLINED
}
