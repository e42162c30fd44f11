package io.openim.android.ouicalling;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int call_notice_primary = 2131099765;
        public static int call_notice_secondary = 2131099766;
        public static int incoming_call_accept = 2131099951;
        public static int incoming_call_brand = 2131099952;
        public static int incoming_call_reject = 2131099953;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_call_action_feedback = 2131230899;
        public static int bg_call_action_feedback_error = 2131230900;
        public static int bg_call_camera_confirm_card = 2131230901;
        public static int bg_call_camera_icon_plate = 2131230902;
        public static int bg_call_camera_info_card = 2131230903;
        public static int bg_call_camera_primary_button = 2131230904;
        public static int bg_call_camera_secondary_button = 2131230905;
        public static int bg_call_control_button_answer = 2131230906;
        public static int bg_call_control_button_hangup = 2131230907;
        public static int bg_call_corner_button = 2131230908;
        public static int bg_call_invite_tag = 2131230909;
        public static int bg_call_menu_panel = 2131230910;
        public static int bg_call_mini_window = 2131230911;
        public static int bg_call_screen = 2131230912;
        public static int bg_call_timer_chip = 2131230913;
        public static int bg_call_tool_button = 2131230914;
        public static int bg_call_video_info = 2131230915;
        public static int bg_call_video_preview = 2131230916;
        public static int bg_call_video_switch = 2131230917;
        public static int ic_audit_video_close = 2131231613;
        public static int ic_audit_video_collapse = 2131231614;
        public static int ic_audit_video_expand = 2131231615;
        public static int ic_audit_video_hide = 2131231616;
        public static int ic_audit_video_pause = 2131231617;
        public static int ic_audit_video_play = 2131231618;
        public static int ic_call_answer_white = 2131231625;
        public static int ic_call_camera_black = 2131231626;
        public static int ic_call_camera_off_black = 2131231627;
        public static int ic_call_hangup_white = 2131231636;
        public static int ic_call_mic_black = 2131231638;
        public static int ic_call_mic_off_black = 2131231639;
        public static int ic_call_speaker_black = 2131231640;
        public static int ic_call_switch_camera_white = 2131231641;
        public static int selector_camera = 2131231926;
        public static int selector_mic = 2131231936;
        public static int selector_speaker = 2131231941;
    }

    public static final class id {
        private id() {
        }

        public static int actionAnswer = 2131361921;
        public static int actionReject = 2131361926;
        public static int answer = 2131361971;
        public static int answerContainer = 2131361972;
        public static int ask = 2131361987;
        public static int audioCall = 2131361992;
        public static int avatar = 2131362047;
        public static int avatar2 = 2131362048;
        public static int avatarRl = 2131362053;
        public static int callActionFeedback = 2131362102;
        public static int callActionFeedbackIcon = 2131362103;
        public static int callActionFeedbackText = 2131362104;
        public static int callAudioPulse = 2131362105;
        public static int callScreenRoot = 2131362119;
        public static int callSubtitle = 2131362120;
        public static int callTimer = 2131362121;
        public static int call_notice_avatar = 2131362122;
        public static int call_notice_brand = 2131362123;
        public static int call_notice_duration = 2131362124;
        public static int call_notice_name = 2131362125;
        public static int call_notice_text = 2131362126;
        public static int callerName = 2131362127;
        public static int callingMenu = 2131362128;
        public static int callingTips = 2131362129;
        public static int callingTips2 = 2131362130;
        public static int cameraAction = 2131362132;
        public static int cameraConfirmAction = 2131362133;
        public static int cameraConfirmCancel = 2131362134;
        public static int cameraConfirmCard = 2131362135;
        public static int cameraContainer = 2131362136;
        public static int cameraControl = 2131362137;
        public static int cameraLabel = 2131362138;
        public static int closeCamera = 2131362277;
        public static int hangUp = 2131362625;
        public static int headTips = 2131362627;
        public static int home = 2131362656;
        public static int inCallActions = 2131362710;
        public static int inCallHangupContainer = 2131362711;
        public static int incomingActions = 2131362713;
        public static int localSpeakerVideoView = 2131362819;
        public static int localVideoPreview = 2131362820;
        public static int localVideoRenderer = 2131362821;
        public static int memberRecyclerView = 2131362902;
        public static int micAction = 2131362928;
        public static int micContainer = 2131362929;
        public static int micIsOn = 2131362930;
        public static int micLabel = 2131362931;
        public static int micOn = 2131362932;
        public static int minimizeCall = 2131362936;
        public static int name = 2131362987;
        public static int name2 = 2131362988;
        public static int reject = 2131363227;
        public static int rejectContainer = 2131363228;
        public static int remoteSpeakerVideoView = 2131363231;
        public static int remoteSpeakerVideoView2 = 2131363232;
        public static int remoteVideoRenderer = 2131363233;
        public static int remoteVideoScrim = 2131363234;
        public static int sAvatar = 2131363295;
        public static int sTips = 2131363296;
        public static int shrink = 2131363386;
        public static int speakerAction = 2131363416;
        public static int speakerContainer = 2131363417;
        public static int speakerIsOn = 2131363418;
        public static int speakerLabel = 2131363419;
        public static int switchCamera = 2131363477;
        public static int switchCameraAction = 2131363478;
        public static int timeTv = 2131363541;
        public static int tips1 = 2131363545;
        public static int tips2 = 2131363546;
        public static int videoCallInfo = 2131363613;
        public static int videoCallTimer = 2131363614;
        public static int videoCallerName = 2131363615;
        public static int videoHandoffPreview = 2131363619;
        public static int viewRenderers = 2131363628;
        public static int waiting = 2131363656;
        public static int zoomOut = 2131363683;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_call = 2131558440;
        public static int dialog_call = 2131558529;
        public static int dialog_call_camera_confirm = 2131558530;
        public static int dialog_group_call = 2131558538;
        public static int item_member_renderer = 2131558607;
        public static int notification_ongoing_call = 2131558701;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_answer = 2131755025;
        public static int ic_close_camera = 2131755067;
        public static int ic_hang_up = 2131755117;
        public static int ic_mic_off = 2131755125;
        public static int ic_mic_on = 2131755126;
        public static int ic_mic_s_off = 2131755127;
        public static int ic_mic_s_on = 2131755128;
        public static int ic_open_camera = 2131755141;
        public static int ic_speaker_off = 2131755152;
        public static int ic_speaker_on = 2131755153;
        public static int ic_switch_camera = 2131755154;
    }

    public static final class raw {
        private raw() {
        }

        public static int incoming_call_ring = 2131886123;
        public static int outgoing_call_ring = 2131886128;
    }

    public static final class string {
        private string() {
        }

        public static int audit_monitor_channel = 2131951837;
        public static int audit_monitor_pause = 2131951838;
        public static int audit_monitor_paused = 2131951839;
        public static int audit_monitor_paused_for_call = 2131951840;
        public static int audit_monitor_playing = 2131951841;
        public static int audit_monitor_resume = 2131951842;
        public static int audit_monitor_stop = 2131951843;
        public static int audit_monitor_title = 2131951844;
        public static int call_action_camera = 2131951864;
        public static int call_action_speaker = 2131951865;
        public static int call_action_switch_camera = 2131951866;
        public static int call_camera_permission_checking = 2131951867;
        public static int call_camera_permission_required = 2131951868;
        public static int call_camera_permission_settings = 2131951869;
        public static int call_camera_privacy_label = 2131951870;
        public static int call_camera_rear_detail = 2131951871;
        public static int call_camera_rear_title = 2131951872;
        public static int call_camera_unavailable = 2131951873;
        public static int call_customer_camera_confirm_action = 2131951886;
        public static int call_customer_camera_confirm_message = 2131951887;
        public static int call_customer_camera_confirm_title = 2131951888;
        public static int call_customer_camera_disabled = 2131951889;
        public static int call_duration_initial = 2131951890;
        public static int call_feedback_bluetooth = 2131951891;
        public static int call_feedback_camera_off = 2131951892;
        public static int call_feedback_camera_on = 2131951893;
        public static int call_feedback_camera_switched = 2131951894;
        public static int call_feedback_earpiece = 2131951895;
        public static int call_feedback_microphone_on = 2131951896;
        public static int call_feedback_muted = 2131951897;
        public static int call_feedback_speaker = 2131951898;
        public static int call_feedback_speaker_off = 2131951899;
        public static int call_feedback_switch_failed = 2131951900;
        public static int call_feedback_wired_headset = 2131951901;
        public static int call_microphone_later = 2131951905;
        public static int call_microphone_restore_retry = 2131951906;
        public static int call_microphone_retry = 2131951907;
        public static int call_microphone_retry_message = 2131951908;
        public static int call_microphone_settings = 2131951909;
        public static int call_microphone_settings_message = 2131951910;
        public static int call_microphone_title = 2131951911;
        public static int call_minimize_description = 2131951912;
        public static int call_outgoing_waiting = 2131951920;
        public static int incoming_call_verifying = 2131952595;
        public static int vivo_answer_continue = 2131953474;
        public static int vivo_answer_continue_reason = 2131953475;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_OUICalling_Call = 2132017846;
    }
}
