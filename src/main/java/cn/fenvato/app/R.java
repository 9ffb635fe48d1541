package cn.fenvato.app;

/**
 * Android resource IDs for the app module.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060039;
    public static int splash_bg = 0x7f060056;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_monochrome = 0x7f0d0002;
    public static int ic_launcher_round = 0x7f0d0003;
  }

  public static final class drawable {
    private drawable() {}

    public static int splash_spin = 0x7f080070;
    public static int splash_spin_00 = 0x7f080071;
    public static int splash_spin_01 = 0x7f080072;
    public static int splash_spin_02 = 0x7f080073;
    public static int splash_spin_03 = 0x7f080074;
    public static int splash_spin_04 = 0x7f080075;
    public static int splash_spin_05 = 0x7f080076;
    public static int splash_spin_06 = 0x7f080077;
    public static int splash_spin_07 = 0x7f080078;
    public static int splash_spin_08 = 0x7f080079;
    public static int splash_spin_09 = 0x7f08007a;
    public static int splash_spin_10 = 0x7f08007b;
    public static int splash_spin_11 = 0x7f08007c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int package_name = 0x7f0e0032;
    public static int title_activity_main = 0x7f0e0035;
    public static int custom_url_scheme = 0x7f0e0025;
  }

  public static final class style {
    private style() {}

    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme = 0x7f0f0005;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110001;
    public static int config = 0x7f110000;
  }
}
