package com.aldavia.app;

/**
 * Resource constants for the app.
 */
public final class R {
  private R() {
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class color {
    private color() {}

    public static int brand = 2130837506;
    public static int launcher_background = 2130837509;
    public static int paper = 2130837512;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131427331;
  }

  public static final class style {
    private style() {}

    public static int Theme_AldaVia = 2131492871;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131623936;
    public static int data_extraction_rules = 2131623937;
    public static int network_security_config = 2131623938;
    public static int share_paths = 2131623939;
  }

  public static final class drawable {
    private drawable() {}

    public static int a8f4_avatar_cherry = 2130968576;
    public static int a8f4_avatar_david = 2130968577;
    public static int a8f4_avatar_emily = 2130968578;
    public static int a8f4_avatar_luca = 2130968579;
    public static int a8f4_cover_airport_1 = 2130968580;
    public static int a8f4_cover_airport_2 = 2130968581;
    public static int a8f4_cover_airport_3 = 2130968582;
    public static int a8f4_cover_cafe_1 = 2130968583;
    public static int a8f4_cover_cafe_2 = 2130968584;
    public static int a8f4_cover_cafe_3 = 2130968585;
    public static int a8f4_cover_desk_1 = 2130968586;
    public static int a8f4_cover_desk_2 = 2130968587;
    public static int a8f4_cover_food_1 = 2130968588;
    public static int a8f4_cover_food_2 = 2130968589;
    public static int a8f4_cover_gym_1 = 2130968590;
    public static int a8f4_cover_gym_2 = 2130968591;
    public static int a8f4_cover_gym_3 = 2130968592;
    public static int a8f4_cover_home_1 = 2130968593;
    public static int a8f4_cover_home_2 = 2130968594;
    public static int a8f4_cover_home_3 = 2130968595;
    public static int a8f4_cover_others_1 = 2130968596;
    public static int a8f4_cover_others_2 = 2130968597;
    public static int a8f4_cover_supermarket_1 = 2130968598;
    public static int a8f4_cover_supermarket_2 = 2130968599;
    public static int a8f4_cover_supermarket_3 = 2130968600;
    public static int a8f4_cover_travel_1 = 2130968601;
    public static int a8f4_cover_travel_2 = 2130968602;
    public static int a8f4_speaking_bank = 2130968603;
    public static int a8f4_speaking_clinic = 2130968604;
    public static int a8f4_speaking_hotel = 2130968605;
    public static int a8f4_speaking_neighbors = 2130968606;
    public static int a8f4_speaking_standup = 2130968607;
    public static int a8f4_speaking_trade = 2130968608;
    public static int ic_gallery = 2130968616;
    public static int ic_launcher_foreground = 2130968617;
    public static int poster_share_qr = 2130968631;
    public static int weekly_summary_cover = 2130968632;
    public static int weekly_summary_qr = 2130968633;
  }

  public static final class raw {
    private raw() {}

    public static int cherry = 2131361792;
    public static int david = 2131361793;
    public static int emily = 2131361794;
    public static int luca = 2131361795;
    public static int privacy_policy = 2131361796;
    public static int aldavia_ca = 2131361797;
    public static int user_agreement = 2131361798;
  }
}
