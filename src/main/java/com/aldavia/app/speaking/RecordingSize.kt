/*
 * Lists three recording sizes, declared from largest to smallest.
 */
package com.aldavia.app.speaking

enum class RecordingSize { LARGE, MEDIUM, SMALL }
