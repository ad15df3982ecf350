/*
 * Builds the pronunciation assessors used for speaking. The on-device pipeline wraps an
 * SsoundAssessor in SpeakingDiagnostics.assessor, so its engine also passes through
 * SpeakingDiagnostics.engine. Each scoring outcome is reported as a "pron_assess" telemetry event.
 * The account path takes that pipeline only for an HttpAldaViaApi backend.
 */
package com.aldavia.app.speaking

import android.content.Context
import com.aldavia.app.AppBackend
import com.aldavia.app.AppServices
import com.aldavia.app.privacy.PrivacyConsent
import com.aldavia.app.telemetry.TelemetryRuntime
import com.aldavia.media.AssessmentEngine
import com.aldavia.media.AssessmentWarrant
import com.aldavia.media.PronunciationAssessor
import com.aldavia.media.SsoundAssessor
import com.aldavia.media.SsoundEngine
import com.aldavia.network.HttpAldaViaApi
import com.aldavia.network.SpeakApi
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The on-device pronunciation pipeline: scoring runs on [SsoundEngine], the engine is usable only
 * with privacy consent and while [enteredSpeaking] holds, and warrants are minted through [api].
 */
fun pronunciationAssessor(
    context: Context,
    api: SpeakApi,
    enteredSpeaking: () -> Boolean,
    telemetry: TelemetryRuntime?,
): PronunciationAssessor =
    SpeakingDiagnostics.assessor(
        SsoundAssessor(
            allowed = {
                PrivacyConsent(context).accepted && enteredSpeaking()
            },
            warrant = { forRealtimeSession ->
                val warrant = api.warrant(forRealtimeSession)
                AssessmentWarrant(warrant.appId, warrant.warrantId, warrant.expireAt, warrant.userId)
            },
            engineFactory = { SpeakingDiagnostics.engine(SsoundEngine(context) as AssessmentEngine) },
            event = { mode, ok, errorCode ->
                telemetry?.event(
                    "pron_assess",
                    buildJsonObject {
                        // Every event records mode and ok; with a null telemetry runtime the safe
                        // call makes reporting a no-op.
                        put("mode", mode)
                        put("ok", ok)
                        // The code field appears only on failure with a non-null code: ok=false
                        // with code 7 adds "code": 7, while ok=true with code 7 leaves it out.
                        if (errorCode != null && !ok) put("code", errorCode)
                    },
                )
            },
        ),
    )

/**
 * The assessor for signed-in account users: the on-device pipeline against the HTTP backend,
 * or [AppBackend.speakingAssessor] otherwise.
 */
fun accountAssessor(context: Context, services: AppServices): PronunciationAssessor =
    when (services.api) {
        is HttpAldaViaApi -> {
            // An HTTP backend is expected to come with speaking services; a null services.speaking
            // throws IllegalArgumentException here.
            val speakApi = requireNotNull(services.speaking).api
            // The speaking predicate is fixed to true, so engine use is gated by privacy consent
            // alone.
            pronunciationAssessor(
                context = context, api = speakApi, enteredSpeaking = { true },
                telemetry = services.telemetry,
            )
        }
        else -> AppBackend.speakingAssessor()
    }
