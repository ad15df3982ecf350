package com.aldavia.designsystem;

/**
 * Resource constants for shared design-system resources.
 */
public final class R {
  private R() {
  }

  public static final class font {
    private font() {}

    public static int lora_medium = 2131034113;
    public static int lora_semibold = 2131034114;
    public static int dm_serif_display_regular = 2131034112;
    public static int nunito_extrabold = 2131034115;
    public static int nunito_semibold = 2131034116;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_chevron_left = 2130968615;
  }
}
