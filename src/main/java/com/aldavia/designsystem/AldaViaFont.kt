package com.aldavia.designsystem

/** The five AldaVia font faces, with their PostScript names and font resources. */
enum class AldaViaFont(val postScriptName: String, val res: Int) {
  /**
   * The PostScript name and the resource are set separately, so changing one face's file or name
   * means updating both.
   */
  NUNITO_SEMIBOLD(postScriptName = "Nunito-SemiBold", res = R.font.nunito_semibold),

  NUNITO_EXTRABOLD(postScriptName = "Nunito-ExtraBold", res = R.font.nunito_extrabold),

  LORA_MEDIUM(postScriptName = "Lora-Medium", res = R.font.lora_medium),

  LORA_SEMIBOLD(postScriptName = "Lora-SemiBold", res = R.font.lora_semibold),

  DM_SERIF_DISPLAY(postScriptName = "DMSerifDisplay-Regular", res = R.font.dm_serif_display_regular),
}
