/*
 * Holds the integer IDs of this app's resources, with one nested class per resource type, so code
 * refers to a color, image, string or theme by field rather than by raw number. The IDs are
 * assigned at build time and can differ between builds. Read them through these fields instead of
 * storing or hard-coding the numbers. Within each class the values rise in the order listed, and
 * no two are equal.
 */
package com.alrivik.posRn;

public final class R {
  /**
   * The private constructor shows that R and its nested classes only group static fields and are
   * never instantiated.
   */
  private R() {}
  /**
   * Color IDs, resolved to an ARGB value through Resources.getColor or ContextCompat.getColor.
   */
  public static final class color {
    private color() {}

    /**
     * The fields are static but not final, so javac does not inline them as constants. They are
     * read at run time and cannot serve as switch case labels.
     */
    public static int colorPrimary = 0x7f060059;
    public static int colorPrimaryDark = 0x7f06005a;
    public static int iconBackground = 0x7f0600eb;
    public static int splashscreen_background = 0x7f060141;
  }
  /**
   * Drawable IDs, passed to getDrawable or to an ImageView's setImageResource.
   */
  public static final class drawable {
    private drawable() {}

    /**
     * Every field here is a drawable-type ID, so getDrawable accepts any of them; passing a string
     * ID to the same call throws Resources.NotFoundException at run time.
     */
    public static int assets_amex = 0x7f080057;
    public static int assets_apple_pay = 0x7f080058;
    public static int assets_bg_payment = 0x7f080059;
    public static int assets_black_card = 0x7f08005a;
    public static int assets_card = 0x7f08005b;
    public static int assets_cash = 0x7f08005c;
    public static int assets_cheque = 0x7f08005d;
    public static int assets_close_popup = 0x7f08005e;
    public static int assets_debit_card = 0x7f08005f;
    public static int assets_debitor = 0x7f080060;
    public static int assets_door_dash = 0x7f080061;
    public static int assets_gift_card = 0x7f080062;
    public static int assets_google_pay = 0x7f080063;
    public static int assets_hanseatic_logo = 0x7f080064;
    public static int assets_ic_blushing_emoji = 0x7f080065;
    public static int assets_ic_wallet_payment = 0x7f080066;
    public static int assets_interac = 0x7f080067;
    public static int assets_maskgroup4x11 = 0x7f080068;
    public static int assets_mastercard = 0x7f080069;
    public static int assets_menu_ottawa = 0x7f08006a;
    public static int assets_more_button = 0x7f08006b;
    public static int assets_paying = 0x7f08006c;
    public static int assets_paypal = 0x7f08006d;
    public static int assets_qrcode = 0x7f08006e;
    public static int assets_reardisplaydecorrightpath = 0x7f08006f;
    public static int assets_skip = 0x7f080070;
    public static int assets_sodexo = 0x7f080071;
    public static int assets_splashhanseatic = 0x7f080072;
    public static int assets_splashhanseatic2 = 0x7f080073;
    public static int assets_splashvega = 0x7f080074;
    public static int assets_uber = 0x7f080075;
    public static int assets_visa = 0x7f080076;
    public static int ic_launcher_background = 0x7f080103;
    public static int merchant_logo = 0x7f080165;
    public static int rn_edit_text_material = 0x7f08017b;
    public static int splashscreen = 0x7f08017c;
    public static int splashscreen_image = 0x7f08017d;
    public static int splashscreen_logo = 0x7f08017e;
    public static int src_components_nativepasscode_assets_arrowdownwhite = 0x7f08017f;
    public static int src_components_nativepasscode_assets_avatar_avatar_1 = 0x7f080180;
    public static int src_components_nativepasscode_assets_avatar_avatar_10 = 0x7f080181;
    public static int src_components_nativepasscode_assets_avatar_avatar_11 = 0x7f080182;
    public static int src_components_nativepasscode_assets_avatar_avatar_12 = 0x7f080183;
    public static int src_components_nativepasscode_assets_avatar_avatar_13 = 0x7f080184;
    public static int src_components_nativepasscode_assets_avatar_avatar_14 = 0x7f080185;
    public static int src_components_nativepasscode_assets_avatar_avatar_15 = 0x7f080186;
    public static int src_components_nativepasscode_assets_avatar_avatar_16 = 0x7f080187;
    public static int src_components_nativepasscode_assets_avatar_avatar_17 = 0x7f080188;
    public static int src_components_nativepasscode_assets_avatar_avatar_18 = 0x7f080189;
    public static int src_components_nativepasscode_assets_avatar_avatar_2 = 0x7f08018a;
    public static int src_components_nativepasscode_assets_avatar_avatar_3 = 0x7f08018b;
    public static int src_components_nativepasscode_assets_avatar_avatar_4 = 0x7f08018c;
    public static int src_components_nativepasscode_assets_avatar_avatar_5 = 0x7f08018d;
    public static int src_components_nativepasscode_assets_avatar_avatar_6 = 0x7f08018e;
    public static int src_components_nativepasscode_assets_avatar_avatar_7 = 0x7f08018f;
    public static int src_components_nativepasscode_assets_avatar_avatar_8 = 0x7f080190;
    public static int src_components_nativepasscode_assets_avatar_avatar_9 = 0x7f080191;
    public static int src_components_nativepasscode_assets_eyeicon = 0x7f080192;
    public static int src_components_nativepasscode_assets_hansel = 0x7f080193;
    public static int src_components_nativepasscode_assets_iconpasscodedeleteicon = 0x7f080194;
    public static int src_components_nativepasscode_assets_iconpasscodeinterneticon = 0x7f080195;
    public static int src_components_nativepasscode_assets_iconpasscodenointerneticon = 0x7f080196;
    public static int src_components_nativepasscode_assets_iconpasscoderepeaticon = 0x7f080197;
    public static int src_components_nativepasscode_assets_passcodeplugin = 0x7f080198;
    public static int src_components_nativepasscode_assets_visibleeyeicon = 0x7f080199;
    public static int src_components_nativepasscodevertical_assets_iconpasscodescreenbariconver1 = 0x7f08019a;
    public static int src_components_nativepasscodevertical_assets_iconpasscodescreennowifiiconver1 = 0x7f08019b;
    public static int src_components_nativepasscodevertical_assets_iconverticalmodewhite = 0x7f08019c;
    public static int src_components_nativepasscodevertical_assets_internet = 0x7f08019d;
    public static int src_components_nativepasscodevertical_assets_passcodeplugin = 0x7f08019e;
  }
  /**
   * Integer resource IDs, read with Resources.getInteger.
   */
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b000d;
  }
  /**
   * Mipmap IDs, loaded like drawables, for example with getDrawable.
   */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
  }
  /**
   * Raw resource IDs; Resources.openRawResource opens each one as an InputStream of the file's
   * bytes, with no parsing.
   */
  public static final class raw {
    private raw() {}

    public static int assets_zips_dist = 0x7f110000;
    public static int keep = 0x7f110009;
  }
  /**
   * String IDs, read with Context.getString or Resources.getString. The ID is the same in every
   * locale, while the returned text follows the device locale.
   */
  public static final class string {
    private string() {}

    public static int APP_DEFAULT_ENTRYPOINT = 0x7f120000;
    public static int APP_FLAVOR = 0x7f120001;
    public static int COUNTRY = 0x7f120002;
    public static int MIN_SDK = 0x7f120003;
    public static int SKIP_IMPORT_USERS = 0x7f120004;
    public static int app_name = 0x7f120032;
    public static int build_config_package = 0x7f120057;
    public static int expo_splash_screen_resize_mode = 0x7f1200ff;
    public static int expo_splash_screen_status_bar_translucent = 0x7f120100;
    /**
     * This IP is a string resource, while the matching port is in the integer class, so each must
     * be read with its own getter.
     */
    public static int react_native_dev_server_ip = 0x7f120983;
  }
  /**
   * Style IDs, applied with Activity.setTheme or referenced as a view's style; setTheme must run
   * before the activity creates its views.
   */
  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f130007;
    public static int ResetEditText = 0x7f1300ff;
    public static int Theme_App_SplashScreen = 0x7f13019e;
  }
  /**
   * XML resource IDs, opened with Resources.getXml as an XmlResourceParser over the compiled file.
   */
  public static final class xml {
    private xml() {}

    public static int device_filter = 0x7f150000;
    public static int file_paths = 0x7f150001;
  }
}
