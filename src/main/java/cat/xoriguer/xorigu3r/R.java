package cat.xoriguer.xorigu3r;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_xorigu3r=0x7f07005d;
  }

  public static final class font {
    private font() {}

    public static int rc_bold=0x7f080000;

    public static int rc_regular=0x7f080001;
  }

  public static final class id {
    private id() {}

    public static int imatge=0x7f09005e;
  }

  public static final class layout {
    private layout() {}

    public static int vista=0x7f0c0029;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int accepta=0x7f0e001b;

    public static int act_text=0x7f0e001c;

    public static int act_titol=0x7f0e001d;

    public static int app_name=0x7f0e001f;

    public static int baixant=0x7f0e0020;

    public static int camp_desc1=0x7f0e0028;

    public static int camp_desc2=0x7f0e0029;

    public static int camp_desc3=0x7f0e002a;

    public static int camp_nom1=0x7f0e002b;

    public static int camp_nom2=0x7f0e002c;

    public static int camp_nom3=0x7f0e002d;

    public static int com_text=0x7f0e002e;

    public static int com_titol=0x7f0e002f;

    public static int enganxa=0x7f0e0030;

    public static int enganxa_titol=0x7f0e0031;

    public static int err_codi=0x7f0e0032;

    public static int err_format=0x7f0e0033;

    public static int err_xarxa=0x7f0e0034;

    public static int esborra=0x7f0e0035;

    public static int extensio=0x7f0e0036;

    public static int pantalla_n=0x7f0e0037;

    public static int per_defecte=0x7f0e0038;

    public static int rebut=0x7f0e0039;

    public static int rep_codi=0x7f0e003a;

    public static int rep_text=0x7f0e003b;

    public static int rep_titol=0x7f0e003c;

    public static int subtitol=0x7f0e003f;

    public static int tanca=0x7f0e0040;

    public static int tema=0x7f0e0041;

    public static int tema_dia=0x7f0e0042;

    public static int tema_karoo=0x7f0e0043;

    public static int tema_nit=0x7f0e0044;

    public static int zones=0x7f0e0045;
  }

  public static final class xml {
    private xml() {}

    public static int extension_info=0x7f110000;
  }
}
