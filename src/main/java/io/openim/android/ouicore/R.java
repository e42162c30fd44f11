package io.openim.android.ouicore;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int anim_fade_in = 2130771980;

    public static int anim_fade_out = 2130771981;

    public static int dialog_enter = 2130772003;

    public static int dialog_exit = 2130772004;

    public static int feedback_enter = 2130772005;

    public static int feedback_exit = 2130772006;

    public static int infinite_rotation = 2130772008;

    public static int loading_orb_pulse = 2130772013;
  }

  public static final class attr {
    private attr() {}

    public static int isClear = 2130969283;

    public static int sBackgroundColorOff = 2130969696;

    public static int sBackgroundColorOn = 2130969697;

    public static int sButtonColor = 2130969698;

    public static int sMargin = 2130969699;

    public static int strokeBackground = 2130969810;

    public static int strokeHeight = 2130969812;

    public static int strokeLength = 2130969813;

    public static int strokePadding = 2130969814;

    public static int strokeWidth = 2130969815;
  }

  public static final class color {
    private color() {}

    public static int black = 2131099710;

    public static int black_overlay = 2131099711;

    public static int bubble = 2131099735;

    public static int bubble2 = 2131099736;

    public static int call_bubble_in_content = 2131099739;

    public static int call_bubble_in_ripple = 2131099740;

    public static int call_bubble_in_surface = 2131099741;

    public static int call_bubble_missed_content = 2131099742;

    public static int call_bubble_out_content = 2131099743;

    public static int call_bubble_out_surface = 2131099744;

    public static int call_card_cancelled_icon = 2131099745;

    public static int call_card_detail = 2131099746;

    public static int call_card_icon = 2131099747;

    public static int call_card_icon_outline = 2131099748;

    public static int call_card_icon_surface = 2131099749;

    public static int call_card_icon_surface_end = 2131099750;

    public static int call_card_missed_detail = 2131099751;

    public static int call_card_missed_icon = 2131099752;

    public static int call_card_missed_icon_surface = 2131099753;

    public static int call_card_missed_icon_surface_end = 2131099754;

    public static int call_card_missed_outline = 2131099755;

    public static int call_card_missed_surface = 2131099756;

    public static int call_card_missed_surface_end = 2131099757;

    public static int call_card_missed_title = 2131099758;

    public static int call_card_outline = 2131099759;

    public static int call_card_ripple = 2131099760;

    public static int call_card_surface = 2131099761;

    public static int call_card_surface_end = 2131099762;

    public static int call_card_time = 2131099763;

    public static int call_card_title = 2131099764;

    public static int cardview_dark_background = 2131099769;

    public static int cardview_light_background = 2131099770;

    public static int chat_compose_outline = 2131099784;

    public static int chat_compose_surface = 2131099785;

    public static int chat_expand_icon = 2131099786;

    public static int chat_expand_label = 2131099787;

    public static int contact_action_disabled_bg = 2131099805;

    public static int contact_action_disabled_outline = 2131099806;

    public static int contact_action_disabled_text = 2131099807;

    public static int control_switch_thumb_checked = 2131099809;

    public static int control_switch_thumb_unchecked = 2131099810;

    public static int control_switch_track_checked = 2131099811;

    public static int control_switch_track_unchecked = 2131099812;

    public static int conversation_action_accent = 2131099813;

    public static int conversation_action_bubble_outline = 2131099814;

    public static int conversation_action_danger = 2131099815;

    public static int conversation_action_handle = 2131099816;

    public static int conversation_action_icon_surface = 2131099817;

    public static int conversation_action_scrim = 2131099818;

    public static int conversation_action_tile_pressed = 2131099819;

    public static int conversation_action_tile_surface = 2131099820;

    public static int conversation_connection_text = 2131099821;

    public static int conversation_folder_tab_selected_bg = 2131099822;

    public static int conversation_folder_tab_selected_text = 2131099823;

    public static int conversation_receipt_blue = 2131099836;

    public static int danger_surface = 2131099844;

    public static int def_bg = 2131099845;

    public static int dialog_progress_bg = 2131099889;

    public static int divider_soft = 2131099896;

    public static int file_card_action_icon = 2131099917;

    public static int file_card_action_surface = 2131099918;

    public static int file_card_failed = 2131099919;

    public static int file_card_icon_surface = 2131099920;

    public static int file_card_outline = 2131099921;

    public static int file_card_own_outline = 2131099922;

    public static int file_card_own_surface = 2131099923;

    public static int file_card_progress = 2131099924;

    public static int file_card_progress_track = 2131099925;

    public static int file_card_surface = 2131099926;

    public static int fixed_black = 2131099927;

    public static int fixed_white = 2131099928;

    public static int gray = 2131099937;

    public static int img_bg = 2131099941;

    public static int in_app_banner_accent = 2131099942;

    public static int in_app_banner_avatar_surface = 2131099943;

    public static int in_app_banner_outline = 2131099944;

    public static int in_app_banner_surface = 2131099945;

    public static int in_app_banner_surface_end = 2131099946;

    public static int in_app_banner_text = 2131099947;

    public static int in_app_banner_time = 2131099948;

    public static int in_app_banner_title = 2131099949;

    public static int in_app_reply_surface = 2131099950;

    public static int light_blue_600 = 2131099957;

    public static int light_blue_900 = 2131099958;

    public static int light_blue_A200 = 2131099959;

    public static int light_blue_A400 = 2131099960;

    public static int loading_background_bottom = 2131099961;

    public static int loading_background_top = 2131099962;

    public static int loading_badge_bg = 2131099963;

    public static int loading_badge_text = 2131099964;

    public static int loading_border = 2131099965;

    public static int loading_brand_accent = 2131099966;

    public static int loading_brand_accent_edge = 2131099967;

    public static int loading_brand_accent_soft = 2131099968;

    public static int loading_glow_center = 2131099969;

    public static int loading_glow_edge = 2131099970;

    public static int loading_overlay = 2131099971;

    public static int loading_ring_end = 2131099972;

    public static int loading_ring_plate = 2131099973;

    public static int loading_ring_plate_border = 2131099974;

    public static int loading_ring_shadow_center = 2131099975;

    public static int loading_ring_shadow_edge = 2131099976;

    public static int loading_ring_start = 2131099977;

    public static int loading_ring_track = 2131099978;

    public static int loading_subtitle = 2131099979;

    public static int loading_surface_bottom = 2131099980;

    public static int loading_surface_top = 2131099981;

    public static int loading_title = 2131099982;

    public static int loading_track = 2131099983;

    public static int location_activity_accent = 2131099984;

    public static int location_activity_action = 2131099985;

    public static int location_activity_outline = 2131099986;

    public static int location_activity_secondary = 2131099987;

    public static int location_activity_surface = 2131099988;

    public static int location_activity_text = 2131099989;

    public static int location_card_accent = 2131099990;

    public static int location_card_accent_soft = 2131099991;

    public static int location_card_active_outline = 2131099992;

    public static int location_card_ended = 2131099993;

    public static int location_card_ended_outline = 2131099994;

    public static int location_card_ended_soft = 2131099995;

    public static int location_record_outline = 2131099996;

    public static int location_record_surface = 2131099997;

    public static int location_search = 2131099998;

    public static int location_surface = 2131099999;

    public static int message_bubble_in = 2131100486;

    public static int message_bubble_out = 2131100487;

    public static int message_link_in = 2131100488;

    public static int message_link_out = 2131100489;

    public static int message_meta = 2131100490;

    public static int message_notice_surface = 2131100491;

    public static int message_popup_danger = 2131100492;

    public static int message_popup_danger_ripple = 2131100493;

    public static int message_popup_icon = 2131100494;

    public static int message_popup_icon_surface = 2131100495;

    public static int message_popup_outline = 2131100496;

    public static int message_popup_ripple = 2131100497;

    public static int message_popup_scrim = 2131100498;

    public static int message_popup_surface = 2131100499;

    public static int message_popup_text = 2131100500;

    public static int message_quote_in_accent = 2131100501;

    public static int message_quote_in_surface = 2131100502;

    public static int message_quote_out_accent = 2131100503;

    public static int message_quote_out_surface = 2131100504;

    public static int message_selection_surface = 2131100505;

    public static int message_text_in = 2131100506;

    public static int message_text_out = 2131100507;

    public static int message_time_in = 2131100508;

    public static int message_time_on_color = 2131100509;

    public static int message_time_out = 2131100510;

    public static int modern_action_text = 2131100513;

    public static int multi_action_danger_icon = 2131100569;

    public static int multi_action_danger_surface = 2131100570;

    public static int multi_action_normal_icon = 2131100571;

    public static int multi_action_normal_surface = 2131100572;

    public static int multi_action_warning_icon = 2131100573;

    public static int multi_action_warning_surface = 2131100574;

    public static int new_message_indicator_end = 2131100575;

    public static int new_message_indicator_outline = 2131100576;

    public static int new_message_indicator_start = 2131100577;

    public static int official_badge_check = 2131100581;

    public static int official_badge_gradient_center = 2131100582;

    public static int official_badge_gradient_end = 2131100583;

    public static int official_badge_gradient_start = 2131100584;

    public static int official_badge_icon = 2131100585;

    public static int official_badge_outline = 2131100586;

    public static int official_badge_surface = 2131100587;

    public static int official_badge_text = 2131100588;

    public static int on_theme = 2131100589;

    public static int page_bg = 2131100590;

    public static int primary_action_bg = 2131100610;

    public static int primary_action_text = 2131100611;

    public static int purple_200 = 2131100663;

    public static int purple_500 = 2131100664;

    public static int purple_700 = 2131100665;

    public static int search_highlight = 2131100668;

    public static int status_online = 2131100679;

    public static int surface_card = 2131100680;

    public static int surface_elevated = 2131100681;

    public static int surface_input = 2131100682;

    public static int surface_muted = 2131100683;

    public static int surface_outline = 2131100684;

    public static int teal_200 = 2131100691;

    public static int teal_700 = 2131100692;

    public static int text_muted = 2131100694;

    public static int theme = 2131100695;

    public static int theme_bg = 2131100696;

    public static int theme_bg2 = 2131100697;

    public static int txt_black = 2131100700;

    public static int txt_grey = 2131100701;

    public static int txt_shallow = 2131100702;

    public static int txt_shallow2 = 2131100703;

    public static int txt_shallow_33 = 2131100704;

    public static int txt_warning = 2131100705;

    public static int warning_outline = 2131100731;

    public static int warning_surface = 2131100732;

    public static int warning_text = 2131100733;

    public static int white = 2131100734;
  }

  public static final class dimen {
    private dimen() {}

    public static int avatar_size = 2131165266;

    public static int avatar_size2 = 2131165267;

    public static int button_h = 2131165268;

    public static int button_height = 2131165269;

    public static int comm_title_high = 2131165276;

    public static int content_gap_small = 2131165284;

    public static int description_txt = 2131165288;

    public static int floating_bottom_bar_space = 2131165392;

    public static int gudieview_heigh = 2131165394;

    public static int gudieview_width = 2131165395;

    public static int main_body = 2131165700;

    public static int main_body2 = 2131165701;

    public static int min_txt = 2131165739;

    public static int msg_max_width = 2131165740;

    public static int msg_min_height = 2131165741;

    public static int msg_min_width = 2131165742;

    public static int ongoing_call_capsule_height = 2131165953;

    public static int page_bottom_space = 2131165954;

    public static int page_card_gap = 2131165955;

    public static int page_horizontal_space = 2131165956;

    public static int page_section_gap = 2131165957;

    public static int settings_row_height = 2131165967;

    public static int settings_row_min_height = 2131165968;

    public static int tab_txt = 2131165976;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_dialog_progress = 2131231002;

    public static int bg_edit_vercode = 2131231019;

    public static int bg_in_app_message_avatar = 2131231040;

    public static int bg_in_app_message_banner_content = 2131231041;

    public static int bg_in_app_message_dot = 2131231042;

    public static int bg_in_app_reply_action = 2131231043;

    public static int bg_in_app_reply_input = 2131231044;

    public static int bg_in_app_reply_send = 2131231045;

    public static int bg_loading_badge = 2131231046;

    public static int bg_loading_card = 2131231047;

    public static int bg_loading_fullscreen = 2131231048;

    public static int bg_loading_glow_large = 2131231049;

    public static int bg_loading_glow_small = 2131231050;

    public static int bg_loading_halo = 2131231051;

    public static int bg_loading_ring_plate = 2131231052;

    public static int bg_loading_ring_shadow = 2131231053;

    public static int bg_location_control = 2131231054;

    public static int bg_location_grip = 2131231055;

    public static int bg_location_search = 2131231056;

    public static int bg_location_send = 2131231057;

    public static int bg_location_sheet = 2131231058;

    public static int bg_map_center_target = 2131231084;

    public static int bg_media_picker_album_item = 2131231085;

    public static int bg_media_picker_album_title = 2131231086;

    public static int bg_media_picker_select_badge = 2131231087;

    public static int bg_media_picker_send_disabled = 2131231088;

    public static int bg_media_picker_send_enabled = 2131231089;

    public static int bg_media_picker_sheet_handle = 2131231090;

    public static int bg_modern_action_primary = 2131231097;

    public static int bg_modern_action_secondary = 2131231098;

    public static int bg_modern_dialog = 2131231099;

    public static int bg_modern_dialog_input = 2131231100;

    public static int bg_modern_dialog_window = 2131231101;

    public static int bg_official_account_badge = 2131231117;

    public static int bg_photograph_album_sheet = 2131231132;

    public static int bg_search_field = 2131231143;

    public static int bg_user_official_badge = 2131231149;

    public static int bg_user_status_dot_offline = 2131231150;

    public static int bg_user_status_dot_online = 2131231151;

    public static int bg_user_status_offline = 2131231152;

    public static int bg_user_status_online = 2131231153;

    public static int ic_call_capsule_answer = 2131231628;

    public static int ic_call_capsule_mic = 2131231629;

    public static int ic_call_capsule_mic_off = 2131231630;

    public static int ic_call_capsule_reject = 2131231631;

    public static int ic_call_capsule_speaker = 2131231632;

    public static int ic_call_capsule_speaker_off = 2131231633;

    public static int ic_in_app_banner_chevron = 2131231697;

    public static int ic_in_app_reply_close = 2131231698;

    public static int ic_in_app_reply_send = 2131231699;

    public static int ic_location_pin = 2131231703;

    public static int ic_location_record_pin = 2131231704;

    public static int ic_location_selected = 2131231705;

    public static int ic_media_picker_album_check = 2131231720;

    public static int ic_media_picker_back = 2131231721;

    public static int ic_media_picker_chevron = 2131231722;

    public static int ic_notification_app_logo = 2131231758;

    public static int ic_notification_incoming_call = 2131231761;

    public static int ic_notification_rallevik = 2131231762;

    public static int ic_notification_message = 2131231763;

    public static int ic_official_shield_check = 2131231764;

    public static int ic_receipt_delivered = 2131231773;

    public static int ic_receipt_read = 2131231774;

    public static int progress_style = 2131231861;

    public static int selector_btn_theme = 2131231925;

    public static int selector_checkbox = 2131231928;

    public static int selector_guide_bg = 2131231931;

    public static int shape_guide_bg_defaut = 2131231943;

    public static int shape_guide_bg_focus = 2131231944;

    public static int sty_radius_10_aa666666 = 2131231946;

    public static int sty_radius_10_black = 2131231947;

    public static int sty_radius_10_white = 2131231948;

    public static int sty_radius_1_stroke = 2131231949;

    public static int sty_radius_25_bottom_white = 2131231950;

    public static int sty_radius_30_29e3a0 = 2131231951;

    public static int sty_radius_30_red = 2131231952;

    public static int sty_radius_3_66000000 = 2131231953;

    public static int sty_radius_3_ff0089ff = 2131231954;

    public static int sty_radius_3_ffffb300 = 2131231955;

    public static int sty_radius_3_stroke_418ae5 = 2131231956;

    public static int sty_radius_3_stroke_ffc7c7c8 = 2131231957;

    public static int sty_radius_4_33shallow = 2131231958;

    public static int sty_radius_4_666666 = 2131231959;

    public static int sty_radius_4_bubble2 = 2131231960;

    public static int sty_radius_4_f0f0f0 = 2131231961;

    public static int sty_radius_4_f0f6ff = 2131231962;

    public static int sty_radius_4_fff1f7ff = 2131231963;

    public static int sty_radius_4_shallow = 2131231964;

    public static int sty_radius_4_white = 2131231965;

    public static int sty_radius_6_000000 = 2131231966;

    public static int sty_radius_6_330089ff = 2131231967;

    public static int sty_radius_6_33warning = 2131231968;

    public static int sty_radius_6_black = 2131231969;

    public static int sty_radius_6_e8eaef = 2131231970;

    public static int sty_radius_6_eeeeee = 2131231971;

    public static int sty_radius_6_ff0089ff = 2131231972;

    public static int sty_radius_6_red = 2131231973;

    public static int sty_radius_6_stroke_418ae5 = 2131231974;

    public static int sty_radius_6_stroke_e6e6e6 = 2131231975;

    public static int sty_radius_6_tr_stroke_e6e6e6 = 2131231976;

    public static int sty_radius_6_warning = 2131231977;

    public static int sty_radius_6_white = 2131231978;

    public static int sty_radius_8_a2c9f8 = 2131231979;

    public static int sty_radius_8_fddfa1 = 2131231980;

    public static int sty_radius_max_10cc64 = 2131231981;

    public static int sty_radius_max_ff999999 = 2131231982;

    public static int sty_top_radius_30_white = 2131231989;
  }

  public static final class id {
    private id() {}

    public static int right = 2131363254;

    public static int top = 2131363559;

    public static int bottom = 2131362075;

    public static int setTop = 2131363373;

    public static int size = 2131363390;

    public static int searchView = 2131363326;

    public static int mapView = 2131362858;

    public static int locationPlaceholder = 2131362824;

    public static int locationProgress = 2131362825;

    public static int mapPane = 2131362857;

    public static int locationManual = 2131362823;

    public static int locationStatusDetail = 2131362827;

    public static int locationStatusTitle = 2131362828;

    public static int locationRetry = 2131362826;

    public static int roller = 2131363282;

    public static int centerTarget = 2131362169;

    public static int locationAction = 2131362822;

    public static int sheetDrag = 2131363379;

    public static int scrollView = 2131363311;

    public static int name = 2131362987;

    public static int description = 2131362375;

    public static int avatar = 2131362047;

    public static int title = 2131363547;

    public static int identity = 2131362672;

    public static int back = 2131362056;

    public static int txt = 2131363590;

    public static int badge = 2131362061;

    public static int webView = 2131363663;

    public static int cancel = 2131362140;

    public static int searchCard = 2131363317;

    public static int searchInput = 2131363322;

    public static int searchAction = 2131363315;

    public static int searchClear = 2131363318;

    public static int callCapsuleSurface = 2131362116;

    public static int callCapsulePulse = 2131362112;

    public static int callCapsuleAvatar = 2131362107;

    public static int callCapsuleDetails = 2131362108;

    public static int callCapsulePeerName = 2131362111;

    public static int callCapsuleStatus = 2131362115;

    public static int callCapsuleSpeaker = 2131362113;

    public static int callCapsuleSpeakerIcon = 2131362114;

    public static int callCapsuleMicrophone = 2131362109;

    public static int callCapsuleMicrophoneIcon = 2131362110;

    public static int selectionCard = 2131363361;

    public static int selectionTitle = 2131363364;

    public static int selectedCheck = 2131363359;

    public static int selectionCoordinate = 2131363362;

    public static int selectionRow = 2131363363;

    public static int more = 2131362949;

    public static int lastMsg = 2131362771;

    public static int time = 2131363540;

    public static int inAppMessageAvatar = 2131362699;

    public static int inAppMessageHeader = 2131362701;

    public static int inAppMessagePreview = 2131362702;

    public static int inAppMessageTitle = 2131362705;

    public static int inAppMessageTime = 2131362704;

    public static int inAppMessageReply = 2131362703;

    public static int inAppMessageClose = 2131362700;

    public static int inAppReplyComposer = 2131362706;

    public static int inAppReplyStatus = 2131362709;

    public static int inAppReplyInput = 2131362707;

    public static int inAppReplySend = 2131362708;

    public static int deliveryReceipt = 2131362371;

    public static int clearIv = 2131362266;

    public static int area_outside = 2131361985;

    public static int noDisturbIc = 2131363016;

    public static int noDisturbTips = 2131363017;

    public static int parent = 2131363080;

    public static int editText = 2131362427;

    public static int progressBar = 2131363159;

    public static int img = 2131362694;

    public static int divider = 2131362397;

    public static int voiceCall = 2131363642;

    public static int addFriend = 2131361949;

    public static int expand = 2131362526;

    public static int img2 = 2131362695;

    public static int deleteFriend = 2131362370;

    public static int indicator = 2131362715;

    public static int selectedNum = 2131363360;

    public static int confirm = 2131362286;

    public static int albumActionCard = 2131361961;

    public static int loading_shadow = 2131362818;

    public static int submit = 2131363466;

    public static int tips = 2131363544;

    public static int nickName = 2131363013;

    public static int recyclerview = 2131363225;

    public static int menu = 2131362909;

    public static int onlineBadge = 2131363063;

    public static int statusDot = 2131363455;

    public static int officialBadge = 2131363049;

    public static int select = 2131363353;

    public static int content = 2131362300;

    public static int item = 2131362745;

    public static int sure = 2131363472;

    public static int dialog_title = 2131362385;

    public static int dialog_info = 2131362384;

    public static int menu1 = 2131362910;

    public static int menu2 = 2131362912;

    public static int menu3 = 2131362914;

    public static int menu4 = 2131362915;

    public static int menu5 = 2131362916;

    public static int selectNum = 2131363355;

    public static int recyclerView = 2131363222;

    public static int roller2 = 2131363283;

    public static int layout = 2131362773;

    public static int more2 = 2131362950;

    public static int progress = 2131363158;

    public static int searchEmpty = 2131363320;

    public static int searchResultCard = 2131363324;

    public static int searchResultList = 2131363325;

    public static int selectLy = 2131363354;

    public static int single = 2131363388;

    public static int subtitle = 2131363468;

    public static int timeWrap = 2131363542;
  }

  public static final class layout {
    private layout() {}

    public static int often_recycler_view = 2131558713;

    public static int transparent_dialog = 2131558745;

    public static int activity_amap_location = 2131558436;

    public static int activity_comm_search = 2131558446;

    public static int activity_single_modify = 2131558498;

    public static int activity_web_view = 2131558502;

    public static int dialog_forward = 2131558537;

    public static int dialog_photograph_album = 2131558547;

    public static int dialog_progress = 2131558548;

    public static int item_file2 = 2131558596;

    public static int item_group_show = 2131558599;

    public static int item_img_txt = 2131558601;

    public static int item_img_txt_right = 2131558602;

    public static int item_label_member = 2131558603;

    public static int item_map_search_result = 2131558606;

    public static int item_psrson_select = 2131558611;

    public static int item_psrson_sticky = 2131558612;

    public static int item_search_title = 2131558614;

    public static int layout_bottompop_v3 = 2131558618;

    public static int layout_burn_after_reading = 2131558619;

    public static int layout_chat_history_item = 2131558620;

    public static int layout_common_dialog = 2131558624;

    public static int layout_contact_item = 2131558625;

    public static int layout_label_item = 2131558628;

    public static int layout_member_action = 2131558630;

    public static int layout_pop_selected_friends = 2131558637;

    public static int layout_search = 2131558640;

    public static int layout_selected_friends = 2131558642;

    public static int view_dividing_line = 2131558762;

    public static int view_back = 2131558758;

    public static int view_badge = 2131558759;

    public static int view_dividing_line_verticle = 2131558763;

    public static int view_image = 2131558764;

    public static int view_often_title = 2131558768;

    public static int view_in_app_message_banner = 2131558765;

    public static int view_ongoing_call_capsule = 2131558769;

    public static int view_recycler_view = 2131558770;

    public static int view_select_image = 2131558772;

    public static int view_swipe_recycler_view = 2131558773;

    public static int view_waitdilog = 2131558775;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic__copy = 2131755012;

    public static int ic__mic_off = 2131755013;

    public static int ic__mic_on = 2131755014;

    public static int ic__tree = 2131755015;

    public static int ic_add = 2131755016;

    public static int ic_add3 = 2131755017;

    public static int ic_add_big2 = 2131755019;

    public static int ic_add_big3 = 2131755020;

    public static int ic_add_friend = 2131755022;

    public static int ic_angle_mark = 2131755024;

    public static int ic_apple_null = 2131755027;

    public static int ic_back2 = 2131755030;

    public static int ic_blue_phone = 2131755031;

    public static int ic_call_white = 2131755044;

    public static int ic_chat_file = 2131755051;

    public static int ic_chat_photo = 2131755056;

    public static int ic_chat_shoot = 2131755057;

    public static int ic_check_select = 2131755061;

    public static int ic_check_unselect = 2131755062;

    public static int ic_close = 2131755063;

    public static int ic_close2 = 2131755064;

    public static int ic_close3 = 2131755065;

    public static int ic_close4 = 2131755066;

    public static int ic_down_arrow2 = 2131755075;

    public static int ic_file_download = 2131755095;

    public static int ic_file_download_pause2 = 2131755096;

    public static int ic_file_excel = 2131755097;

    public static int ic_file_mask = 2131755098;

    public static int ic_file_pdf = 2131755099;

    public static int ic_file_ppt = 2131755100;

    public static int ic_file_unknown = 2131755101;

    public static int ic_file_word = 2131755102;

    public static int ic_file_zip = 2131755103;

    public static int ic_group = 2131755114;

    public static int ic_label = 2131755120;

    public static int ic_more = 2131755129;

    public static int ic_my2 = 2131755131;

    public static int ic_my_friend = 2131755132;

    public static int ic_my_group = 2131755133;

    public static int ic_net_excellent = 2131755135;

    public static int ic_net_good = 2131755136;

    public static int ic_net_poor = 2131755137;

    public static int ic_not_msg = 2131755138;

    public static int ic_online = 2131755140;

    public static int ic_qrcode = 2131755144;

    public static int ic_right = 2131755146;

    public static int ic_right2 = 2131755147;

    public static int ic_scan_it = 2131755148;

    public static int ic_search = 2131755149;

    public static int ic_search2 = 2131755150;

    public static int ic_tick = 2131755156;

    public static int ic_tools_video_call = 2131755157;

    public static int ic_top_right = 2131755158;

    public static int ic_triangle = 2131755159;

    public static int ic_triangle_red = 2131755160;

    public static int ic_un_newsletter = 2131755161;

    public static int ic_video_call = 2131755162;

    public static int ic_video_pause = 2131755163;

    public static int ic_video_s2 = 2131755164;

    public static int ic_voice_call = 2131755165;

    public static int ic_voice_s1 = 2131755166;

    public static int ic_white_down = 2131755167;

    public static int ic_work_moments = 2131755169;

    public static int ic_zoom_out = 2131755170;
  }

  public static final class plurals {
    private plurals() {}

    public static int chat_group_members_count = 2131820548;

    public static int contact_friend_count = 2131820551;

    public static int contact_group_count = 2131820552;

    public static int contact_total_count = 2131820553;

    public static int group_read_short = 2131820565;

    public static int group_search_total = 2131820566;

    public static int live_location_updated_hours = 2131820567;

    public static int live_location_updated_minutes = 2131820568;

    public static int media_picker_partial_failed = 2131820569;

    public static int recommend_who_to_friends = 2131820574;

    public static int rich_media_items = 2131820575;

    public static int select_tips = 2131820576;

    public static int selected_group_tips = 2131820577;

    public static int selected_tips = 2131820578;

    public static int share_location_members = 2131820579;

    public static int tal_num_photo = 2131820581;
  }

  public static final class raw {
    private raw() {}

    public static int message_ring = 2131886125;
  }

  public static final class string {
    private string() {}

    public static int Fail = 2131951616;

    public static int Invitation_succeeded = 2131951617;

    public static int Invite_a_audio_call = 2131951618;

    public static int Invite_a_video_call = 2131951619;

    public static int Invite_to_the_group = 2131951620;

    public static int Invite_you_join = 2131951621;

    public static int Muted_group = 2131951622;

    public static int NickName = 2131951623;

    public static int Select_friends = 2131951624;

    public static int Select_group = 2131951625;

    public static int Web = 2131951626;

    public static int _10_minutes = 2131951627;

    public static int _12_hour = 2131951628;

    public static int _1_day = 2131951629;

    public static int _1_hour = 2131951630;

    public static int a_message_is_received = 2131951631;

    public static int a_person_at_you = 2131951632;

    public static int about_us = 2131951660;

    public static int about_who = 2131951661;

    public static int about_you = 2131951662;

    public static int accept = 2131951663;

    public static int accessibility_add = 2131951664;

    public static int accessibility_app_logo = 2131951665;

    public static int accessibility_back = 2131951666;

    public static int accessibility_clear_input = 2131951667;

    public static int accessibility_close = 2131951668;

    public static int accessibility_current_location = 2131951669;

    public static int accessibility_edit = 2131951670;

    public static int accessibility_hold_to_talk = 2131951671;

    public static int accessibility_image = 2131951672;

    public static int accessibility_loading = 2131951673;

    public static int accessibility_message_image = 2131951674;

    public static int accessibility_message_not_disturb = 2131951675;

    public static int accessibility_microphone_muted = 2131951676;

    public static int accessibility_more_options = 2131951677;

    public static int accessibility_more_or_send = 2131951678;

    public static int accessibility_pinned = 2131951679;

    public static int accessibility_play_video = 2131951680;

    public static int accessibility_refresh = 2131951681;

    public static int accessibility_search = 2131951682;

    public static int accessibility_selected = 2131951683;

    public static int accessibility_send_failed = 2131951684;

    public static int accessibility_video = 2131951685;

    public static int accessibility_voice_input = 2131951686;

    public static int account = 2131951687;

    public static int account_deactivated_no_reregister = 2131951690;

    public static int account_not_exist = 2131951691;

    public static int account_registered = 2131951692;

    public static int account_setting = 2131951695;

    public static int add = 2131951696;

    public static int add_friend = 2131951697;

    public static int add_group = 2131951703;

    public static int add_group_tips = 2131951706;

    public static int add_member = 2131951707;

    public static int add_success = 2131951708;

    public static int address_book = 2131951709;

    public static int administrator = 2131951710;

    public static int after = 2131951711;

    public static int agree = 2131951771;

    public static int agreeed = 2131951772;

    public static int album = 2131951773;

    public static int all_call = 2131951774;

    public static int all_mute = 2131951775;

    public static int all_person = 2131951776;

    public static int all_readed = 2131951777;

    public static int all_see_the = 2131951778;

    public static int all_select = 2131951779;

    public static int allowAnyoneJoinGroup = 2131951780;

    public static int allow_cancel_mute = 2131951781;

    public static int allow_open_camera = 2131951782;

    public static int and = 2131951783;

    public static int android = 2131951784;

    public static int answer = 2131951786;

    public static int app_name = 2131951787;

    public static int apply__join = 2131951826;

    public static int apply_join = 2131951828;

    public static int at_all = 2131951829;

    public static int at_all_at_me = 2131951830;

    public static int audio_calling = 2131951831;

    public static int audio_too_short = 2131951832;

    public static int audio_video_service = 2131951833;

    public static int audio_video_service_tips1 = 2131951834;

    public static int audio_video_service_tips2 = 2131951835;

    public static int avatar = 2131951846;

    public static int birthday = 2131951852;

    public static int blackList = 2131951853;

    public static int blocked_by_friend_hint = 2131951854;

    public static int bulletin_edit_tips = 2131951861;

    public static int business_card = 2131951862;

    public static int busy_on_call = 2131951863;

    public static int call_capsule_active = 2131951874;

    public static int call_capsule_calling = 2131951875;

    public static int call_capsule_hangup = 2131951876;

    public static int call_capsule_in_progress = 2131951877;

    public static int call_capsule_incoming = 2131951878;

    public static int call_capsule_mute = 2131951879;

    public static int call_capsule_network_unstable = 2131951880;

    public static int call_capsule_open_conversation = 2131951881;

    public static int call_capsule_return = 2131951882;

    public static int call_capsule_speaker_off = 2131951883;

    public static int call_capsule_speaker_on = 2131951884;

    public static int call_capsule_unmute = 2131951885;

    public static int call_history = 2131951902;

    public static int call_invitation_expired = 2131951904;

    public static int call_time = 2131951921;

    public static int calling = 2131951922;

    public static int camera = 2131951923;

    public static int camera_is_occupied = 2131951924;

    public static int camera_permission_failed = 2131951925;

    public static int camera_punch_failed = 2131951926;

    public static int cancel = 2131951927;

    public static int cancel_all_mute = 2131951928;

    public static int cancel_meeting = 2131951929;

    public static int cancel_mute = 2131951930;

    public static int cancel_mute2 = 2131951931;

    public static int cancel_muted = 2131951932;

    public static int cancel_top = 2131951933;

    public static int cancelled = 2131951934;

    public static int cancle_see_he = 2131951935;

    public static int card = 2131951936;

    public static int change_group_data = 2131951937;

    public static int change_password = 2131951938;

    public static int channel_add_admin = 2131951939;

    public static int channel_add_admin_confirm = 2131951940;

    public static int channel_add_admin_hint = 2131951941;

    public static int channel_add_media = 2131951942;

    public static int channel_admin = 2131951943;

    public static int channel_admin_updated = 2131951944;

    public static int channel_avatar_hint = 2131951945;

    public static int channel_cancel_admin = 2131951946;

    public static int channel_cancel_admin_confirm = 2131951947;

    public static int channel_char_counter = 2131951948;

    public static int channel_create_footer = 2131951953;

    public static int channel_create_hero_subtitle = 2131951954;

    public static int channel_create_hero_title = 2131951955;

    public static int channel_create_subtitle = 2131951956;

    public static int channel_display_mode = 2131951957;

    public static int channel_display_mode_subtitle = 2131951958;

    public static int channel_dissolve = 2131951959;

    public static int channel_edit_add_media = 2131951960;

    public static int channel_edit_message = 2131951961;

    public static int channel_edit_message_hint = 2131951962;

    public static int channel_introduction = 2131951975;

    public static int channel_introduction_edit_hint = 2131951976;

    public static int channel_introduction_edit_title = 2131951977;

    public static int channel_introduction_hint = 2131951978;

    public static int channel_introduction_input_hint = 2131951979;

    public static int channel_introduction_label = 2131951980;

    public static int channel_introduction_saving = 2131951981;

    public static int channel_invite_only_badge = 2131951982;

    public static int channel_joined_notification = 2131951983;

    public static int channel_manage = 2131951987;

    public static int channel_management_team = 2131951989;

    public static int channel_management_team_hint = 2131951990;

    public static int channel_management_title = 2131951991;

    public static int channel_media_limit = 2131951995;

    public static int channel_member_id = 2131952000;

    public static int channel_membership_ended = 2131952001;

    public static int channel_mode_hint = 2131952002;

    public static int channel_mode_read = 2131952003;

    public static int channel_mode_read_option = 2131952004;

    public static int channel_mode_search = 2131952005;

    public static int channel_mode_search_option = 2131952006;

    public static int channel_name_label = 2131952007;

    public static int channel_name_limit = 2131952008;

    public static int channel_owner = 2131952009;

    public static int channel_private_desc = 2131952010;

    public static int channel_private_title = 2131952011;

    public static int channel_profile_title = 2131952012;

    public static int channel_publish = 2131952013;

    public static int channel_publish_add_media = 2131952014;

    public static int channel_publish_subtitle = 2131952015;

    public static int channel_publish_title = 2131952016;

    public static int channel_publishing = 2131952017;

    public static int channel_quit = 2131952018;

    public static int channel_rich_composer_hint = 2131952023;

    public static int channel_set = 2131952028;

    public static int channel_show_publish_time = 2131952029;

    public static int channel_show_publish_time_hint = 2131952030;

    public static int channel_subscribers = 2131952031;

    public static int chat_file = 2131952036;

    public static int chat_history = 2131952037;

    public static int chat_history2 = 2131952038;

    public static int chat_record_tips1 = 2131952042;

    public static int chat_record_tips2 = 2131952043;

    public static int chat_record_tips3 = 2131952044;

    public static int chat_setting = 2131952047;

    public static int check_the_new = 2131952074;

    public static int chinese = 2131952075;

    public static int clear_chat_all_record = 2131952076;

    public static int clear_chat_history_question = 2131952080;

    public static int clear_msg_sure = 2131952082;

    public static int clear_null = 2131952083;

    public static int clear_succ = 2131952085;

    public static int cleared = 2131952087;

    public static int close_camera = 2131952088;

    public static int close_muted = 2131952089;

    public static int coments_null_tips = 2131952090;

    public static int comment = 2131952091;

    public static int complete_creation = 2131952110;

    public static int confirm_modification = 2131952112;

    public static int confirm_send_who = 2131952114;

    public static int conn_failed = 2131952115;

    public static int connecting = 2131952116;

    public static int contact = 2131952117;

    public static int contact_channel_empty = 2131952118;

    public static int contact_channel_joined = 2131952119;

    public static int contact_channel_no_introduction = 2131952120;

    public static int contact_channel_owned = 2131952121;

    public static int contact_channels = 2131952122;

    public static int contact_empty_state = 2131952123;

    public static int contact_friends = 2131952124;

    public static int contact_search_hint = 2131952125;

    public static int copy = 2131952163;

    public static int copy_group_id = 2131952164;

    public static int copy_succ = 2131952165;

    public static int count = 2131952166;

    public static int create_channel = 2131952167;

    public static int create_channel_tips = 2131952168;

    public static int create_group = 2131952171;

    public static int create_group_tips = 2131952172;

    public static int create_group_tips2 = 2131952173;

    public static int create_label_tips = 2131952174;

    public static int create_label_tips2 = 2131952175;

    public static int create_label_tips3 = 2131952176;

    public static int create_succ = 2131952177;

    public static int create_word_group = 2131952178;

    public static int created_group = 2131952179;

    public static int cretate_label = 2131952180;

    public static int custom_share_location = 2131952183;

    public static int customize = 2131952247;

    public static int day = 2131952248;

    public static int decline_add = 2131952256;

    public static int declined = 2131952257;

    public static int delete = 2131952259;

    public static int delete_conversiton = 2131952262;

    public static int delete_friend = 2131952263;

    public static int delete_friend_tips = 2131952264;

    public static int delete_moments_tips = 2131952266;

    public static int delete_tips = 2131952267;

    public static int deleted_by_friend_hint = 2131952268;

    public static int delivered_short = 2131952269;

    public static int department = 2131952270;

    public static int detail = 2131952271;

    public static int disassociate = 2131952276;

    public static int dismiss_group = 2131952292;

    public static int dissolve_group = 2131952305;

    public static int dissolve_tips = 2131952306;

    public static int dissolve_tips2 = 2131952307;

    public static int do_not_account = 2131952308;

    public static int double_tap_tips = 2131952309;

    public static int download = 2131952310;

    public static int downloading = 2131952311;

    public static int draft = 2131952312;

    public static int edit_data = 2131952313;

    public static int edit_group_name = 2131952314;

    public static int edit_group_name2 = 2131952315;

    public static int edit_group_name_tips = 2131952316;

    public static int edit_succ = 2131952317;

    public static int eidt = 2131952318;

    public static int email_login = 2131952319;

    public static int email_register = 2131952320;

    public static int email_tips = 2131952321;

    public static int emcee = 2131952322;

    public static int emil_registered = 2131952323;

    public static int emoji_count = 2131952327;

    public static int empty_prompt = 2131952330;

    public static int end = 2131952331;

    public static int english = 2131952332;

    public static int enter_meeting = 2131952333;

    public static int exit_meeting = 2131952337;

    public static int exit_meeting_tips = 2131952338;

    public static int exit_meeting_tips2 = 2131952339;

    public static int favorite = 2131952412;

    public static int favorite_emoji = 2131952419;

    public static int file = 2131952431;

    public static int file_download = 2131952439;

    public static int file_not_find = 2131952440;

    public static int find = 2131952448;

    public static int finish = 2131952450;

    public static int finish_meeting = 2131952451;

    public static int forgot_password = 2131952454;

    public static int forgot_pasword_by_email = 2131952455;

    public static int forgot_pasword_by_phone = 2131952456;

    public static int format_bracketed = 2131952457;

    public static int format_bracketed_detail = 2131952458;

    public static int format_channel_media_count = 2131952459;

    public static int format_confirm_selection = 2131952460;

    public static int format_confirm_send_to = 2131952461;

    public static int format_counter = 2131952462;

    public static int format_delete_count = 2131952463;

    public static int format_inviter_join = 2131952464;

    public static int format_label_value = 2131952465;

    public static int format_name_time = 2131952466;

    public static int format_page_indicator = 2131952467;

    public static int format_remark_value = 2131952468;

    public static int format_seconds_short = 2131952469;

    public static int format_space_separated = 2131952470;

    public static int format_two_lines = 2131952471;

    public static int format_upload_progress = 2131952472;

    public static int forward = 2131952473;

    public static int forward_single_chat_only = 2131952474;

    public static int friday = 2131952475;

    public static int friend_add = 2131952476;

    public static int friend_relationship_ended = 2131952477;

    public static int friend_request_accept = 2131952478;

    public static int friend_request_reject = 2131952479;

    public static int friend_search_not_available = 2131952480;

    public static int friend_settings = 2131952481;

    public static int friend_verify = 2131952485;

    public static int friendly_error_network_unavailable = 2131952486;

    public static int friendly_error_operation_failed = 2131952487;

    public static int friendly_error_permission_denied = 2131952488;

    public static int friendly_error_server_unavailable = 2131952489;

    public static int friendly_error_storage_full = 2131952490;

    public static int gender = 2131952491;

    public static int general_group = 2131952492;

    public static int get_codes_frequently = 2131952493;

    public static int get_vc = 2131952494;

    public static int girl = 2131952495;

    public static int group = 2131952496;

    public static int group_ban = 2131952497;

    public static int group_bulletin = 2131952498;

    public static int group_call_tips2 = 2131952499;

    public static int group_chat_history = 2131952500;

    public static int group_disbanded_hint = 2131952501;

    public static int group_id = 2131952502;

    public static int group_manage = 2131952504;

    public static int group_name = 2131952505;

    public static int group_nickName = 2131952506;

    public static int group_nickname_hint = 2131952507;

    public static int group_notice = 2131952508;

    public static int group_qr_join = 2131952509;

    public static int group_qrcode = 2131952510;

    public static int group_search_enter_keyword = 2131952511;

    public static int group_set = 2131952512;

    public static int group_transfer_permissions = 2131952513;

    public static int group_type = 2131952514;

    public static int group_verify = 2131952515;

    public static int hang_up = 2131952516;

    public static int have_begun = 2131952517;

    public static int hil = 2131952519;

    public static int history_cleared_quote = 2131952534;

    public static int hold_to_talk = 2131952542;

    public static int host_exit_tips = 2131952543;

    public static int hour = 2131952544;

    public static int i_created = 2131952545;

    public static int i_joined = 2131952546;

    public static int id = 2131952548;

    public static int identity_retired_conversation = 2131952549;

    public static int in_app_message_now = 2131952576;

    public static int in_app_reply = 2131952579;

    public static int in_app_reply_close = 2131952580;

    public static int in_app_reply_failed = 2131952581;

    public static int in_app_reply_hint = 2131952582;

    public static int in_app_reply_open = 2131952583;

    public static int in_app_reply_send = 2131952584;

    public static int in_app_reply_sending = 2131952585;

    public static int in_app_reply_sent = 2131952586;

    public static int in_app_reply_signed_out = 2131952587;

    public static int in_app_reply_to = 2131952588;

    public static int in_group_name = 2131952589;

    public static int in_group_name_tips = 2131952590;

    public static int in_month = 2131952591;

    public static int in_week = 2131952592;

    public static int inbound = 2131952593;

    public static int incoming_call_notification_detail = 2131952594;

    public static int incoming_voice_call_notification = 2131952596;

    public static int initiator = 2131952597;

    public static int input_mail = 2131952598;

    public static int input_name = 2131952599;

    public static int input_nick_name = 2131952600;

    public static int input_password = 2131952601;

    public static int input_phone = 2131952602;

    public static int input_verification_code = 2131952603;

    public static int invalid_password = 2131952606;

    public static int invite = 2131952607;

    public static int inviteNotVerification = 2131952608;

    public static int invite_add_friends = 2131952609;

    public static int invite_audio_call = 2131952610;

    public static int invite_not_exist = 2131952611;

    public static int invite_used = 2131952612;

    public static int invite_video_call = 2131952613;

    public static int invited_tips = 2131952614;

    public static int inviter_join = 2131952615;

    public static int ios = 2131952616;

    public static int is_lastest = 2131952617;

    public static int join = 2131952619;

    public static int join_group2 = 2131952620;

    public static int join_group_method = 2131952621;

    public static int join_group_time = 2131952622;

    public static int join_im = 2131952623;

    public static int join_meeting = 2131952624;

    public static int join_mute = 2131952625;

    public static int join_share_custom_location = 2131952626;

    public static int join_share_location = 2131952627;

    public static int join_the_blacklist = 2131952628;

    public static int join_validation = 2131952629;

    public static int kicked_group_tips = 2131952635;

    public static int kicked_offline_tips = 2131952636;

    public static int kicked_out = 2131952637;

    public static int label = 2131952638;

    public static int label_member = 2131952639;

    public static int label_name = 2131952640;

    public static int language_setting = 2131952641;

    public static int last_seen_at = 2131952643;

    public static int leave_word = 2131952644;

    public static int legacy_custom_emoji = 2131952645;

    public static int legacy_custom_meeting = 2131952646;

    public static int legacy_custom_moments = 2131952647;

    public static int legacy_custom_tag = 2131952648;

    public static int live_location = 2131952661;

    public static int live_location_approximate_meters = 2131952662;

    public static int live_location_approximate_one_km = 2131952663;

    public static int live_location_ended = 2131952664;

    public static int live_location_invite_join = 2131952665;

    public static int live_location_leave = 2131952666;

    public static int live_location_left = 2131952667;

    public static int live_location_participant_ended = 2131952668;

    public static int live_location_paused = 2131952669;

    public static int live_location_role_initiator = 2131952670;

    public static int live_location_role_joiner = 2131952671;

    public static int live_location_role_self = 2131952672;

    public static int live_location_sharing = 2131952673;

    public static int live_location_stale = 2131952674;

    public static int live_location_started = 2131952675;

    public static int live_location_started_by = 2131952676;

    public static int live_location_stop = 2131952677;

    public static int live_location_stopped = 2131952678;

    public static int live_location_unknown_user = 2131952679;

    public static int live_location_updated_now = 2131952680;

    public static int loading_default_title = 2131952682;

    public static int loading_sync_title = 2131952683;

    public static int loading_wait_subtitle = 2131952684;

    public static int location = 2131952685;

    public static int location_address_fetching = 2131952686;

    public static int location_address_retry = 2131952687;

    public static int location_back = 2131952688;

    public static int location_clear_search = 2131952689;

    public static int location_distance_kilometers = 2131952690;

    public static int location_distance_meters = 2131952691;

    public static int location_entry_failed = 2131952692;

    public static int location_entry_failure_hint = 2131952693;

    public static int location_entry_hint = 2131952694;

    public static int location_entry_locating = 2131952695;

    public static int location_entry_manual = 2131952696;

    public static int location_entry_map_loading = 2131952697;

    public static int location_entry_permission = 2131952698;

    public static int location_entry_retry = 2131952699;

    public static int location_entry_settings = 2131952700;

    public static int location_expand_places = 2131952701;

    public static int location_fetching = 2131952702;

    public static int location_live_address_unavailable = 2131952703;

    public static int location_live_both = 2131952704;

    public static int location_live_count = 2131952705;

    public static int location_live_distance = 2131952706;

    public static int location_live_ended_bubble = 2131952707;

    public static int location_live_invitation = 2131952708;

    public static int location_live_join = 2131952709;

    public static int location_live_just_updated = 2131952710;

    public static int location_live_me = 2131952711;

    public static int location_live_not_joined = 2131952712;

    public static int location_live_options = 2131952713;

    public static int location_live_paused = 2131952714;

    public static int location_live_shared_for = 2131952715;

    public static int location_live_sharing = 2131952716;

    public static int location_live_title = 2131952717;

    public static int location_live_updated = 2131952718;

    public static int location_live_view = 2131952719;

    public static int location_live_waiting = 2131952720;

    public static int location_retry = 2131952721;

    public static int location_tap_to_select = 2131952722;

    public static int location_unavailable = 2131952723;

    public static int location_view = 2131952724;

    public static int login = 2131952725;

    public static int login_tab_account = 2131952770;

    public static int login_tab_email = 2131952771;

    public static int login_tab_phone = 2131952772;

    public static int login_tips = 2131952773;

    public static int login_tips2 = 2131952774;

    public static int login_tips3 = 2131952775;

    public static int logout = 2131952776;

    public static int lord = 2131952777;

    public static int mail = 2131952789;

    public static int mail_register = 2131952790;

    public static int male = 2131952793;

    public static int manage = 2131952794;

    public static int manual_conversation_deleted = 2131952795;

    public static int mark_read = 2131952796;

    public static int media_call = 2131952819;

    public static int media_picker_edit = 2131952820;

    public static int media_picker_original = 2131952821;

    public static int media_picker_preview = 2131952822;

    public static int media_picker_preview_count = 2131952823;

    public static int media_picker_recent = 2131952824;

    public static int media_picker_select = 2131952825;

    public static int media_picker_send = 2131952826;

    public static int media_picker_send_count = 2131952827;

    public static int meeting = 2131952834;

    public static int meeting_detail = 2131952835;

    public static int meeting_duration = 2131952836;

    public static int meeting_finish = 2131952837;

    public static int meeting_has_ended = 2131952838;

    public static int meeting_initiator = 2131952839;

    public static int meeting_num = 2131952840;

    public static int meeting_setting = 2131952841;

    public static int meeting_theme = 2131952842;

    public static int member = 2131952843;

    public static int memberPermissions = 2131952844;

    public static int merge_forward = 2131952845;

    public static int message_tone = 2131952863;

    public static int microphone_off = 2131952864;

    public static int microphone_on = 2131952865;

    public static int microphone_permission_required = 2131952866;

    public static int microphone_permission_settings_tips = 2131952867;

    public static int minute = 2131952869;

    public static int mobile_phone = 2131952870;

    public static int monday = 2131952871;

    public static int month = 2131952872;

    public static int more_data = 2131952873;

    public static int msg = 2131952875;

    public static int msg_dont_disturb = 2131952876;

    public static int msg_dont_disturb_hint = 2131952877;

    public static int msg_notification = 2131952878;

    public static int msg_read_status = 2131952879;

    public static int msg_tap_tips = 2131952880;

    public static int multiple_choice = 2131952951;

    public static int multiple_send = 2131952952;

    public static int mute = 2131952953;

    public static int mute_tips = 2131952954;

    public static int my = 2131952955;

    public static int my_good_friend = 2131952956;

    public static int my_group = 2131952957;

    public static int my_info = 2131952958;

    public static int my_location = 2131952959;

    public static int my_qr = 2131952960;

    public static int name = 2131952963;

    public static int needVerification = 2131952964;

    public static int network_unavailable_tips = 2131952965;

    public static int new_friend = 2131952966;

    public static int new_friend_request = 2131952967;

    public static int new_group_chat = 2131952968;

    public static int new_msg_tips = 2131952969;

    public static int new_password = 2131952970;

    public static int new_user = 2131952972;

    public static int next = 2131952973;

    public static int nickname = 2131952974;

    public static int no_answer_call = 2131952975;

    public static int no_blacklist = 2131952976;

    public static int no_map_key = 2131952977;

    public static int notAddMemberToFriend = 2131952979;

    public static int notViewMemberProfiles = 2131952980;

    public static int not_be_added = 2131952981;

    public static int not_disturb = 2131952982;

    public static int not_disturb_tips = 2131952983;

    public static int not_err = 2131952984;

    public static int not_find = 2131952985;

    public static int not_find_group = 2131952986;

    public static int not_find_user = 2131952987;

    public static int not_started = 2131952989;

    public static int notification_message_unavailable = 2131952991;

    public static int now_calling = 2131953009;

    public static int official_badge_list_label = 2131953010;

    public static int official_badge_profile_label = 2131953011;

    public static int offline = 2131953014;

    public static int old_password = 2131953015;

    public static int oneself = 2131953025;

    public static int online = 2131953026;

    public static int online_now = 2131953027;

    public static int only_host_invite = 2131953028;

    public static int only_host_share = 2131953029;

    public static int ont_answer_call = 2131953030;

    public static int open_permissions_tips = 2131953031;

    public static int open_setting_permissions_tips = 2131953032;

    public static int openim_call = 2131953033;

    public static int oplus_important_notification = 2131953034;

    public static int oplus_service_notification = 2131953035;

    public static int oplus_service_notification_description = 2131953036;

    public static int ordinary_group = 2131953037;

    public static int organizational_information = 2131953038;

    public static int organizational_structure = 2131953039;

    public static int ot_refuses = 2131953040;

    public static int other_accepted = 2131953041;

    public static int other_rejected = 2131953043;

    public static int outbound = 2131953044;

    public static int part_see = 2131953045;

    public static int part_see_tips = 2131953046;

    public static int part_see_tips2 = 2131953047;

    public static int pass = 2131953048;

    public static int password = 2131953049;

    public static int password_login = 2131953057;

    public static int password_valid_tips = 2131953093;

    public static int password_valid_tips2 = 2131953094;

    public static int password_valid_tips3 = 2131953095;

    public static int pc = 2131953100;

    public static int peer_busy_on_call = 2131953101;

    public static int periodic_deletion = 2131953102;

    public static int person_info = 2131953103;

    public static int person_unRead = 2131953104;

    public static int phone_login = 2131953110;

    public static int phone_num = 2131953111;

    public static int phone_num_registered = 2131953112;

    public static int phone_register = 2131953113;

    public static int photo_selection_failed = 2131953114;

    public static int picture = 2131953123;

    public static int please_input = 2131953124;

    public static int please_input_account = 2131953125;

    public static int please_input_complete = 2131953126;

    public static int please_input_email = 2131953127;

    public static int please_input_meeting_num = 2131953128;

    public static int please_input_meeting_theme = 2131953129;

    public static int please_input_phone_num = 2131953130;

    public static int protocol = 2131953143;

    public static int public_tips = 2131953220;

    public static int push_photo = 2131953223;

    public static int push_succ = 2131953224;

    public static int push_video = 2131953225;

    public static int qr_code = 2131953226;

    public static int qr_tips2 = 2131953233;

    public static int quick_actions = 2131953234;

    public static int quit_group = 2131953235;

    public static int quit_group2 = 2131953236;

    public static int quit_group_tips = 2131953237;

    public static int quit_group_tips2 = 2131953238;

    public static int quit_tips = 2131953239;

    public static int quited_tips = 2131953240;

    public static int quote_delete_tips = 2131953241;

    public static int re_edit = 2131953242;

    public static int read = 2131953243;

    public static int read_short = 2131953244;

    public static int read_vanish = 2131953245;

    public static int read_vanish_tips = 2131953246;

    public static int readed = 2131953247;

    public static int reason = 2131953248;

    public static int receive_call_invite = 2131953249;

    public static int recent_contact = 2131953250;

    public static int recommend_to_friend = 2131953251;

    public static int recommend_who = 2131953252;

    public static int recover = 2131953253;

    public static int reduction = 2131953254;

    public static int register = 2131953255;

    public static int rejected = 2131953256;

    public static int remark = 2131953257;

    public static int reminder_who_see = 2131953258;

    public static int remove = 2131953259;

    public static int remove_group = 2131953261;

    public static int remove_member = 2131953262;

    public static int removed_from_group_hint = 2131953263;

    public static int repeat_group_manager = 2131953265;

    public static int reply = 2131953266;

    public static int resend_verification_code = 2131953285;

    public static int reset_success_tips = 2131953287;

    public static int restrict_login_registration = 2131953288;

    public static int result = 2131953289;

    public static int revoke_tips = 2131953290;

    public static int revoke_tips2 = 2131953291;

    public static int rich_media = 2131953292;

    public static int san_it = 2131953294;

    public static int saturday = 2131953295;

    public static int save = 2131953296;

    public static int save_cancel = 2131953297;

    public static int save_custom_dir = 2131953298;

    public static int save_failure = 2131953299;

    public static int save_photo_album = 2131953300;

    public static int save_succ = 2131953301;

    public static int say_more = 2131953302;

    public static int say_more2 = 2131953303;

    public static int scan_qr_card = 2131953304;

    public static int search = 2131953305;

    public static int search_by_id = 2131953307;

    public static int search_friends = 2131953308;

    public static int search_group = 2131953309;

    public static int search_group_by_id = 2131953310;

    public static int search_id_join = 2131953312;

    public static int search_location_empty = 2131953313;

    public static int search_location_hint = 2131953314;

    public static int search_tips = 2131953317;

    public static int searching = 2131953319;

    public static int seconds = 2131953322;

    public static int see_moments = 2131953323;

    public static int select_from_album = 2131953325;

    public static int select_group = 2131953326;

    public static int select_user = 2131953327;

    public static int selected = 2131953328;

    public static int selected_tips2 = 2131953329;

    public static int selete_member = 2131953330;

    public static int send = 2131953331;

    public static int send_card_confirm = 2131953332;

    public static int send_failed = 2131953333;

    public static int send_friend_apply = 2131953334;

    public static int send_friend_verification = 2131953335;

    public static int send_join_group_apply = 2131953336;

    public static int send_location = 2131953337;

    public static int send_msg = 2131953338;

    public static int send_partial_succ = 2131953339;

    public static int send_succ = 2131953340;

    public static int send_who = 2131953341;

    public static int sender = 2131953342;

    public static int server_config = 2131953343;

    public static int set_manager = 2131953346;

    public static int set_mute = 2131953347;

    public static int set_password = 2131953348;

    public static int set_succ = 2131953349;

    public static int set_top = 2131953350;

    public static int setting = 2131953351;

    public static int setting_chat_bg = 2131953352;

    public static int setting_info = 2131953353;

    public static int share_group_tips1 = 2131953354;

    public static int share_group_tips2 = 2131953355;

    public static int share_location = 2131953356;

    public static int share_location_empty = 2131953358;

    public static int share_location_info_collapsed_hint = 2131953359;

    public static int share_screen = 2131953360;

    public static int shared_screen = 2131953361;

    public static int shoot = 2131953362;

    public static int show_share_location_info = 2131953363;

    public static int soon_register = 2131953370;

    public static int speaker_off = 2131953371;

    public static int speaker_on = 2131953372;

    public static int speech_to_txt = 2131953373;

    public static int star = 2131953374;

    public static int star_tips = 2131953375;

    public static int star_tips2 = 2131953376;

    public static int start_burn_after_read = 2131953377;

    public static int start_camera = 2131953378;

    public static int start_chat = 2131953379;

    public static int start_chat_tips = 2131953380;

    public static int start_download = 2131953381;

    public static int start_group_mute = 2131953382;

    public static int start_muted = 2131953383;

    public static int start_time = 2131953384;

    public static int stop_burn_after_read = 2131953388;

    public static int str_private = 2131953389;

    public static int str_private_tips = 2131953390;

    public static int str_public = 2131953391;

    public static int successful_agreement = 2131953392;

    public static int sunday = 2131953393;

    public static int super_group = 2131953394;

    public static int sure = 2131953395;

    public static int sure_password = 2131953396;

    public static int sure_password2 = 2131953397;

    public static int sure_password_tips = 2131953398;

    public static int switch_language_tips = 2131953399;

    public static int sync_err = 2131953400;

    public static int syncing = 2131953401;

    public static int synthesis = 2131953402;

    public static int take_picture = 2131953404;

    public static int tap_to_view = 2131953405;

    public static int thursday = 2131953406;

    public static int time_set = 2131953407;

    public static int timely_meeting = 2131953411;

    public static int timing_meeting = 2131953412;

    public static int timing_meeting_tips = 2131953413;

    public static int timing_tips1 = 2131953414;

    public static int timing_tips2 = 2131953415;

    public static int timing_tips3 = 2131953416;

    public static int to_user_moments = 2131953417;

    public static int today_short = 2131953418;

    public static int token_expired = 2131953419;

    public static int token_invalid = 2131953420;

    public static int top = 2131953421;

    public static int top_chat = 2131953422;

    public static int total_silence = 2131953423;

    public static int transfer_permission = 2131953424;

    public static int transfer_succ = 2131953425;

    public static int transferred_group = 2131953426;

    public static int tuesday = 2131953427;

    public static int two_related_chats = 2131953428;

    public static int typing = 2131953429;

    public static int unread = 2131953438;

    public static int unsupported_type = 2131953439;

    public static int update_meeting_info = 2131953440;

    public static int upload_err = 2131953441;

    public static int upload_err_log = 2131953442;

    public static int upload_success = 2131953449;

    public static int v_member = 2131953451;

    public static int valid_email = 2131953452;

    public static int valid_phone_num = 2131953453;

    public static int vc = 2131953454;

    public static int vc_login = 2131953455;

    public static int verification_code_send_mail = 2131953456;

    public static int verification_code_send_phone = 2131953457;

    public static int vibration = 2131953458;

    public static int video = 2131953459;

    public static int video_calls = 2131953461;

    public static int video_meeting = 2131953468;

    public static int view_all_member = 2131953470;

    public static int view_chat_history = 2131953471;

    public static int view_share_location = 2131953472;

    public static int view_share_location_record = 2131953473;

    public static int voice = 2131953477;

    public static int voice_calls = 2131953478;

    public static int voice_connection_failed = 2131953479;

    public static int voice_connection_timeout = 2131953480;

    public static int voice_network_both_lost = 2131953483;

    public static int voice_network_both_poor = 2131953484;

    public static int voice_network_local_lost = 2131953485;

    public static int voice_network_local_poor = 2131953486;

    public static int voice_network_remote_lost = 2131953487;

    public static int voice_network_remote_poor = 2131953488;

    public static int voice_peer_connection_interrupted = 2131953489;

    public static int voice_reconnected = 2131953490;

    public static int voice_reconnecting = 2131953491;

    public static int voice_service_not_configured = 2131953492;

    public static int voice_system_call_both_paused = 2131953493;

    public static int voice_system_call_local_active = 2131953494;

    public static int voice_system_call_local_ringing = 2131953495;

    public static int voice_system_call_remote_active = 2131953496;

    public static int voice_system_call_remote_ringing = 2131953497;

    public static int voice_system_call_resumed = 2131953498;

    public static int voice_token_fetch_failed = 2131953499;

    public static int vq_err = 2131953500;

    public static int vq_expired = 2131953501;

    public static int vq_failed_num_too_many = 2131953502;

    public static int vq_used = 2131953503;

    public static int waiting_tips = 2131953504;

    public static int waiting_tips2 = 2131953505;

    public static int waiting_tips3 = 2131953506;

    public static int web_location_permission_message = 2131953507;

    public static int web_location_permission_title = 2131953508;

    public static int wednesday = 2131953510;

    public static int week = 2131953511;

    public static int welcome = 2131953512;

    public static int who_invisible = 2131953513;

    public static int who_invisible_tips = 2131953514;

    public static int who_see = 2131953515;

    public static int who_talk = 2131953516;

    public static int with_system = 2131953517;

    public static int withdraw = 2131953518;

    public static int word_circle = 2131953519;

    public static int work_group = 2131953520;

    public static int workbench = 2131953521;

    public static int workmate_moments = 2131953522;

    public static int wrong_password = 2131953523;

    public static int yesterday_short = 2131953529;

    public static int you = 2131953530;

    public static int you_mute = 2131953531;
  }

  public static final class style {
    private style() {}

    public static int Theme_Main = 2132017771;

    public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2132017761;

    public static int TextAppearance_Rallevik_DialogTitle = 2132017682;

    public static int ThemeOverlay_Rallevik_AlertDialog = 2132017861;

    public static int ThemeOverlay_Rallevik_BottomSheetDialog = 2132017862;

    public static int ThemeOverlay_Rallevik_MaterialAlertDialog = 2132017863;

    public static int NotAnimation = 2132017517;

    public static int Animation_Rallevik_Feedback = 2132017165;

    public static int Animation2 = 2132017169;

    public static int Animation = 2132017160;

    public static int AnimFadeActivity = 2132017159;

    public static int Widget_Rallevik_AlertButtonBar = 2132018056;

    public static int Widget_Rallevik_CardView = 2132018057;

    public static int Widget_Rallevik_DialogAction = 2132018058;

    public static int Widget_Rallevik_DialogAction_Primary = 2132018059;

    public static int Widget_Rallevik_DialogInput = 2132018060;

    public static int ImageTranslucentTheme = 2132017496;

    public static int anim_fade = 2132018347;

    public static int backgroundTransparent = 2132018353;

    public static int dialog_animation = 2132018355;

    public static int dialog_tran = 2132018356;

    public static int dialog_tran2 = 2132018357;

    public static int TranslucentStyle = 2132017966;

    public static int ThemeWithoutAnim = 2132017965;

    public static int AVLoadingIndicatorView_Small2 = 2132017155;

    public static int AVLoadingIndicatorView_Small3 = 2132017156;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] CirclePgBar = new int[] {
      2130969815
    };

    public static int CirclePgBar_strokeWidth = 0;

    public static int[] CodeEditText = new int[] {
      2130969810, 2130969812, 2130969813, 2130969814, 2130969815
    };

    public static int CodeEditText_strokeBackground = 0;

    public static int CodeEditText_strokeHeight = 1;

    public static int CodeEditText_strokeLength = 2;

    public static int CodeEditText_strokePadding = 3;

    public static int CodeEditText_strokeWidth = 4;

    public static int[] SearchView = new int[] {
      16842804,
      16842970,
      16842981,
      16843039,
      16843087,
      16843088,
      16843176,
      16843296,
      16843364,
      2130968629,
      2130968630,
      2130968644,
      2130968856,
      2130968918,
      2130969003,
      2130969178,
      2130969193,
      2130969201,
      2130969262,
      2130969283,
      2130969329,
      2130969663,
      2130969664,
      2130969711,
      2130969712,
      2130969713,
      2130969822,
      2130969833,
      2130970035,
      2130970064
    };

    public static int SearchView_android_clickable = 2;

    public static int SearchView_android_focusable = 1;

    public static int SearchView_android_hint = 5;

    public static int SearchView_android_imeOptions = 8;

    public static int SearchView_android_inputType = 7;

    public static int SearchView_android_maxWidth = 3;

    public static int SearchView_android_radius = 6;

    public static int SearchView_android_text = 4;

    public static int SearchView_android_textAppearance = 0;

    public static int SearchView_animateMenuItems = 9;

    public static int SearchView_animateNavigationIcon = 10;

    public static int SearchView_autoShowKeyboard = 11;

    public static int SearchView_closeIcon = 12;

    public static int SearchView_commitIcon = 13;

    public static int SearchView_defaultQueryHint = 14;

    public static int SearchView_goIcon = 15;

    public static int SearchView_headerLayout = 16;

    public static int SearchView_hideNavigationIcon = 17;

    public static int SearchView_iconifiedByDefault = 18;

    public static int SearchView_isClear = 19;

    public static int SearchView_layout = 20;

    public static int SearchView_queryBackground = 21;

    public static int SearchView_queryHint = 22;

    public static int SearchView_searchHintIcon = 23;

    public static int SearchView_searchIcon = 24;

    public static int SearchView_searchPrefixText = 25;

    public static int SearchView_submitBackground = 26;

    public static int SearchView_suggestionRowLayout = 27;

    public static int SearchView_useDrawerArrowDrawable = 28;

    public static int SearchView_voiceIcon = 29;

    public static int[] SlideButton = new int[] {
      2130969696, 2130969697, 2130969698, 2130969699
    };

    public static int SlideButton_sBackgroundColorOff = 0;

    public static int SlideButton_sBackgroundColorOn = 1;

    public static int SlideButton_sButtonColor = 2;

    public static int SlideButton_sMargin = 3;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132148225;

    public static int locales_config = 2132148226;

    public static int network_security_config = 2132148227;
  }
}
