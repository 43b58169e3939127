/*
 * Holds named int identifiers as public static final fields of a final class with no methods, so
 * callers just read the field they need. Most fields are constant expressions. The compiler copies
 * these into each class that reads them, and reading one does not initialize this class. The
 * fourteen blank finals are filled in by the static initializer instead, which the JVM runs once,
 * the first time the class is initialized. Every field is final, so after that nothing changes,
 * and there is no shared mutable state or required call order.
 */
package app.res;

/**
 * Identifier constants, one per name. Every value is assigned in the declaration or in the static
 * block below. The shown values rise strictly in the order the names sort by character code, so no
 * two constants share a value. The run has gaps, for example from 2131361924 to 2131361932.
 */
public final class ResourceIds {
  
  /**
   * This is the value just below accessibility_custom_action_0, so it directly precedes the
   * numbered block.
   */
  public static final int accessibility_action_clickable_span = 2131361892;
  
  /**
   * The thirty-two custom action ids fill the consecutive values 2131361893 through 2131361924,
   * but in string order: _0, _1, _10 … _19, _2, _20. An index therefore can't be added to _0. For
   * example, _2 is 2131361905, which is _0 plus 12, not plus 2.
   */
  public static final int accessibility_custom_action_0 = 2131361893;
  
  /**
   * _1 follows _0 by exactly one because "1" sorts before "10", so the single-digit names do not
   * form a run of their own.
   */
  public static final int accessibility_custom_action_1 = 2131361894;
  
  /**
   * _10 through _19 take the next ten values, so _1d equals _0 plus 2 plus its last digit d; for
   * example _15 is 2131361893 + 2 + 5 = 2131361900.
   */
  public static final int accessibility_custom_action_10 = 2131361895;
  
  public static final int accessibility_custom_action_11 = 2131361896;
  
  public static final int accessibility_custom_action_12 = 2131361897;
  
  public static final int accessibility_custom_action_13 = 2131361898;
  
  public static final int accessibility_custom_action_14 = 2131361899;
  
  public static final int accessibility_custom_action_15 = 2131361900;
  
  public static final int accessibility_custom_action_16 = 2131361901;
  
  public static final int accessibility_custom_action_17 = 2131361902;
  
  public static final int accessibility_custom_action_18 = 2131361903;
  
  public static final int accessibility_custom_action_19 = 2131361904;
  
  public static final int accessibility_custom_action_2 = 2131361905;
  
  public static final int accessibility_custom_action_20 = 2131361906;
  
  public static final int accessibility_custom_action_21 = 2131361907;
  
  public static final int accessibility_custom_action_22 = 2131361908;
  
  public static final int accessibility_custom_action_23 = 2131361909;
  
  public static final int accessibility_custom_action_24 = 2131361910;
  
  public static final int accessibility_custom_action_25 = 2131361911;
  
  public static final int accessibility_custom_action_26 = 2131361912;
  
  public static final int accessibility_custom_action_27 = 2131361913;
  
  public static final int accessibility_custom_action_28 = 2131361914;
  
  public static final int accessibility_custom_action_29 = 2131361915;
  
  /**
   * _3 comes after _2 and the ten values of _20 to _29, so it is 2131361893 + 23 = 2131361916; _30
   * and _31 then take the next two values.
   */
  public static final int accessibility_custom_action_3 = 2131361916;
  
  public static final int accessibility_custom_action_30 = 2131361917;
  
  public static final int accessibility_custom_action_31 = 2131361918;
  
  /**
   * From _4 on no two-digit names remain, so _4 to _9 are consecutive: _4 is _0 plus 26, and each
   * later one adds one.
   */
  public static final int accessibility_custom_action_4 = 2131361919;
  
  public static final int accessibility_custom_action_5 = 2131361920;
  
  public static final int accessibility_custom_action_6 = 2131361921;
  
  public static final int accessibility_custom_action_7 = 2131361922;
  
  public static final int accessibility_custom_action_8 = 2131361923;
  
  /**
   * _9, at _0 plus 31, closes the block, so each of the thirty-two values from 2131361893 to
   * 2131361924 is used exactly once.
   */
  public static final int accessibility_custom_action_9 = 2131361924;
  
  /**
   * Numbering jumps by eight after the last custom action.
   */
  public static final int action_bar = 2131361932;
  
