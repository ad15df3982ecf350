// Stand-in for the SingSound pronunciation SDK (com.constraint.AudioTypeForEvaEnum): the audio container handed to scoring.
package com.constraint

enum class AudioTypeForEvaEnum { WAV }
