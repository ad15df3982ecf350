package com.aldavia.designsystem

/** Size variants of the AldaVia card surface. */
enum class CardVariant {
  /**
   * Declaration order sets each entry's ordinal and its position in entries.
   */
  Standard,

  Large,

  Small,
}