  public static final int action_bar_activity_content = 2131361933;
  
  public static final int action_bar_container = 2131361934;
  
  public static final int action_bar_root = 2131361935;
  
  public static final int action_bar_spinner = 2131361936;
  
  public static final int action_bar_subtitle = 2131361937;
  
  public static final int action_bar_title = 2131361938;
  
  public static final int action_container = 2131361939;
  
  public static final int action_context_bar = 2131361940;
  
  public static final int action_divider = 2131361941;
  
  public static final int action_image = 2131361942;
  
  public static final int action_menu_divider = 2131361943;
  
  public static final int action_menu_presenter = 2131361944;
  
  public static final int action_mode_bar = 2131361945;
  
  public static final int action_mode_bar_stub = 2131361946;
  
  public static final int action_mode_close_button = 2131361947;
  
  /**
   * action_text jumps from 2131361947 to 2131361957, so the nine values between
   * action_mode_close_button and action_text belong to no shown name.
   */
  public static final int action_text = 2131361957;
  
  public static final int actions = 2131361958;
  
  public static final int activity_chooser_view_content = 2131361959;
  
  public static final int add = 2131361960;
  
  /**
   * alertTitle's capital T plays no part in its place, because the name already differs from add
   * at its second letter.
   */
  public static final int alertTitle = 2131361967;
  
  public static final int async = 2131361979;
  
  public static final int auto = 2131361980;
  
  public static final int blocking = 2131362002;
  
  public static final int bottom = 2131362004;
  
  /**
   * Blank final, set once in the static block. Without a constant initializer this is not a
   * compile-time constant. Other classes read it when they run instead of inlining it, and it
   * can't serve as a switch case label.
   */
  public static final int btn_clear_cookies;
  
  /**
   * buttonPanel follows the blank final btn_clear_cookies, which gets 2131362015 in the static
   * block; "bt" sorts before "bu", so the deferred value is the lower one.
   */
  public static final int buttonPanel = 2131362019;
  
  public static final int center = 2131362044;
  
  public static final int checkbox = 2131362050;
  
  public static final int checked = 2131362051;
  
  public static final int chronometer = 2131362062;
  
  public static final int container = 2131362078;
  
  /**
   * content is a prefix of contentPanel, so it sorts first and takes 2131362080, one below
   * contentPanel.
   */
  public static final int content = 2131362080;
  
  public static final int contentPanel = 2131362081;
  
  public static final int coordinator = 2131362083;
  
  public static final int custom = 2131362090;
  
  public static final int customPanel = 2131362091;
  
  public static final int decor_content_parent = 2131362097;
  
  public static final int default_activity_button = 2131362099;
  
  public static final int design_bottom_sheet = 2131362105;
  
  public static final int design_menu_item_action_area = 2131362106;
  
  public static final int design_menu_item_action_area_stub = 2131362107;
  
  public static final int design_menu_item_text = 2131362108;
  
  public static final int design_navigation_view = 2131362109;
  
  public static final int dialog_button = 2131362113;
  
  public static final int edit_query = 2131362160;
  
  public static final int end = 2131362176;
  
  public static final int expand_activities_button = 2131362204;
  
  public static final int expanded_menu = 2131362205;
  
  public static final int fill = 2131362215;
  
  public static final int filled = 2131362218;
  
  public static final int fixed = 2131362228;
  
  public static final int forever = 2131362234;
  
  public static final int ghost_view = 2131362246;
  
  public static final int group_divider = 2131362253;
  
  public static final int home = 2131362267;
  
  public static final int icon = 2131362274;
  
  public static final int icon_group = 2131362277;
  
  public static final int image = 2131362283;
  
  public static final int info = 2131362296;
  
  public static final int italic = 2131362301;
  
  public static final int item_touch_helper_previous_elevation = 2131362302;
  
  public static final int labeled = 2131362307;
  
  public static final int left = 2131362314;
  
  public static final int line1 = 2131362324;
  
  /**
   * line3 directly follows line1 with no value between them, so no shown name sorts between the
   * two.
   */
  public static final int line3 = 2131362325;
  
  /**
   * listMode comes before list_item because uppercase M (code 77) sorts before underscore (code
   * 95); the same rule puts parentPanel before parent_matrix and titleDividerNoCustom before
   * title_template.
   */
  public static final int listMode = 2131362331;
  
