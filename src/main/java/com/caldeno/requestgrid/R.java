package com.caldeno.requestgrid;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_grid = 0x7f020000;

    private drawable() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f030000;
    public static int device_admin = 0x7f030001;

    private xml() {}
  }
}
