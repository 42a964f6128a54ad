/*
 * Holds integer ids for drawable resources as compile-time constants, which Android lookups such
 * as getDrawable(int) accept instead of names. Every field is a public static final int set from a
 * literal, so the Java compiler copies each value into any class that reads it; changing a number
 * here without recompiling those classes leaves them with the old one. The fields are sorted by
 * name, and each value is exactly one more than the field before it, so an id's low bits give its
 * position in the list. Nothing is computed at run time, so there is no shared state and no call
 * order to respect.
 */
package com.welrovex.chaos;

/**
 * Declared final and given only a private constructor, so it serves purely as a namespace for the
 * constants below and can be neither subclassed nor instantiated.
 */
public final class R$drawable {
  /**
   * All ids share the upper half 0x7f08. In the usual Android id form 0xPPTTEEEE, that is package
   * byte 0x7f and type byte 0x08, and the low 16 bits are the entry index, here 0x0006 = 6 for
   * this first field.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080006;
  public static final int abc_action_bar_item_background_material = 0x7f080007;
  public static final int abc_btn_borderless_material = 0x7f080008;
  public static final int abc_btn_check_material = 0x7f080009;
  /**
   * Worked step: this entry is 0x0009 = 9 and the next is 0x000a = 10, so name order and id order
   * agree. Because the values are consecutive, a name placed between two fields has no free number
   * unless every later field is renumbered, and each class that inlined those values must then be
   * recompiled.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000a;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000b;
  public static final int abc_btn_colored_material = 0x7f08000c;
  public static final int abc_btn_default_mtrl_shape = 0x7f08000d;
  public static final int abc_btn_radio_material = 0x7f08000e;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000f;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080010;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080011;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080012;
  public static final int abc_cab_background_internal_bg = 0x7f080013;
  public static final int abc_cab_background_top_material = 0x7f080014;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080015;
  public static final int abc_control_background_material = 0x7f080016;
  public static final int abc_dialog_material_background = 0x7f080017;
  public static final int abc_edit_text_material = 0x7f080018;
  public static final int abc_ic_ab_back_material = 0x7f080019;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001a;
  public static final int abc_ic_clear_material = 0x7f08001b;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001c;
  public static final int abc_ic_go_search_api_material = 0x7f08001d;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001e;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001f;
  public static final int abc_ic_menu_overflow_material = 0x7f080020;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080021;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080022;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080023;
  public static final int abc_ic_search_api_material = 0x7f080024;
  public static final int abc_ic_star_black_16dp = 0x7f080025;
  public static final int abc_ic_star_black_36dp = 0x7f080026;
  public static final int abc_ic_star_black_48dp = 0x7f080027;
  public static final int abc_ic_star_half_black_16dp = 0x7f080028;
  public static final int abc_ic_star_half_black_36dp = 0x7f080029;
  public static final int abc_ic_star_half_black_48dp = 0x7f08002a;
  public static final int abc_ic_voice_search_api_material = 0x7f08002b;
  public static final int abc_item_background_holo_dark = 0x7f08002c;
  public static final int abc_item_background_holo_light = 0x7f08002d;
  public static final int abc_list_divider_material = 0x7f08002e;
  public static final int abc_list_divider_mtrl_alpha = 0x7f08002f;
  public static final int abc_list_focused_holo = 0x7f080030;
  public static final int abc_list_longpressed_holo = 0x7f080031;
  public static final int abc_list_pressed_holo_dark = 0x7f080032;
  public static final int abc_list_pressed_holo_light = 0x7f080033;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080034;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080035;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080036;
  public static final int abc_list_selector_disabled_holo_light = 0x7f080037;
  public static final int abc_list_selector_holo_dark = 0x7f080038;
  public static final int abc_list_selector_holo_light = 0x7f080039;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003a;
  public static final int abc_popup_background_mtrl_mult = 0x7f08003b;
  public static final int abc_ratingbar_indicator_material = 0x7f08003c;
  public static final int abc_ratingbar_material = 0x7f08003d;
  public static final int abc_ratingbar_small_material = 0x7f08003e;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003f;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080040;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080041;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080042;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080043;
  public static final int abc_seekbar_thumb_material = 0x7f080044;
  public static final int abc_seekbar_tick_mark_material = 0x7f080045;
  public static final int abc_seekbar_track_material = 0x7f080046;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f080047;
  public static final int abc_spinner_textfield_background_material = 0x7f080048;
  public static final int abc_switch_thumb_material = 0x7f080049;
  public static final int abc_switch_track_mtrl_alpha = 0x7f08004a;
  public static final int abc_tab_indicator_material = 0x7f08004b;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004c;
  public static final int abc_text_cursor_material = 0x7f08004d;
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08004e;
  public static final int abc_text_select_handle_left_mtrl_light = 0x7f08004f;
  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080050;
  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080051;
  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080052;
  public static final int abc_text_select_handle_right_mtrl_light = 0x7f080053;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080054;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080055;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080056;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080057;
  public static final int abc_textfield_search_material = 0x7f080058;
  public static final int abc_vector_test = 0x7f080059;
  /**
   * Names without a shared prefix start here and continue the same numbering: 0x7f080059 + 1 =
   * 0x7f08005a, so the run is unbroken across blocks.
   */
  public static final int arrow_left_black = 0x7f08005a;
  public static final int arrow_left_white = 0x7f08005b;
  public static final int avd_hide_password = 0x7f08005c;
  public static final int avd_show_password = 0x7f08005d;
  /**
   * A name that is a prefix of another sorts first, so bg_cycle_keybord (0x61) precedes
   * bg_cycle_keybord_click (0x62), as bg_round_connected (0x66) precedes bg_round_connected_new
   * (0x67).
   */
  public static final int bg_cycle_black = 0x7f08005e;
  public static final int bg_cycle_blue = 0x7f08005f;
  public static final int bg_cycle_border_blue = 0x7f080060;
  public static final int bg_cycle_keybord = 0x7f080061;
  public static final int bg_cycle_keybord_click = 0x7f080062;
  public static final int bg_round_ad_skip = 0x7f080063;
  public static final int bg_round_blue = 0x7f080064;
  public static final int bg_round_border_blue = 0x7f080065;
  public static final int bg_round_connected = 0x7f080066;
  public static final int bg_round_connected_new = 0x7f080067;
  public static final int bg_round_expired_tip = 0x7f080068;
  public static final int bg_round_gradient = 0x7f080069;
  public static final int bg_round_gray = 0x7f08006a;
  public static final int bg_round_red = 0x7f08006b;
  public static final int bg_round_version_low = 0x7f08006c;
  public static final int bg_round_white = 0x7f08006d;
  public static final int bg_round_white_xl = 0x7f08006e;
  public static final int bg_white_bottomline = 0x7f08006f;
  public static final int btn_white = 0x7f080070;
  public static final int chaos_loading = 0x7f080071;
  /**
   * Short or unusual names such as this one are used as they stand. Callers reach them only
   * through these fields, so renaming a field breaks every caller at compile time, while
   * renumbering breaks callers that were not rebuilt without any error.
   */
  public static final int chilun = 0x7f080072;
  /**
   * The four numbered entries occupy 0x73 to 0x76 in order, so clean1 + 2 equals clean3 (0x73 + 2
   * = 0x75). That arithmetic holds only while no other name sorts between clean1 and clean4.
   */
  public static final int clean1 = 0x7f080073;
  public static final int clean2 = 0x7f080074;
  public static final int clean3 = 0x7f080075;
  public static final int clean4 = 0x7f080076;
  public static final int clean_cycler = 0x7f080077;
  public static final int clean_ok = 0x7f080078;
  public static final int design_bottom_navigation_item_background = 0x7f080079;
  public static final int design_fab_background = 0x7f08007a;
  public static final int design_ic_visibility = 0x7f08007b;
  public static final int design_ic_visibility_off = 0x7f08007c;
  public static final int design_password_eye = 0x7f08007d;
  public static final int design_snackbar_background = 0x7f08007e;
  public static final int dkplat_logo = 0x7f08007f;
  public static final int ewm = 0x7f080080;
  public static final int ewm_border = 0x7f080081;
  public static final int ewm_scan_border = 0x7f080082;
  /**
   * The ic_mtrl_ entries come before the icon_ entries because '_' (0x5f) sorts below 'o' (0x6f);
   * ordering compares character codes, not whole words.
   */
  public static final int ic_mtrl_chip_checked_black = 0x7f080083;
  public static final int ic_mtrl_chip_checked_circle = 0x7f080084;
  public static final int ic_mtrl_chip_close_circle = 0x7f080085;
  public static final int icon_clock = 0x7f080086;
  public static final int icon_close = 0x7f080087;
  public static final int icon_help_white = 0x7f080088;
  /**
   * migrate_ sorts before migrating because 'e' precedes 'i', so the seven migrate_ entries take
   * 0x89 to 0x8f and migrating takes 0x90.
   */
  public static final int migrate_connected = 0x7f080089;
  public static final int migrate_device = 0x7f08008a;
  public static final int migrate_dialog_top = 0x7f08008b;
  public static final int migrate_finished = 0x7f08008c;
  public static final int migrate_icon = 0x7f08008d;
  public static final int migrate_new = 0x7f08008e;
  public static final int migrate_old = 0x7f08008f;
  public static final int migrating = 0x7f080090;
  public static final int mtrl_snackbar_background = 0x7f080091;
  public static final int mtrl_tabs_default_indicator = 0x7f080092;
  public static final int navigation_empty_icon = 0x7f080093;
  public static final int notification_action_background = 0x7f080094;
  public static final int notification_bg = 0x7f080095;
  public static final int notification_bg_low = 0x7f080096;
  public static final int notification_bg_low_normal = 0x7f080097;
  public static final int notification_bg_low_pressed = 0x7f080098;
  public static final int notification_bg_normal = 0x7f080099;
  public static final int notification_bg_normal_pressed = 0x7f08009a;
  public static final int notification_icon_background = 0x7f08009b;
  public static final int notification_template_icon_bg = 0x7f08009c;
  public static final int notification_template_icon_low_bg = 0x7f08009d;
  public static final int notification_tile_bg = 0x7f08009e;
  public static final int notify_panel_notification_icon_bg = 0x7f08009f;
  public static final int progress_update = 0x7f0800a0;
  public static final int round_status = 0x7f0800a1;
  public static final int round_status_other = 0x7f0800a2;
  public static final int shuiyin = 0x7f0800a3;
  public static final int sjbf = 0x7f0800a4;
  public static final int splash = 0x7f0800a5;
  public static final int style_keyboard = 0x7f0800a6;
  public static final int tip_blue = 0x7f0800a7;
  public static final int tip_yellow = 0x7f0800a8;
  public static final int tooltip_frame_dark = 0x7f0800a9;
  public static final int tooltip_frame_light = 0x7f0800aa;
  public static final int yinying = 0x7f0800ab;
  public static final int zxl_torch_off = 0x7f0800ac;
  public static final int zxl_torch_on = 0x7f0800ad;
  /**
   * This field ends the run at 0x7f0800ae; with the first field at 0x06, the class holds 0xae -
   * 0x06 + 1 = 169 ids with no gaps between them.
   */
  public static final int zxl_torch_selector = 0x7f0800ae;

  /**
   * Private so that no code outside the class can create an instance; every member is static, so
   * an instance would carry nothing.
   */
  private R$drawable() {}
}