  public static final int list_item = 2131362332;
  
  public static final int masked = 2131362358;
  
  /**
   * The six menu ids below are blank finals with the same rules. They are assigned 2131362396
   * through 2131362403, with values 398 and 399 unused.
   */
  public static final int menu_copy_link;
  
  public static final int menu_forceDark;
  
  public static final int menu_open_with;
  
  public static final int menu_refresh;
  
  public static final int menu_share;
  
  public static final int menu_show_info;
  
  /**
   * message, at 2131362405, is two above menu_show_info's 2131362403 from the static block, so
   * 2131362404 belongs to no shown name.
   */
  public static final int message = 2131362405;
  
  public static final int mini = 2131362407;
  
  public static final int mtrl_child_content_container = 2131362427;
  
  public static final int mtrl_internal_children_alpha_tag = 2131362428;
  
  public static final int multiply = 2131362440;
  
  public static final int navigation_header_container = 2131362481;
  
  public static final int none = 2131362496;
  
  public static final int normal = 2131362497;
  
  public static final int notification_background = 2131362508;
  
  public static final int notification_main_column = 2131362509;
  
  public static final int notification_main_column_container = 2131362510;
  
  public static final int off = 2131362512;
  
  public static final int on = 2131362513;
  
  public static final int outline = 2131362514;
  
  public static final int parallax = 2131362518;
  
  public static final int parentPanel = 2131362520;
  
  public static final int parent_matrix = 2131362522;
  
  public static final int pin = 2131362547;
  
  /**
   * Assigned 2131362583 in the static block, one below progress_circular, so the name order still
   * holds.
   */
  public static final int progress_bar;
  
  public static final int progress_circular = 2131362584;
  
  public static final int progress_horizontal = 2131362585;
  
  public static final int radio = 2131362603;
  
  public static final int right = 2131362624;
  
  public static final int right_icon = 2131362626;
  
  public static final int right_side = 2131362627;
  
  public static final int save_non_transition_alpha = 2131362637;
  
  public static final int screen = 2131362641;
  
  /**
   * These four ids are consecutive, 2131362643 to 2131362646, and ordered I, U, V, then a, since
   * every uppercase letter sorts before every lowercase one.
   */
  public static final int scrollIndicatorDown = 2131362643;
  
  public static final int scrollIndicatorUp = 2131362644;
  
  public static final int scrollView = 2131362645;
  
  public static final int scrollable = 2131362646;
  
  public static final int search_badge = 2131362647;
  
  public static final int search_bar = 2131362648;
  
  public static final int search_button = 2131362649;
  
  public static final int search_close_btn = 2131362650;
  
  public static final int search_edit_frame = 2131362651;
  
  public static final int search_go_btn = 2131362652;
  
  public static final int search_mag_icon = 2131362653;
  
  public static final int search_plate = 2131362654;
  
  public static final int search_src_text = 2131362655;
  
  public static final int search_voice_btn = 2131362656;
  
  public static final int select_dialog_listview = 2131362659;
  
  public static final int selected = 2131362660;
  
  public static final int shortcut = 2131362667;
  
  public static final int snackbar_action = 2131362682;
  
  public static final int snackbar_text = 2131362683;
  
  public static final int spacer = 2131362687;
  
  public static final int split_action_bar = 2131362691;
  
  public static final int src_atop = 2131362695;
  
  public static final int src_in = 2131362696;
  
  public static final int src_over = 2131362697;
  
  public static final int start = 2131362699;
  
  public static final int stretch = 2131362709;
  
  public static final int submenuarrow = 2131362710;
  
  public static final int submit_area = 2131362711;
  
  /**
   * Both subtitle and swipeRefreshLayout are deferred to the static block, but their values still
   * sit between submit_area and tabMode.
   */
  public static final int subtitle;
  
  public static final int swipeRefreshLayout;
  
  /**
   * tabMode's 2131362719 is three above swipeRefreshLayout's 2131362716, and that value appears
   * only in the static block, so checking the order here means reading both places.
   */
  public static final int tabMode = 2131362719;
  
  public static final int tag_accessibility_actions = 2131362722;
  
  public static final int tag_accessibility_clickable_spans = 2131362723;
  
  public static final int tag_accessibility_heading = 2131362724;
  
