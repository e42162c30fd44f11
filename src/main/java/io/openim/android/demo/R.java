package io.openim.android.demo;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int btnBadgeColor = 2130968714;

        public static int btnBadgeHeight = 2130968715;

        public static int btnBadgeText = 2130968716;

        public static int btnBadgeVisible = 2130968717;

        public static int fullscreenBackgroundColor = 2130969172;

        public static int fullscreenTextColor = 2130969173;
    }

    public static final class color {
        private color() {
        }

        public static int add_friend_illustration_end = 2131099675;

        public static int add_friend_illustration_start = 2131099676;

        public static int add_friend_scene_line = 2131099677;

        public static int add_friend_scene_person = 2131099678;

        public static int add_friend_scene_search = 2131099679;

        public static int add_friend_scene_search_inner = 2131099680;

        public static int add_friend_scene_soft = 2131099681;

        public static int add_friend_search_action_text = 2131099682;

        public static int app_update_accent = 2131099685;

        public static int app_update_accent_disabled = 2131099686;

        public static int app_update_accent_pressed = 2131099687;

        public static int app_update_dialog_note_surface = 2131099688;

        public static int app_update_error = 2131099689;

        public static int app_update_error_surface = 2131099690;

        public static int app_update_icon_surface = 2131099691;

        public static int app_update_outline = 2131099692;

        public static int app_update_secondary = 2131099693;

        public static int app_update_success = 2131099694;

        public static int app_update_success_surface = 2131099695;

        public static int app_update_surface = 2131099696;

        public static int app_update_surface_end = 2131099697;

        public static int app_update_text = 2131099698;

        public static int app_update_track = 2131099699;

        public static int audit_group_chip_text = 2131099700;

        public static int audit_identity_button_blue = 2131099701;

        public static int audit_intercept_thumb = 2131099702;

        public static int audit_intercept_track = 2131099703;

        public static int audit_proxy_role_text = 2131099704;

        public static int audit_readable_secondary = 2131099705;

        public static int bottom_bar_border = 2131099712;

        public static int bottom_bar_surface = 2131099713;

        public static int bottom_tab_ripple = 2131099714;

        public static int bottom_tab_selected = 2131099715;

        public static int bottom_tab_selection = 2131099716;

        public static int bottom_tab_tint = 2131099717;

        public static int bottom_tab_unselected = 2131099718;

        public static int brand_accent = 2131099719;

        public static int brand_disabled_bg = 2131099720;

        public static int brand_disabled_text = 2131099721;

        public static int brand_field_bg = 2131099722;

        public static int brand_link = 2131099723;

        public static int brand_primary_text = 2131099724;

        public static int brand_secondary_text = 2131099725;

        public static int brand_separator = 2131099726;

        public static int brand_surface = 2131099727;

        public static int brand_tertiary_text = 2131099728;

        public static int contact_search_button_text = 2131099808;

        public static int customer_scene_accent = 2131099837;

        public static int customer_scene_icon_surface = 2131099838;

        public static int customer_scene_tip_outline = 2131099839;

        public static int customer_scene_tip_surface = 2131099840;

        public static int customer_scene_tip_text = 2131099841;

        public static int customer_switch_thumb = 2131099842;

        public static int customer_switch_track = 2131099843;

        public static int display_apply_text = 2131099894;

        public static int display_option_text = 2131099895;

        public static int friend_search_accent = 2131099931;

        public static int friend_search_button = 2131099932;

        public static int friend_search_field = 2131099933;

        public static int friend_search_muted = 2131099934;

        public static int friend_search_ripple = 2131099935;

        public static int friend_search_soft = 2131099936;

        public static int legacy_login_gradient_end = 2131099954;

        public static int legacy_login_gradient_start = 2131099955;

        public static int liaoyou_launcher_background = 2131099956;

        public static int login_accent = 2131100000;

        public static int login_background_bottom = 2131100001;

        public static int login_background_top = 2131100002;

        public static int login_bubble_core = 2131100003;

        public static int login_bubble_edge = 2131100004;

        public static int login_bubble_mid = 2131100005;

        public static int login_button_end = 2131100006;

        public static int login_button_start = 2131100007;

        public static int login_first_hint_outline = 2131100008;

        public static int login_first_hint_surface = 2131100009;

        public static int login_first_hint_text = 2131100010;

        public static int login_glass_surface = 2131100011;

        public static int login_glass_surface_strong = 2131100012;

        public static int login_help_surface = 2131100013;

        public static int login_icon = 2131100014;

        public static int login_input_outline = 2131100015;

        public static int login_input_surface = 2131100016;

        public static int login_mode_tab_text = 2131100017;

        public static int login_primary_text = 2131100018;

        public static int login_tab_inactive_text = 2131100019;

        public static int login_tab_track = 2131100020;

        public static int mine_entry_icon_surface = 2131100511;

        public static int mine_page_background = 2131100512;

        public static int password_card_outline = 2131100591;

        public static int password_error = 2131100592;

        public static int password_field_icon = 2131100593;

        public static int password_hero_surface = 2131100594;

        public static int password_input_outline = 2131100595;

        public static int password_rule_outline = 2131100596;

        public static int password_rule_surface = 2131100597;

        public static int password_rule_text = 2131100598;

        public static int selector_switch_thumb = 2131100673;

        public static int selector_switch_track = 2131100674;

        public static int splash_bg = 2131100678;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_add_friend_empty_icon = 2131230853;

        public static int bg_add_friend_illustration = 2131230854;

        public static int bg_add_friend_search_action = 2131230855;

        public static int bg_add_friend_search_field = 2131230856;

        public static int bg_app_update_action = 2131230857;

        public static int bg_app_update_action_error = 2131230858;

        public static int bg_app_update_action_success = 2131230859;

        public static int bg_app_update_bar = 2131230860;

        public static int bg_app_update_icon = 2131230861;

        public static int bg_app_update_status_dot = 2131230862;

        public static int bg_audit_action = 2131230863;

        public static int bg_audit_badge = 2131230864;

        public static int bg_audit_blocked_flag = 2131230865;

        public static int bg_audit_bubble_a = 2131230866;

        public static int bg_audit_bubble_b = 2131230867;

        public static int bg_audit_bubble_left = 2131230868;

        public static int bg_audit_bubble_problem = 2131230869;

        public static int bg_audit_bubble_right = 2131230870;

        public static int bg_audit_context_action = 2131230871;

        public static int bg_audit_context_menu = 2131230872;

        public static int bg_audit_conversation = 2131230873;

        public static int bg_audit_conversation_active = 2131230874;

        public static int bg_audit_dialog = 2131230875;

        public static int bg_audit_extension_card = 2131230876;

        public static int bg_audit_group_chip = 2131230877;

        public static int bg_audit_intercepted_flag = 2131230878;

        public static int bg_audit_item = 2131230879;

        public static int bg_audit_item_active_call = 2131230880;

        public static int bg_audit_item_intercepted = 2131230881;

        public static int bg_audit_live_dot = 2131230882;

        public static int bg_audit_monitor_capsule = 2131230883;

        public static int bg_audit_monitor_outline = 2131230884;

        public static int bg_audit_pin_indicator = 2131230885;

        public static int bg_audit_primary_button = 2131230886;

        public static int bg_audit_proxy_image_preview = 2131230887;

        public static int bg_audit_proxy_image_remove = 2131230888;

        public static int bg_audit_proxy_input = 2131230889;

        public static int bg_audit_proxy_none = 2131230890;

        public static int bg_audit_proxy_role = 2131230891;

        public static int bg_audit_search = 2131230892;

        public static int bg_audit_search_input = 2131230893;

        public static int bg_audit_segment = 2131230894;

        public static int bg_audit_segment_selected = 2131230895;

        public static int bg_audit_toolbar_danger_action = 2131230896;

        public static int bg_audit_warning_button = 2131230897;

        public static int bg_chat_setup_primary_action = 2131230969;

        public static int bg_contact_search_button = 2131230975;

        public static int bg_contact_search_result = 2131230976;

        public static int bg_customer_scene_icon = 2131230998;

        public static int bg_customer_scene_tip = 2131230999;

        public static int bg_customer_value_pill = 2131231000;

        public static int bg_discovery_privacy_icon = 2131231003;

        public static int bg_discovery_privacy_intro = 2131231004;

        public static int bg_display_apply = 2131231005;

        public static int bg_display_option = 2131231006;

        public static int bg_display_option_group = 2131231007;

        public static int bg_display_preview = 2131231008;

        public static int bg_display_preview_avatar = 2131231009;

        public static int bg_display_preview_bubble = 2131231010;

        public static int bg_display_preview_bubble_dark = 2131231011;

        public static int bg_display_preview_dark = 2131231012;

        public static int bg_favorite_action = 2131231020;

        public static int bg_favorite_action_selected = 2131231021;

        public static int bg_favorite_close = 2131231022;

        public static int bg_favorite_item = 2131231023;

        public static int bg_favorite_send = 2131231024;

        public static int bg_favorite_sheet = 2131231025;

        public static int bg_favorite_sheet_handle = 2131231026;

        public static int bg_login_agreement_checked = 2131231059;

        public static int bg_login_agreement_dialog = 2131231060;

        public static int bg_login_agreement_unchecked = 2131231061;

        public static int bg_login_first_use_hint = 2131231062;

        public static int bg_login_help_action = 2131231063;

        public static int bg_login_help_actions = 2131231064;

        public static int bg_login_help_entry = 2131231065;

        public static int bg_login_help_handle = 2131231066;

        public static int bg_login_help_icon = 2131231067;

        public static int bg_login_help_sheet = 2131231068;

        public static int bg_login_input = 2131231069;

        public static int bg_login_language_chip = 2131231070;

        public static int bg_login_logo_rounded = 2131231071;

        public static int bg_login_mode_tab_selected = 2131231072;

        public static int bg_login_mode_tabs = 2131231073;

        public static int bg_login_primary_button = 2131231074;

        public static int bg_login_step_active = 2131231075;

        public static int bg_login_step_inactive = 2131231076;

        public static int bg_main_bottom_bar = 2131231077;

        public static int bg_main_bottom_tab = 2131231078;

        public static int bg_mandatory_update_badge = 2131231079;

        public static int bg_mandatory_update_card = 2131231080;

        public static int bg_mandatory_update_icon = 2131231081;

        public static int bg_mandatory_update_notes = 2131231082;

        public static int bg_mandatory_update_status = 2131231083;

        public static int bg_mine_entry_neutral = 2131231093;

        public static int bg_mine_profile_action = 2131231094;

        public static int bg_mine_profile_card = 2131231095;

        public static int bg_mine_settings_card = 2131231096;

        public static int bg_password_form_card = 2131231118;

        public static int bg_password_guide_dialog = 2131231119;

        public static int bg_password_guide_note = 2131231120;

        public static int bg_password_hero_icon = 2131231121;

        public static int bg_password_hint_action = 2131231122;

        public static int bg_password_hint_icon = 2131231123;

        public static int bg_password_hint_secondary = 2131231124;

        public static int bg_password_icon_surface = 2131231125;

        public static int bg_password_input = 2131231126;

        public static int bg_password_rule_note = 2131231127;

        public static int bg_password_secure_badge = 2131231128;

        public static int bg_password_success_credentials = 2131231129;

        public static int bg_personal_qr_dialog = 2131231130;

        public static int bg_personal_qr_image = 2131231131;

        public static int bg_profile_call_action = 2131231134;

        public static int ic_add_friend_search_scene = 2131231595;

        public static int ic_app_brand_adaptive_full = 2131231596;

        public static int ic_app_update = 2131231597;

        public static int ic_app_update_check = 2131231598;

        public static int ic_app_update_retry = 2131231599;

        public static int ic_audit_capsule_video = 2131231601;

        public static int ic_audit_conversation_mark = 2131231602;

        public static int ic_audit_expand_more = 2131231603;

        public static int ic_audit_monitor_close = 2131231604;

        public static int ic_audit_monitor_pause = 2131231605;

        public static int ic_audit_monitor_play = 2131231606;

        public static int ic_audit_monitor_play_solid = 2131231607;

        public static int ic_audit_monitor_stop = 2131231608;

        public static int ic_audit_relation_block = 2131231609;

        public static int ic_audit_relation_people = 2131231610;

        public static int ic_audit_relation_unknown = 2131231611;

        public static int ic_audit_search_clear = 2131231612;

        public static int ic_brand_logo = 2131231620;

        public static int ic_customer_camera_access = 2131231678;

        public static int ic_customer_first_contact = 2131231679;

        public static int ic_customer_offline_reply = 2131231680;

        public static int ic_favorite_empty = 2131231681;

        public static int ic_home_tab1_nor = 2131231690;

        public static int ic_home_tab1_sel = 2131231691;

        public static int ic_home_tab2_nor = 2131231692;

        public static int ic_home_tab2_sel = 2131231693;

        public static int ic_home_tab4_nor = 2131231694;

        public static int ic_home_tab4_sel = 2131231695;

        public static int ic_launcher_foreground = 2131231701;

        public static int ic_launcher_foreground_empty = 2131231702;

        public static int ic_login_agreement_check = 2131231706;

        public static int ic_login_first_use_hint = 2131231707;

        public static int ic_login_help = 2131231708;

        public static int ic_login_help_chevron = 2131231709;

        public static int ic_login_help_document = 2131231710;

        public static int ic_login_help_language = 2131231711;

        public static int ic_login_help_large = 2131231712;

        public static int ic_login_lock = 2131231713;

        public static int ic_login_phone_device = 2131231714;

        public static int ic_login_shield = 2131231715;

        public static int ic_login_user = 2131231716;

        public static int ic_mine_about_color = 2131231728;

        public static int ic_mine_account_settings = 2131231729;

        public static int ic_mine_blacklist = 2131231730;

        public static int ic_mine_call_color = 2131231731;

        public static int ic_mine_copy = 2131231732;

        public static int ic_mine_customer_service = 2131231733;

        public static int ic_mine_device = 2131231734;

        public static int ic_mine_display_color = 2131231735;

        public static int ic_mine_favorite_color = 2131231736;

        public static int ic_mine_language = 2131231737;

        public static int ic_mine_notifications_color = 2131231738;

        public static int ic_mine_profile_color = 2131231739;

        public static int ic_mine_report_color = 2131231740;

        public static int ic_mine_security_color = 2131231741;

        public static int ic_nav_audit = 2131231753;

        public static int ic_nav_contacts = 2131231754;

        public static int ic_nav_messages = 2131231755;

        public static int ic_nav_profile = 2131231756;

        public static int ic_notification_brand = 2131231759;

        public static int ic_password_change_shield = 2131231765;

        public static int ic_password_rule_check = 2131231766;

        public static int ic_password_setup_done = 2131231767;

        public static int ic_password_shield = 2131231768;

        public static int ic_right_arrow = 2131231776;

        public static int ic_system_splash = 2131231780;

        public static int ic_system_splash_master = 2131231781;

        public static int login_bubble_background = 2131231788;

        public static int selector_login_agreement_checkbox = 2131231932;

        public static int selector_login_mode_tab = 2131231933;

        public static int selector_logo = 2131231934;

        public static int selector_newsletter = 2131231937;

        public static int selector_open_eyes = 2131231938;

        public static int selector_own = 2131231939;

        public static int splash_shape_gradient = 2131231945;

        public static int wechat_emoji_001 = 2131232014;

        public static int wechat_emoji_002 = 2131232015;

        public static int wechat_emoji_003 = 2131232016;

        public static int wechat_emoji_004 = 2131232017;

        public static int wechat_emoji_006 = 2131232018;

        public static int wechat_emoji_007 = 2131232019;

        public static int wechat_emoji_010 = 2131232020;

        public static int wechat_emoji_011 = 2131232021;

        public static int wechat_emoji_012 = 2131232022;

        public static int wechat_emoji_013 = 2131232023;

        public static int wechat_emoji_014 = 2131232024;

        public static int wechat_emoji_015 = 2131232025;

        public static int wechat_emoji_017 = 2131232026;

        public static int wechat_emoji_019 = 2131232027;

        public static int wechat_emoji_020 = 2131232028;

        public static int wechat_emoji_021 = 2131232029;

        public static int wechat_emoji_022 = 2131232030;

        public static int wechat_emoji_023 = 2131232031;

        public static int wechat_emoji_024 = 2131232032;

        public static int wechat_emoji_025 = 2131232033;

        public static int wechat_emoji_026 = 2131232034;

        public static int wechat_emoji_027 = 2131232035;

        public static int wechat_emoji_028 = 2131232036;

        public static int wechat_emoji_029 = 2131232037;

        public static int wechat_emoji_030 = 2131232038;

        public static int wechat_emoji_031 = 2131232039;

        public static int wechat_emoji_032 = 2131232040;

        public static int wechat_emoji_033 = 2131232041;

        public static int wechat_emoji_034 = 2131232042;

        public static int wechat_emoji_035 = 2131232043;

        public static int wechat_emoji_036 = 2131232044;

        public static int wechat_emoji_037 = 2131232045;

        public static int wechat_emoji_038 = 2131232046;

        public static int wechat_emoji_039 = 2131232047;

        public static int wechat_emoji_040 = 2131232048;

        public static int wechat_emoji_041 = 2131232049;

        public static int wechat_emoji_042 = 2131232050;

        public static int wechat_emoji_043 = 2131232051;

        public static int wechat_emoji_044 = 2131232052;

        public static int wechat_emoji_046 = 2131232053;

        public static int wechat_emoji_047 = 2131232054;

        public static int wechat_emoji_048 = 2131232055;

        public static int wechat_emoji_049 = 2131232056;

        public static int wechat_emoji_050 = 2131232057;

        public static int wechat_emoji_053 = 2131232058;

        public static int wechat_emoji_054 = 2131232059;

        public static int wechat_emoji_055 = 2131232060;

        public static int wechat_emoji_056 = 2131232061;

        public static int wechat_emoji_057 = 2131232062;

        public static int wechat_emoji_058 = 2131232063;

        public static int wechat_emoji_059 = 2131232064;

        public static int wechat_emoji_061 = 2131232065;

        public static int wechat_emoji_063 = 2131232066;

        public static int wechat_emoji_064 = 2131232067;

        public static int wechat_emoji_065 = 2131232068;

        public static int wechat_emoji_066 = 2131232069;

        public static int wechat_emoji_067 = 2131232070;

        public static int wechat_emoji_068 = 2131232071;

        public static int wechat_emoji_069 = 2131232072;

        public static int wechat_emoji_070 = 2131232073;

        public static int wechat_emoji_071 = 2131232074;

        public static int wechat_emoji_073 = 2131232075;

        public static int wechat_emoji_074 = 2131232076;

        public static int wechat_emoji_075 = 2131232077;

        public static int wechat_emoji_076 = 2131232078;

        public static int wechat_emoji_077 = 2131232079;

        public static int wechat_emoji_078 = 2131232080;

        public static int wechat_emoji_079 = 2131232081;

        public static int wechat_emoji_080 = 2131232082;

        public static int wechat_emoji_081 = 2131232083;

        public static int wechat_emoji_082 = 2131232084;

        public static int wechat_emoji_083 = 2131232085;

        public static int wechat_emoji_084 = 2131232086;

        public static int wechat_emoji_086 = 2131232087;

        public static int wechat_emoji_087 = 2131232088;

        public static int wechat_emoji_088 = 2131232089;

        public static int wechat_emoji_089 = 2131232090;

        public static int wechat_emoji_090 = 2131232091;

        public static int wechat_emoji_091 = 2131232092;

        public static int wechat_emoji_092 = 2131232093;

        public static int wechat_emoji_093 = 2131232094;

        public static int wechat_emoji_094 = 2131232095;

        public static int wechat_emoji_096 = 2131232096;

        public static int wechat_emoji_097 = 2131232097;

        public static int wechat_emoji_098 = 2131232098;

        public static int wechat_emoji_099 = 2131232099;

        public static int wechat_emoji_101 = 2131232100;

        public static int wechat_emoji_102 = 2131232101;

        public static int wechat_emoji_103 = 2131232102;

        public static int wechat_emoji_104 = 2131232103;

        public static int wechat_emoji_105 = 2131232104;

        public static int wechat_emoji_107 = 2131232105;
    }

    public static final class id {
        private id() {
        }

        public static int aboutLy = 2131361876;

        public static int account = 2131361913;

        public static int accountBlockStatus = 2131361914;

        public static int accountIcon = 2131361915;

        public static int accountSecurity = 2131361916;

        public static int accountSetting = 2131361917;

        public static int accountTv = 2131361918;

        public static int action = 2131361919;

        public static int addFriend = 2131361949;

        public static int agreementCheck = 2131361955;

        public static int agreementEntry = 2131361956;

        public static int agreementPromptAccept = 2131361957;

        public static int agreementPromptCancel = 2131361958;

        public static int agreementPromptLinks = 2131361959;

        public static int agreementRow = 2131361960;

        public static int allCall = 2131361965;

        public static int allCallBg = 2131361966;

        public static int appUpdateAction = 2131361975;

        public static int appUpdateBanner = 2131361976;

        public static int appUpdateIcon = 2131361977;

        public static int appUpdateIconPlate = 2131361978;

        public static int appUpdateProgress = 2131361979;

        public static int appUpdateStatus = 2131361980;

        public static int appUpdateStatusDot = 2131361981;

        public static int appUpdateTitle = 2131361982;

        public static int applyAction = 2131361983;

        public static int auditBadge = 2131361993;

        public static int auditBottomNavigation = 2131361994;

        public static int auditComposerStatus = 2131361995;

        public static int auditContactContainer = 2131361996;

        public static int auditContactLoading = 2131361997;

        public static int auditContactStatus = 2131361998;

        public static int auditContactSwitch = 2131361999;

        public static int auditContactTitle = 2131362000;

        public static int auditConversationContent = 2131362001;

        public static int auditDeliveryBadge = 2131362002;

        public static int auditEntryLoading = 2131362003;

        public static int auditEntryProgress = 2131362004;

        public static int auditHeader = 2131362005;

        public static int auditHistoryClear = 2131362006;

        public static int auditHistoryScope = 2131362007;

        public static int auditHistorySection = 2131362008;

        public static int auditHistoryStatus = 2131362009;

        public static int auditLoadingTitle = 2131362010;

        public static int auditMarkContainer = 2131362011;

        public static int auditMarkTitle = 2131362012;

        public static int auditMessageContainer = 2131362013;

        public static int auditMessageMeta = 2131362014;

        public static int auditMessageRoot = 2131362015;

        public static int auditMessageSurface = 2131362016;

        public static int auditReceiptLabel = 2131362017;

        public static int auditReviewContent = 2131362018;

        public static int auditTabContainer = 2131362019;

        public static int auditTimeDivider = 2131362020;

        public static int auditUserList = 2131362021;

        public static int auto_record_a = 2131362044;

        public static int auto_record_b = 2131362045;

        public static int avatar = 2131362047;

        public static int avatarA = 2131362049;

        public static int avatarB = 2131362050;

        public static int avatarLy = 2131362052;

        public static int back = 2131362056;

        public static int backgroundConnectionRow = 2131362058;

        public static int backgroundConnectionSwitch = 2131362059;

        public static int badge = 2131362061;

        public static int bannerRow = 2131362062;

        public static int bannerSwitch = 2131362063;

        public static int birthday = 2131362070;

        public static int birthdayLy = 2131362071;

        public static int blackList = 2131362072;

        public static int blockUser = 2131362073;

        public static int bottomButton = 2131362077;

        public static int bottomMenu = 2131362080;

        public static int bottom_area = 2131362081;

        public static int brandLogo = 2131362089;

        public static int brandSubtitle = 2131362090;

        public static int brandTitle = 2131362091;

        public static int callAction = 2131362101;

        public static int callAuditPanel = 2131362106;

        public static int callHistoryLy = 2131362117;

        public static int cameraAccessSwitch = 2131362131;

        public static int cancel = 2131362140;

        public static int cancelDeactivate = 2131362141;

        public static int cancel_action = 2131362143;

        public static int cardCancel = 2131362151;

        public static int cardConfirm = 2131362152;

        public static int cardLookupAction = 2131362153;

        public static int cardLookupInput = 2131362154;

        public static int cardLookupRow = 2131362155;

        public static int cardPreview = 2131362157;

        public static int cardPreviewBubble = 2131362158;

        public static int cardPreviewIdentity = 2131362159;

        public static int cardRecipient = 2131362160;

        public static int cardSender = 2131362161;

        public static int cardStatus = 2131362162;

        public static int chatHistory = 2131362243;

        public static int chinese = 2131362253;

        public static int clear = 2131362261;

        public static int clearBothHistory = 2131362262;

        public static int clearBothHistorySection = 2131362263;

        public static int clearChatHistory = 2131362264;

        public static int clearCode = 2131362265;

        public static int clearOtherHistory = 2131362267;

        public static int clearOtherHistorySection = 2131362268;

        public static int clearPassword = 2131362269;

        public static int clearPhone = 2131362270;

        public static int clearSearch = 2131362271;

        public static int close = 2131362276;

        public static int codeEditText = 2131362279;

        public static int codeInput = 2131362280;

        public static int codeInputGroup = 2131362281;

        public static int confirm = 2131362286;

        public static int confirmPassword = 2131362291;

        public static int confirmPasswordContainer = 2131362292;

        public static int confirmStep = 2131362293;

        public static int contactActivity = 2131362297;

        public static int contactDotBadge = 2131362298;

        public static int content = 2131362300;

        public static int contentCard = 2131362302;

        public static int contentScroll = 2131362307;

        public static int cooldownRow = 2131362322;

        public static int cooldownValue = 2131362323;

        public static int count = 2131362326;

        public static int countdown = 2131362327;

        public static int countryCode = 2131362329;

        public static int createGroup = 2131362336;

        public static int currentTag = 2131362338;

        public static int customerBlockUser = 2131362341;

        public static int customerDeviceInfo = 2131362342;

        public static int customerServiceDivider = 2131362343;

        public static int customerServiceTools = 2131362344;

        public static int deactivateAction = 2131362353;

        public static int deactivateDesc = 2131362354;

        public static int deactivateEntry = 2131362355;

        public static int deactivateHint = 2131362356;

        public static int deactivateSection = 2131362357;

        public static int description = 2131362375;

        public static int detail = 2131362381;

        public static int deviceManagement = 2131362382;

        public static int discoveryPrivacy = 2131362392;

        public static int displaySetting = 2131362395;

        public static int download = 2131362399;

        public static int edit = 2131362417;

        public static int edt1 = 2131362449;

        public static int edt2 = 2131362450;

        public static int edt3 = 2131362451;

        public static int empty = 2131362461;

        public static int emptyDescription = 2131362463;

        public static int emptyState = 2131362464;

        public static int emptyText = 2131362465;

        public static int emptyTitle = 2131362466;

        public static int english = 2131362472;

        public static int favoritesLy = 2131362533;

        public static int feedbackLy = 2131362534;

        public static int firstContactSwitch = 2131362540;

        public static int firstContactText = 2131362541;

        public static int firstLoginHint = 2131362542;

        public static int fontLarge = 2131362573;

        public static int fontSmall = 2131362574;

        public static int fontSmaller = 2131362575;

        public static int fontStandard = 2131362576;

        public static int forgotPassword = 2131362579;

        public static int fragment_container = 2131362582;

        public static int friendshipBadge = 2131362586;

        public static int gender = 2131362589;

        public static int genderLy = 2131362590;

        public static int group = 2131362597;

        public static int groupAction = 2131362598;

        public static int groupHint = 2131362599;

        public static int groupInfo = 2131362601;

        public static int groupList = 2131362604;

        public static int groupName = 2131362608;

        public static int groupNickName = 2131362610;

        public static int groupScroll = 2131362611;

        public static int groupStrip = 2131362618;

        public static int hail = 2131362623;

        public static int header = 2131362628;

        public static int headerText = 2131362638;

        public static int icon = 2131362662;

        public static int idA = 2131362667;

        public static int idB = 2131362668;

        public static int idSearchRow = 2131362669;

        public static int idSearchSwitch = 2131362670;

        public static int idValue = 2131362671;

        public static int identity_line = 2131362673;

        public static int input = 2131362728;

        public static int intercept = 2131362731;

        public static int interceptCallsCheckbox = 2131362732;

        public static int interceptCenter = 2131362733;

        public static int interceptLoading = 2131362734;

        public static int interceptOwner = 2131362735;

        public static int interceptTitle = 2131362736;

        public static int interfaceLarge = 2131362737;

        public static int interfaceSmall = 2131362738;

        public static int interfaceSmaller = 2131362739;

        public static int interfaceStandard = 2131362740;

        public static int joinBlackList = 2131362754;

        public static int joinMethod = 2131362756;

        public static int joinMethodLy = 2131362757;

        public static int keepAliveRow = 2131362761;

        public static int keepAliveSwitch = 2131362762;

        public static int kick = 2131362763;

        public static int languageEntry = 2131362766;

        public static int languageSetting = 2131362767;

        public static int languageValue = 2131362768;

        public static int lastIP = 2131362769;

        public static int lastIPRegion = 2131362770;

        public static int lastSeen = 2131362772;

        public static int leftAttachment = 2131362779;

        public static int leftAvatar = 2131362780;

        public static int leftBubble = 2131362781;

        public static int leftContent = 2131362782;

        public static int leftDeliveryBadge = 2131362783;

        public static int leftEmojiMeta = 2131362784;

        public static int leftID = 2131362785;

        public static int leftIdentity = 2131362786;

        public static int leftMedia = 2131362787;

        public static int leftMediaFrame = 2131362788;

        public static int leftMediaLabel = 2131362789;

        public static int leftMeta = 2131362790;

        public static int leftName = 2131362791;

        public static int leftRow = 2131362792;

        public static int leftSender = 2131362793;

        public static int leftTextBubble = 2131362794;

        public static int leftVoice = 2131362796;

        public static int list = 2131362807;

        public static int live_call_actions = 2131362811;

        public static int live_call_status = 2131362812;

        public static int loadMore = 2131362814;

        public static int loading = 2131362815;

        public static int loadingState = 2131362817;

        public static int loginHelpAgreement = 2131362829;

        public static int loginHelpClose = 2131362830;

        public static int loginHelpLanguage = 2131362831;

        public static int loginHelpPrivacy = 2131362832;

        public static int loginPassword = 2131362833;

        public static int loginRecords = 2131362834;

        public static int loginRoot = 2131362835;

        public static int loginTime = 2131362836;

        public static int logoutAction = 2131362837;

        public static int manager = 2131362845;

        public static int mandatoryUpdateAction = 2131362846;

        public static int mandatoryUpdateCard = 2131362847;

        public static int mandatoryUpdateIcon = 2131362848;

        public static int mandatoryUpdateIconPlate = 2131362849;

        public static int mandatoryUpdateMessage = 2131362850;

        public static int mandatoryUpdateNotes = 2131362851;

        public static int mandatoryUpdateProgress = 2131362852;

        public static int mandatoryUpdateStatus = 2131362853;

        public static int mandatoryUpdateStatusDot = 2131362854;

        public static int mandatoryUpdateTitle = 2131362855;

        public static int mandatoryUpdateVersion = 2131362856;

        public static int mark = 2131362859;

        public static int markAction = 2131362860;

        public static int markStatus = 2131362862;

        public static int mark_a = 2131362863;

        public static int mark_b = 2131362864;

        public static int men1 = 2131362903;

        public static int men2 = 2131362904;

        public static int men3 = 2131362905;

        public static int menAudit = 2131362906;

        public static int menuGroup = 2131362917;

        public static int menuSubtitle = 2131362918;

        public static int menuTitle = 2131362919;

        public static int messageBadge = 2131362924;

        public static int messageNotification = 2131362926;

        public static int messages = 2131362927;

        public static int modeTabs = 2131362937;

        public static int model = 2131362938;

        public static int monitorAction = 2131362939;

        public static int monitorHint = 2131362940;

        public static int monitor_action = 2131362941;

        public static int more = 2131362949;

        public static int mute = 2131362982;

        public static int muteTime = 2131362983;

        public static int myReports = 2131362985;

        public static int myReportsLy = 2131362986;

        public static int name = 2131362987;

        public static int nameA = 2131362989;

        public static int nameB = 2131362990;

        public static int navigation = 2131362991;

        public static int newPassword = 2131363011;

        public static int newPasswordContainer = 2131363012;

        public static int nickName = 2131363013;

        public static int nickNameLy = 2131363015;

        public static int notDisturb = 2131363023;

        public static int notDisturbSwitch = 2131363025;

        public static int notFind = 2131363026;

        public static int notice_avatar = 2131363028;

        public static int notice_brand = 2131363029;

        public static int notice_duration = 2131363030;

        public static int notice_media = 2131363031;

        public static int notice_preview = 2131363032;

        public static int notice_text = 2131363033;

        public static int notice_thumbnail = 2131363034;

        public static int notice_title = 2131363035;

        public static int notice_voice = 2131363036;

        public static int notificationAction = 2131363037;

        public static int official = 2131363048;

        public static int officialBadge = 2131363049;

        public static int officialWebsite = 2131363050;

        public static int offlineSwitch = 2131363051;

        public static int offlineText = 2131363052;

        public static int oldPassword = 2131363053;

        public static int oldPasswordContainer = 2131363054;

        public static int ongoingCallCapsule = 2131363060;

        public static int onlineA = 2131363061;

        public static int onlineB = 2131363062;

        public static int ontAnswerCall = 2131363064;

        public static int ontAnswerCallBg = 2131363065;

        public static int pageTitle = 2131363077;

        public static int part = 2131363084;

        public static int passwordHintAction = 2131363086;

        public static int passwordHintLater = 2131363087;

        public static int passwordInput = 2131363088;

        public static int passwordInputGroup = 2131363089;

        public static int passwordIntroDescription = 2131363090;

        public static int passwordIntroTitle = 2131363091;

        public static int passwordSuccessConfirm = 2131363092;

        public static int passwordSuccessCopyId = 2131363093;

        public static int passwordSuccessCopyPassword = 2131363094;

        public static int passwordSuccessId = 2131363095;

        public static int passwordSuccessPassword = 2131363096;

        public static int passwordTitle = 2131363097;

        public static int passwordToggle = 2131363098;

        public static int phone = 2131363104;

        public static int phoneDivider = 2131363105;

        public static int phoneInput = 2131363106;

        public static int phoneInputGroup = 2131363107;

        public static int phoneNum = 2131363108;

        public static int phoneNumTv = 2131363109;

        public static int phoneSearchRow = 2131363110;

        public static int phoneSearchSwitch = 2131363111;

        public static int phoneTv = 2131363112;

        public static int pin = 2131363115;

        public static int pinAction = 2131363116;

        public static int pinnedIcon = 2131363117;

        public static int platform = 2131363119;

        public static int play = 2131363120;

        public static int preview = 2131363135;

        public static int previewAction = 2131363136;

        public static int previewAvatar = 2131363137;

        public static int previewBubble = 2131363138;

        public static int previewMessage = 2131363139;

        public static int previewName = 2131363140;

        public static int previewSurface = 2131363141;

        public static int primaryAction = 2131363143;

        public static int primary_action = 2131363144;

        public static int profileAvatar = 2131363145;

        public static int profileBadge = 2131363146;

        public static int profileBirthday = 2131363147;

        public static int profileCard = 2131363148;

        public static int profileDeviceModel = 2131363149;

        public static int profileEntry = 2131363150;

        public static int profileGender = 2131363151;

        public static int profileIp = 2131363152;

        public static int profileName = 2131363153;

        public static int profilePhone = 2131363154;

        public static int profilePlatform = 2131363155;

        public static int profileStatus = 2131363156;

        public static int profileUserId = 2131363157;

        public static int progress = 2131363158;

        public static int proxyAsA = 2131363163;

        public static int proxyAsB = 2131363164;

        public static int proxyAsNone = 2131363165;

        public static int proxyAttachmentPanel = 2131363166;

        public static int proxyAttachmentToggle = 2131363167;

        public static int proxyCardAction = 2131363168;

        public static int proxyComposer = 2131363169;

        public static int proxyIdentityChoices = 2131363170;

        public static int proxyImageAction = 2131363171;

        public static int proxyImagePreview = 2131363172;

        public static int proxyImagePreviewContainer = 2131363173;

        public static int proxyImageRemove = 2131363174;

        public static int proxyInput = 2131363175;

        public static int proxyLoading = 2131363176;

        public static int proxySend = 2131363177;

        public static int proxyVoiceAction = 2131363178;

        public static int publicId = 2131363195;

        public static int qrAction = 2131363196;

        public static int qrCode = 2131363197;

        public static int qrCodeRow = 2131363198;

        public static int qrCodeSwitch = 2131363199;

        public static int qrImage = 2131363200;

        public static int recommendFriend = 2131363217;

        public static int record_action = 2131363218;

        public static int recordings = 2131363219;

        public static int recyclerView = 2131363222;

        public static int region = 2131363226;

        public static int remark = 2131363229;

        public static int remarkValue = 2131363230;

        public static int remove = 2131363235;

        public static int reportUser = 2131363238;

        public static int resend = 2131363239;

        public static int resendCode = 2131363240;

        public static int resetAction = 2131363241;

        public static int resultTitle = 2131363244;

        public static int retentionEntry = 2131363245;

        public static int retentionValue = 2131363247;

        public static int rightAttachment = 2131363255;

        public static int rightAvatar = 2131363256;

        public static int rightBubble = 2131363257;

        public static int rightContent = 2131363258;

        public static int rightDeliveryBadge = 2131363259;

        public static int rightEmojiMeta = 2131363260;

        public static int rightID = 2131363261;

        public static int rightIdentity = 2131363262;

        public static int rightMedia = 2131363263;

        public static int rightMediaFrame = 2131363264;

        public static int rightMediaLabel = 2131363265;

        public static int rightMeta = 2131363266;

        public static int rightName = 2131363267;

        public static int rightRow = 2131363268;

        public static int rightSender = 2131363269;

        public static int rightTextBubble = 2131363270;

        public static int rightVoice = 2131363272;

        public static int root = 2131363284;

        public static int save = 2131363297;

        public static int saveAction = 2131363298;

        public static int scanAction = 2131363304;

        public static int searchAction = 2131363315;

        public static int searchButton = 2131363316;

        public static int searchField = 2131363321;

        public static int searchInput = 2131363322;

        public static int searchNotice = 2131363323;

        public static int searchView = 2131363326;

        public static int send = 2131363366;

        public static int sendMessage = 2131363368;

        public static int sendMsg = 2131363369;

        public static int setManager = 2131363372;

        public static int settingsCard = 2131363374;

        public static int sink = 2131363389;

        public static int slideButton = 2131363394;

        public static int soundRow = 2131363409;

        public static int soundSwitch = 2131363410;

        public static int startupContent = 2131363439;

        public static int startupMessage = 2131363441;

        public static int startupRetry = 2131363442;

        public static int startupStatus = 2131363443;

        public static int startupTitle = 2131363444;

        public static int state_title = 2131363451;

        public static int status = 2131363454;

        public static int statusProgress = 2131363456;

        public static int statusText = 2131363458;

        public static int submit = 2131363466;

        public static int subtitle = 2131363468;

        public static int summary = 2131363469;

        public static int syncStatus = 2131363479;

        public static int tabOneClick = 2131363481;

        public static int tabPassword = 2131363482;

        public static int tabSms = 2131363483;

        public static int target = 2131363497;

        public static int themeDark = 2131363531;

        public static int themeLight = 2131363532;

        public static int themeSystem = 2131363533;

        public static int time = 2131363540;

        public static int tips = 2131363544;

        public static int title = 2131363547;

        public static int type = 2131363591;

        public static int unreadBadge = 2131363598;

        public static int update = 2131363600;

        public static int uploadLog = 2131363601;

        public static int userA = 2131363603;

        public static int userB = 2131363604;

        public static int userId = 2131363605;

        public static int userIdLy = 2131363606;

        public static int userInfoLy = 2131363607;

        public static int userMarkBadge = 2131363608;

        public static int version = 2131363609;

        public static int vivoCallRow = 2131363638;

        public static int vivoCallSwitch = 2131363639;

        public static int wave_a = 2131363658;

        public static int wave_a_label = 2131363659;

        public static int wave_b = 2131363660;

        public static int wave_b_label = 2131363661;

        public static int waveforms = 2131363662;

        public static int webView = 2131363663;

        public static int withSystem = 2131363667;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_about_us = 2131558428;

        public static int activity_account_deactivate = 2131558429;

        public static int activity_account_security = 2131558430;

        public static int activity_account_setting = 2131558431;

        public static int activity_add_friend = 2131558432;

        public static int activity_agreement_web = 2131558434;

        public static int activity_audit_recordings = 2131558437;

        public static int activity_black_list = 2131558438;

        public static int activity_business_list = 2131558439;

        public static int activity_call_history_acticity = 2131558441;

        public static int activity_change_password = 2131558442;

        public static int activity_chat_setup = 2131558445;

        public static int activity_customer_service_tools = 2131558451;

        public static int activity_discovery_privacy = 2131558453;

        public static int activity_display_settings = 2131558454;

        public static int activity_edit_text = 2131558455;

        public static int activity_external_share = 2131558457;

        public static int activity_favorite_picker_host = 2131558458;

        public static int activity_favorite_picker_sheet = 2131558459;

        public static int activity_language_setting = 2131558471;

        public static int activity_login = 2131558473;

        public static int activity_main = 2131558474;

        public static int activity_message_audit_conversation = 2131558475;

        public static int activity_message_audit_detail = 2131558476;

        public static int activity_message_audit_user_conversations = 2131558477;

        public static int activity_message_audit_user_profile = 2131558478;

        public static int activity_message_notification = 2131558479;

        public static int activity_more_data = 2131558480;

        public static int activity_person_detail = 2131558485;

        public static int activity_person_info = 2131558486;

        public static int activity_personal_info = 2131558487;

        public static int activity_register = 2131558490;

        public static int activity_reset_password = 2131558491;

        public static int activity_search_person = 2131558493;

        public static int activity_send_verify = 2131558495;

        public static int activity_verification_code = 2131558501;

        public static int dialog_audit_action_confirmation = 2131558524;

        public static int dialog_audit_card = 2131558525;

        public static int dialog_audit_create_group = 2131558526;

        public static int dialog_audit_group_picker = 2131558527;

        public static int dialog_audit_interception = 2131558528;

        public static int dialog_login_agreement = 2131558540;

        public static int dialog_login_help = 2131558541;

        public static int dialog_mandatory_update = 2131558542;

        public static int dialog_password_setup_hint = 2131558544;

        public static int dialog_password_setup_success = 2131558545;

        public static int dialog_personal_qr = 2131558546;

        public static int fragment_message_audit = 2131558572;

        public static int fragment_personal = 2131558573;

        public static int item_audit_group_chip = 2131558578;

        public static int item_audit_recording = 2131558579;

        public static int item_call_history = 2131558580;

        public static int item_device_session = 2131558592;

        public static int item_favorite = 2131558594;

        public static int item_login_record = 2131558605;

        public static int item_message_audit_chat_message = 2131558608;

        public static int item_message_audit_conversation = 2131558609;

        public static int item_message_audit_message = 2131558610;

        public static int item_report_record = 2131558613;

        public static int layout_search_item = 2131558641;

        public static int notification_message_compact = 2131558699;

        public static int notification_message_expanded = 2131558700;

        public static int popup_audit_conversation_actions = 2131558716;

        public static int view_audit_contact_policy = 2131558753;

        public static int view_audit_conversation_loading = 2131558754;

        public static int view_audit_history_action = 2131558755;

        public static int view_audit_monitor_bar = 2131558756;

        public static int view_audit_page_loading = 2131558757;

        public static int view_main_navigation = 2131558766;

        public static int view_main_startup = 2131558767;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_app_brand = 2131755026;

        public static int ic_back = 2131755029;

        public static int ic_call = 2131755043;

        public static int ic_chat = 2131755045;

        public static int ic_close_eye = 2131755068;

        public static int ic_launcher = 2131755121;

        public static int ic_launcher_round = 2131755122;

        public static int ic_open_eye = 2131755142;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int external_share_limit = 2131820561;

        public static int external_share_preparing_count = 2131820562;

        public static int external_share_unreadable = 2131820563;
    }

    public static final class raw {
        private raw() {
        }

        public static int keep_wechat_emoji = 2131886126;

        public static int legacy_message_ring = 2131886124;
    }

    public static final class string {
        private string() {
        }

        public static int account_banned_kick_tips = 2131951688;

        public static int account_deactivated = 2131951689;

        public static int account_security_entry = 2131951693;

        public static int account_security_title = 2131951694;

        public static int add_friend_empty_desc = 2131951698;

        public static int add_friend_empty_title = 2131951699;

        public static int add_friend_search_failed = 2131951700;

        public static int add_friend_searching = 2131951701;

        public static int add_friend_searching_action = 2131951702;

        public static int add_group_empty_desc = 2131951704;

        public static int add_group_empty_title = 2131951705;

        public static int agc_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E = 2131951712;

        public static int agc_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 2131951713;

        public static int agc_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 2131951714;

        public static int agc_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9 = 2131951715;

        public static int agc_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 2131951716;

        public static int agc_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 2131951717;

        public static int agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA = 2131951718;

        public static int agc_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 2131951719;

        public static int agc_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD = 2131951720;

        public static int agc_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35 = 2131951721;

        public static int agc_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 2131951722;

        public static int agc_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 2131951723;

        public static int agc_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18 = 2131951724;

        public static int agc_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 2131951725;

        public static int agc_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 2131951726;

        public static int agc_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 2131951727;

        public static int agc_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 2131951728;

        public static int agc_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 2131951729;

        public static int agc_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 2131951730;

        public static int agc_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 2131951731;

        public static int agc_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 2131951732;

        public static int agc_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B = 2131951733;

        public static int agc_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 2131951734;

        public static int agc_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 2131951735;

        public static int agc_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 2131951736;

        public static int agc_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 2131951737;

        public static int agc_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 2131951738;

        public static int agc_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 2131951739;

        public static int agc_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 2131951740;

        public static int agc_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 2131951741;

        public static int agc_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 2131951742;

        public static int agc_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 2131951743;

        public static int agc_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 2131951744;

        public static int agc_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 2131951745;

        public static int agc_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 2131951746;

        public static int agc_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 2131951747;

        public static int agc_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3 = 2131951748;

        public static int agc_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 2131951749;

        public static int agc_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C = 2131951750;

        public static int agc_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 2131951751;

        public static int agc_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 2131951752;

        public static int agc_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865 = 2131951753;

        public static int agc_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 2131951754;

        public static int agc_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 2131951755;

        public static int agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC = 2131951756;

        public static int agc_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D = 2131951757;

        public static int agc_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 2131951758;

        public static int agc_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 2131951759;

        public static int agc_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 2131951760;

        public static int agc_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 2131951761;

        public static int agc_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 2131951762;

        public static int agc_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 2131951763;

        public static int agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F = 2131951764;

        public static int agc_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 2131951765;

        public static int agc_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 2131951766;

        public static int agc_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D = 2131951767;

        public static int agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767 = 2131951768;

        public static int agc_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 2131951769;

        public static int agc_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5 = 2131951770;

        public static int app_name = 2131951787;

        public static int app_update_action_download = 2131951788;

        public static int app_update_action_install = 2131951789;

        public static int app_update_action_retry = 2131951790;

        public static int app_update_available = 2131951791;

        public static int app_update_channel = 2131951792;

        public static int app_update_check_failed = 2131951793;

        public static int app_update_download_complete = 2131951794;

        public static int app_update_download_failed = 2131951795;

        public static int app_update_downloading = 2131951796;

        public static int app_update_found = 2131951797;

        public static int app_update_incomplete_download = 2131951798;

        public static int app_update_install_permission = 2131951799;

        public static int app_update_latest = 2131951800;

        public static int app_update_mandatory_message = 2131951801;

        public static int app_update_mandatory_title = 2131951802;

        public static int app_update_network_failed = 2131951803;

        public static int app_update_notification_failed = 2131951804;

        public static int app_update_notification_failed_detail = 2131951805;

        public static int app_update_notification_progress = 2131951806;

        public static int app_update_notification_ready = 2131951807;

        public static int app_update_notification_ready_detail = 2131951808;

        public static int app_update_preparing_download = 2131951809;

        public static int app_update_progress = 2131951810;

        public static int app_update_security_hint = 2131951811;

        public static int app_update_signature_failed = 2131951812;

        public static int app_update_storage_failed = 2131951813;

        public static int app_update_title = 2131951814;

        public static int app_update_validation_failed = 2131951815;

        public static int app_update_version_badge = 2131951816;

        public static int app_update_version_changed = 2131951817;

        public static int app_update_waiting_network = 2131951818;

        public static int appearance_theme = 2131951821;

        public static int appearance_theme_dark = 2131951822;

        public static int appearance_theme_description = 2131951823;

        public static int appearance_theme_light = 2131951824;

        public static int appearance_theme_system = 2131951825;

        public static int apply_display_settings = 2131951827;

        public static int audit_account_block_status_refresh = 2131951836;

        public static int background_delivery_other = 2131951847;

        public static int background_keep_alive_service = 2131951848;

        public static int background_keep_alive_service_desc = 2131951849;

        public static int background_network_connection = 2131951850;

        public static int background_network_connection_desc = 2131951851;

        public static int clear_chat_history = 2131952077;

        public static int clear_chat_history_confirm = 2131952078;

        public static int clear_chat_history_message = 2131952079;

        public static int clear_chat_history_success = 2131952081;

        public static int confirm_password_hint = 2131952113;

        public static int current_device = 2131952181;

        public static int current_password_hint = 2131952182;

        public static int customer_call_camera = 2131952184;

        public static int customer_call_camera_desc = 2131952185;

        public static int customer_call_camera_disabled = 2131952186;

        public static int customer_call_camera_enabled = 2131952187;

        public static int customer_device_model = 2131952195;

        public static int customer_first_contact = 2131952206;

        public static int customer_first_contact_desc = 2131952207;

        public static int customer_first_contact_tip = 2131952208;

        public static int customer_friend_delete_already_removed = 2131952209;

        public static int customer_friend_delete_both = 2131952210;

        public static int customer_friend_delete_both_confirm_action = 2131952211;

        public static int customer_friend_delete_both_confirm_message = 2131952212;

        public static int customer_friend_delete_both_confirm_title = 2131952213;

        public static int customer_friend_delete_scope_title = 2131952214;

        public static int customer_friend_delete_self = 2131952215;

        public static int customer_friend_delete_success = 2131952216;

        public static int customer_friend_delete_unconfirmed = 2131952217;

        public static int customer_last_ip = 2131952218;

        public static int customer_offline_reply = 2131952220;

        public static int customer_offline_reply_desc = 2131952221;

        public static int customer_offline_reply_tip = 2131952222;

        public static int customer_permanent_block = 2131952225;

        public static int customer_permanent_block_already_blocked = 2131952226;

        public static int customer_permanent_block_message = 2131952227;

        public static int customer_permanent_block_short = 2131952228;

        public static int customer_permanent_block_success = 2131952229;

        public static int customer_permanent_block_title = 2131952230;

        public static int customer_permanently_blocked_short = 2131952231;

        public static int customer_platform = 2131952232;

        public static int customer_region = 2131952233;

        public static int customer_region_resolving = 2131952234;

        public static int customer_reply_content = 2131952235;

        public static int customer_reply_cooldown = 2131952236;

        public static int customer_reply_cooldown_desc = 2131952237;

        public static int customer_reply_hint = 2131952238;

        public static int customer_save_settings = 2131952239;

        public static int customer_scene_intro = 2131952240;

        public static int customer_service_tools = 2131952241;

        public static int customer_settings_loading = 2131952242;

        public static int customer_settings_saved = 2131952243;

        public static int customer_settings_saving = 2131952244;

        public static int customer_unknown_device = 2131952245;

        public static int customer_unknown_region = 2131952246;

        public static int deactivate_account = 2131952249;

        public static int deactivate_account_cancel = 2131952250;

        public static int deactivate_account_cancelled = 2131952251;

        public static int deactivate_account_confirm = 2131952252;

        public static int deactivate_account_pending = 2131952253;

        public static int deactivate_account_pending_desc = 2131952254;

        public static int deactivate_account_started = 2131952255;

        public static int device_empty = 2131952272;

        public static int device_ip = 2131952273;

        public static int device_management_title = 2131952274;

        public static int device_system = 2131952275;

        public static int discovery_privacy_footer = 2131952277;

        public static int discovery_privacy_id_desc = 2131952278;

        public static int discovery_privacy_id_title = 2131952279;

        public static int discovery_privacy_intro_desc = 2131952280;

        public static int discovery_privacy_intro_title = 2131952281;

        public static int discovery_privacy_loading = 2131952282;

        public static int discovery_privacy_phone_desc = 2131952283;

        public static int discovery_privacy_phone_title = 2131952284;

        public static int discovery_privacy_qr_desc = 2131952285;

        public static int discovery_privacy_qr_title = 2131952286;

        public static int discovery_privacy_retry = 2131952287;

        public static int discovery_privacy_saved = 2131952288;

        public static int discovery_privacy_saving = 2131952289;

        public static int discovery_privacy_title = 2131952290;

        public static int display_and_font = 2131952293;

        public static int display_preview = 2131952294;

        public static int display_preview_action = 2131952295;

        public static int display_preview_initial = 2131952296;

        public static int display_preview_message = 2131952297;

        public static int display_preview_name = 2131952298;

        public static int display_scale_large = 2131952299;

        public static int display_scale_restart_hint = 2131952300;

        public static int display_scale_save_failed = 2131952301;

        public static int display_scale_small = 2131952302;

        public static int display_scale_smaller = 2131952303;

        public static int display_scale_standard = 2131952304;

        public static int external_share_cancel = 2131952393;

        public static int external_share_choose_target = 2131952394;

        public static int external_share_close = 2131952395;

        public static int external_share_connect_failed = 2131952396;

        public static int external_share_connecting = 2131952397;

        public static int external_share_connecting_title = 2131952398;

        public static int external_share_error_title = 2131952399;

        public static int external_share_expired = 2131952400;

        public static int external_share_login_required = 2131952401;

        public static int external_share_preparing = 2131952402;

        public static int external_share_preparing_title = 2131952403;

        public static int external_share_ready_title = 2131952404;

        public static int external_share_retry = 2131952405;

        public static int external_share_store_failed = 2131952406;

        public static int external_share_target_fallback = 2131952407;

        public static int external_share_title = 2131952408;

        public static int external_share_unsupported = 2131952409;

        public static int favorite_action_add = 2131952413;

        public static int favorite_action_remove = 2131952414;

        public static int favorite_add_failed = 2131952415;

        public static int favorite_added = 2131952416;

        public static int favorite_clear = 2131952417;

        public static int favorite_cleared = 2131952418;

        public static int favorite_empty = 2131952420;

        public static int favorite_message_title = 2131952421;

        public static int favorite_picker_select = 2131952422;

        public static int favorite_picker_selected = 2131952423;

        public static int favorite_picker_send = 2131952424;

        public static int favorite_picker_subtitle = 2131952425;

        public static int favorite_remove_failed = 2131952426;

        public static int favorite_removed = 2131952427;

        public static int favorites_entry = 2131952428;

        public static int favorites_title = 2131952429;

        public static int find_channel_title = 2131952449;

        public static int font_size = 2131952452;

        public static int font_size_description = 2131952453;

        public static int friend_settings_chat_section = 2131952482;

        public static int friend_settings_relation_section = 2131952483;

        public static int friend_settings_summary = 2131952484;

        public static int history_clear_both = 2131952520;

        public static int history_clear_both_description = 2131952521;

        public static int history_clear_journal_error = 2131952522;

        public static int history_clear_local_pending = 2131952523;

        public static int history_clear_other = 2131952524;

        public static int history_clear_other_description = 2131952525;

        public static int history_clear_pending = 2131952526;

        public static int history_clear_pending_different = 2131952527;

        public static int history_clear_resume = 2131952528;

        public static int history_clear_retry_hint = 2131952529;

        public static int history_clear_self = 2131952530;

        public static int history_clear_self_description = 2131952531;

        public static int history_clear_success = 2131952532;

        public static int history_clear_success_pending_delivery = 2131952533;

        public static int in_app_banner_notification = 2131952574;

        public static int in_app_banner_notification_desc = 2131952575;

        public static int in_app_message_sound = 2131952577;

        public static int in_app_message_sound_desc = 2131952578;

        public static int interface_size = 2131952604;

        public static int interface_size_description = 2131952605;

        public static int kick_all_devices_confirm = 2131952630;

        public static int kick_device = 2131952631;

        public static int kick_device_confirm = 2131952632;

        public static int kick_other_devices = 2131952633;

        public static int kick_success = 2131952634;

        public static int last_login = 2131952642;

        public static int load_more = 2131952681;

        public static int login_account_or_phone_hint = 2131952726;

        public static int login_agreement_and = 2131952727;

        public static int login_agreement_continue = 2131952728;

        public static int login_agreement_prefix = 2131952729;

        public static int login_agreement_read = 2131952730;

        public static int login_agreement_required = 2131952731;

        public static int login_agreement_title = 2131952732;

        public static int login_code_hint = 2131952733;

        public static int login_code_subtitle = 2131952734;

        public static int login_code_title = 2131952735;

        public static int login_edit_phone = 2131952736;

        public static int login_first_use_account_hint = 2131952737;

        public static int login_help = 2131952738;

        public static int login_help_agreement_desc = 2131952739;

        public static int login_help_close = 2131952740;

        public static int login_help_language = 2131952741;

        public static int login_help_language_desc = 2131952742;

        public static int login_help_privacy_desc = 2131952743;

        public static int login_help_subtitle = 2131952744;

        public static int login_help_title = 2131952745;

        public static int login_identifier_invalid = 2131952746;

        public static int login_language_cn = 2131952747;

        public static int login_language_en = 2131952748;

        public static int login_mode_one_click = 2131952749;

        public static int login_mode_password = 2131952750;

        public static int login_mode_sms = 2131952751;

        public static int login_next_step = 2131952752;

        public static int login_one_click_action = 2131952753;

        public static int login_one_click_service = 2131952754;

        public static int login_one_click_title = 2131952755;

        public static int login_password_entry = 2131952756;

        public static int login_password_hint = 2131952757;

        public static int login_password_modify = 2131952758;

        public static int login_password_subtitle = 2131952759;

        public static int login_phone_hint = 2131952760;

        public static int login_phone_invalid = 2131952761;

        public static int login_records_empty = 2131952762;

        public static int login_records_title = 2131952763;

        public static int login_sent_to = 2131952764;

        public static int login_sms_action = 2131952765;

        public static int login_sms_subtitle = 2131952766;

        public static int login_sms_title = 2131952767;

        public static int login_step_code = 2131952768;

        public static int login_step_phone = 2131952769;

        public static int main_startup_failed = 2131952791;

        public static int main_startup_restoring = 2131952792;

        public static int message_audit = 2131952847;

        public static int message_audit_clear_search = 2131952848;

        public static int message_audit_empty = 2131952849;

        public static int message_audit_search = 2131952850;

        public static int message_audit_search_hint = 2131952851;

        public static int message_audit_search_pending = 2131952852;

        public static int message_audit_subtitle = 2131952853;

        public static int message_audit_tab = 2131952854;

        public static int message_notification_title = 2131952862;

        public static int mine_edit = 2131952868;

        public static int my_reports_entry = 2131952961;

        public static int my_reports_title = 2131952962;

        public static int new_password_hint = 2131952971;

        public static int not_set = 2131952988;

        public static int notification_permission_message = 2131952992;

        public static int notification_permission_settings = 2131952993;

        public static int notification_permission_title = 2131952994;

        public static int notification_reply_action = 2131952995;

        public static int notification_reply_expired = 2131952996;

        public static int notification_reply_failed = 2131952997;

        public static int notification_reply_hint = 2131952998;

        public static int notification_reply_invalid = 2131952999;

        public static int notification_reply_sending = 2131953000;

        public static int notification_reply_sent = 2131953001;

        public static int notification_reply_session_changed = 2131953002;

        public static int notification_reply_unconfirmed = 2131953003;

        public static int notification_view_message = 2131953005;

        public static int notification_view_video = 2131953006;

        public static int notification_view_voice = 2131953007;

        public static int notification_voice_duration = 2131953008;

        public static int official_website = 2131953012;

        public static int official_website_address = 2131953013;

        public static int one_click_failed_try_password = 2131953016;

        public static int one_click_in_progress = 2131953017;

        public static int one_click_login = 2131953018;

        public static int one_click_login_hint = 2131953019;

        public static int one_click_login_subtitle = 2131953020;

        public static int one_click_not_configured = 2131953021;

        public static int one_click_prefetch_failed = 2131953022;

        public static int one_click_privacy_prefix = 2131953023;

        public static int one_click_vpn_unavailable = 2131953024;

        public static int other_login_methods = 2131953042;

        public static int password_already_set_hint = 2131953050;

        public static int password_change_intro_desc = 2131953051;

        public static int password_change_intro_title = 2131953052;

        public static int password_changed_success = 2131953053;

        public static int password_current_incorrect = 2131953054;

        public static int password_form_secure = 2131953055;

        public static int password_form_title = 2131953056;

        public static int password_recovery_account_desc = 2131953058;

        public static int password_recovery_account_title = 2131953059;

        public static int password_recovery_code_desc = 2131953060;

        public static int password_recovery_code_title = 2131953061;

        public static int password_recovery_complete = 2131953062;

        public static int password_recovery_intro_desc = 2131953063;

        public static int password_recovery_intro_title = 2131953064;

        public static int password_recovery_new_password = 2131953065;

        public static int password_recovery_password_desc = 2131953066;

        public static int password_recovery_password_title = 2131953067;

        public static int password_recovery_security_note = 2131953068;

        public static int password_recovery_send_code = 2131953069;

        public static int password_recovery_step_one = 2131953070;

        public static int password_recovery_step_three = 2131953071;

        public static int password_recovery_step_two = 2131953072;

        public static int password_recovery_verify_identity = 2131953073;

        public static int password_rule_hint = 2131953074;

        public static int password_set_success_relogin = 2131953075;

        public static int password_setup_copy_id = 2131953076;

        public static int password_setup_copy_password = 2131953077;

        public static int password_setup_hint_action = 2131953078;

        public static int password_setup_hint_desc = 2131953079;

        public static int password_setup_hint_later = 2131953080;

        public static int password_setup_hint_title = 2131953081;

        public static int password_setup_id_copied = 2131953082;

        public static int password_setup_intro_desc = 2131953083;

        public static int password_setup_intro_title = 2131953084;

        public static int password_setup_password_copied = 2131953085;

        public static int password_setup_success_confirm = 2131953086;

        public static int password_setup_success_desc = 2131953087;

        public static int password_setup_success_id_label = 2131953088;

        public static int password_setup_success_password_label = 2131953089;

        public static int password_setup_success_security_hint = 2131953090;

        public static int password_setup_success_title = 2131953091;

        public static int personal_qr_entry = 2131953105;

        public static int personal_qr_hint = 2131953106;

        public static int personal_qr_invalid = 2131953107;

        public static int personal_qr_load_failed = 2131953108;

        public static int personal_qr_title = 2131953109;

        public static int privacy_policy_label = 2131953137;

        public static int profile_offline_last_seen = 2131953141;

        public static int profile_user_id = 2131953142;

        public static int report_action = 2131953267;

        public static int report_detail_hint = 2131953268;

        public static int report_detail_title = 2131953269;

        public static int report_empty = 2131953270;

        public static int report_failed = 2131953271;

        public static int report_reason_fraud = 2131953272;

        public static int report_reason_harass = 2131953273;

        public static int report_reason_other = 2131953274;

        public static int report_reason_porn = 2131953275;

        public static int report_reason_spam = 2131953276;

        public static int report_reason_title = 2131953277;

        public static int report_status_handled = 2131953278;

        public static int report_status_processing = 2131953279;

        public static int report_status_rejected = 2131953280;

        public static int report_success = 2131953281;

        public static int report_target = 2131953282;

        public static int report_type_message = 2131953283;

        public static int report_type_user = 2131953284;

        public static int reset_display_standard = 2131953286;

        public static int search_action = 2131953306;

        public static int search_results_title = 2131953316;

        public static int session_ended_tips = 2131953344;

        public static int set_login_password_title = 2131953345;

        public static int status_offline = 2131953386;

        public static int status_online = 2131953387;

        public static int time_unit_hours = 2131953408;

        public static int time_unit_minutes = 2131953409;

        public static int time_unit_seconds = 2131953410;

        public static int upload_log_empty = 2131953443;

        public static int upload_log_failed_code = 2131953444;

        public static int upload_log_failed_detail = 2131953445;

        public static int upload_log_in_progress = 2131953446;

        public static int upload_log_login_required = 2131953447;

        public static int upload_log_retrying = 2131953448;

        public static int user_agreement_label = 2131953450;

        public static int vivo_system_call = 2131953476;

        public static int website_open_failed = 2131953509;
    }

    public static final class style {
        private style() {
        }

        public static int AuditAction = 2132017170;

        public static int AuditActionChip = 2132017171;

        public static int DisplayScaleOption = 2132017459;

        public static int FavoritePickerHostTheme = 2132017492;

        public static int PasswordFieldInput = 2132017518;

        public static int PasswordFieldLabel = 2132017519;

        public static int PictureSelectorBottomSheetTheme = 2132017524;

        public static int SplashTheme = 2132017612;

        public static int Theme_AccountBanNotice = 2132017739;

        public static int Theme_AuditConversation = 2132017763;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] BadgeButton = new int[]{2130968714, 2130968715, 2130968716, 2130968717};

        public static int BadgeButton_btnBadgeColor = 0;

        public static int BadgeButton_btnBadgeHeight = 1;

        public static int BadgeButton_btnBadgeText = 2;

        public static int BadgeButton_btnBadgeVisible = 3;

        public static int[] FullscreenAttrs = new int[]{2130969172, 2130969173};

        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;

        public static int FullscreenAttrs_fullscreenTextColor = 1;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2132148224;
    }
}
