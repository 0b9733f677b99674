package com.bririro.player;

public final class R {
  private R() {
  }

  public static final class layout {
    public static int player_surface_view = 2131558500;

    public static int player_texture_view = 2131558501;

    private layout() {
    }
  }
}