  public static final int tag_accessibility_pane_title = 2131362725;
  
  /**
   * tag_screen_reader_focusable at 2131362729 sits four above tag_accessibility_pane_title,
   * leaving three values between them unused by shown names.
   */
  public static final int tag_screen_reader_focusable = 2131362729;
  
  public static final int tag_transition_group = 2131362731;
  
  public static final int tag_unhandled_key_event_manager = 2131362732;
  
  public static final int tag_unhandled_key_listeners = 2131362733;
  
  public static final int text = 2131362743;
  
  /**
   * text2 sorts before textSpacerNoButtons because the digit 2 (code 50) is below S (code 83);
   * 2131362745 between them belongs to no shown name.
   */
  public static final int text2 = 2131362744;
  
  public static final int textSpacerNoButtons = 2131362746;
  
  public static final int textSpacerNoTitle = 2131362747;
  
  public static final int textinput_counter = 2131362759;
  
  public static final int textinput_error = 2131362760;
  
  public static final int textinput_helper_text = 2131362761;
  
  public static final int time = 2131362766;
  
  /**
   * Deferred. Its value, 2131362774, lies just below titleDividerNoCustom.
   */
  public static final int title;
  
  public static final int titleDividerNoCustom = 2131362775;
  
  public static final int title_template = 2131362776;
  
  /**
   * Deferred. toolbar and toolbar_header take 2131362784 and 2131362786, leaving 785 unused.
   */
  public static final int toolbar;
  
  public static final int toolbar_header;
  
  /**
   * top at 2131362790 follows toolbar_header's 2131362786 from the static block, because "too"
   * sorts before "top".
   */
  public static final int top = 2131362790;
  
  public static final int topPanel = 2131362791;
  
  public static final int touch_outside = 2131362792;
  
  public static final int transition_current_scene = 2131362795;
  
  public static final int transition_layout_save = 2131362796;
  
  public static final int transition_position = 2131362797;
  
  public static final int transition_scene_layoutid_cache = 2131362798;
  
  public static final int transition_transform = 2131362799;
  
  public static final int unchecked = 2131362806;
  
  public static final int uniform = 2131362807;
  
  public static final int unlabeled = 2131362808;
  
  public static final int up = 2131362810;
  
  public static final int view_offset_helper = 2131362822;
  
  public static final int visible = 2131362828;
  
  /**
   * Deferred. Its value, 2131362832, falls between visible and wrap_content.
   */
  public static final int webView;
  
  /**
   * wrap_content is the highest value shown, six above webView's 2131362832.
   */
  public static final int wrap_content = 2131362838;
  
  static {
    // Each blank final must be assigned exactly once here, or the class does not compile.
    // Constants with initializers are inlined into code that uses them, so changing one means
    // recompiling its users. These deferred ones are not inlined.
    btn_clear_cookies = 2131362015;
    // menu_copy_link and menu_forceDark take consecutive values; the capital D does not affect the
    // order because the names already differ at c versus f.
    menu_copy_link = 2131362396;
    menu_forceDark = 2131362397;
    // menu_open_with jumps from 2131362397 to 2131362400, which is where the two unused values of
    // the menu run fall.
    menu_open_with = 2131362400;
    menu_refresh = 2131362401;
    menu_share = 2131362402;
    menu_show_info = 2131362403;
    // progress_bar is placed one below progress_circular because b sorts before c; assigning a
    // value at or above 2131362584 here would still compile, since the compiler does not check
    // this order.
    progress_bar = 2131362583;
    // subtitle lands one above submit_area's 2131362711, and swipeRefreshLayout's 2131362716
    // leaves 2131362713 to 2131362715 unused by shown names.
    subtitle = 2131362712;
    swipeRefreshLayout = 2131362716;
    // title takes 2131362774, one below titleDividerNoCustom, because a name sorts before any
    // longer name that starts with it.
    title = 2131362774;
    // toolbar is a prefix of toolbar_header, so it gets the lower of their two values.
    toolbar = 2131362784;
    toolbar_header = 2131362786;
    // webView's 2131362832 must stay between visible's 2131362828 and wrap_content's 2131362838 to
    // keep the name order. Because this field is not inlined, classes that read it pick up a
    // change without being recompiled.
    webView = 2131362832;
  }
}
