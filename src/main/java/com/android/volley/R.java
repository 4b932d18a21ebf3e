package com.android.volley;

/** Helper class for retrieving resources. */
public final class R {

  private R() {}

  /** Helper class for retrieving string resources. */
  public static final class string {

    public static final int auth_failed = 2131820576;
    public static final int generic_error = 2131820622;
    public static final int generic_server_down = 2131820623;
    public static final int generic_server_timeout = 2131820624;
    public static final int no_internet = 2131820701;
    public static final int no_network_connection = 2131820702;
    public static final int parsing_failed = 2131820704;

    private string() {}
  }

  /** Helper class for retrieving color resources. */
  public static final class color {

    public static final int photo_crop_dim_color = 2131100312;
    public static final int photo_crop_highlight_color = 2131100313;
    public static final int solid_black = 2131100334;

    private color() {}
  }

  /** Helper class for retrieving dimension resources. */
  public static final class dimen {

    public static final int photo_preview_size = 2131166359;
    public static final int photo_crop_stroke_width = 2131166357;
    public static final int photo_crop_width = 2131166358;

    private dimen() {}
  }
}
