package io.openim.android.ouigroup;

public final class R {
  private R() {
  }

  public static final class color {
    public static int channel_create_hero_end = 0x7f06007d;


    public static int channel_create_hero_muted = 0x7f06007e;


    public static int channel_create_hero_start = 0x7f06007f;


    public static int channel_create_hero_text = 0x7f060080;


    public static int channel_create_input_surface = 0x7f060081;


    public static int channel_create_mode_tint = 0x7f060082;


    public static int channel_create_private_outline = 0x7f060083;


    public static int channel_create_private_surface = 0x7f060084;


    public static int channel_create_selected_outline = 0x7f060085;


    public static int channel_create_selected_surface = 0x7f060086;


    public static int channel_mode_button_tint = 0x7f060087;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_channel_avatar_camera = 0x7f0800c7;


    public static int bg_channel_create_button = 0x7f0800cb;


    public static int bg_channel_create_hero = 0x7f0800cc;


    public static int bg_channel_create_input = 0x7f0800cd;


    public static int bg_channel_introduction_dialog = 0x7f0800ce;


    public static int bg_channel_introduction_input = 0x7f0800cf;


    public static int bg_channel_introduction_primary = 0x7f0800d0;


    public static int bg_channel_introduction_secondary = 0x7f0800d1;


    public static int bg_channel_mode_card = 0x7f0800d8;


    public static int bg_channel_mode_option = 0x7f0800d9;


    public static int bg_channel_private_info = 0x7f0800da;


    public static int bg_channel_role_badge = 0x7f0800dd;


    public static int ic_channel_mode_read = 0x7f08039c;


    public static int ic_channel_mode_search = 0x7f08039d;


    public static int ic_channel_private = 0x7f08039e;

    private drawable() {
    }
  }

  public static final class id {
    public static int addAdministrator = 0x7f0a009c;


    public static int all = 0x7f0a00ac;


    public static int atAll = 0x7f0a00c5;


    public static int avatar = 0x7f0a00ff;


    public static int avatarEdit = 0x7f0a0103;


    public static int avatars = 0x7f0a0106;


    public static int back = 0x7f0a0108;


    public static int bottom = 0x7f0a011b;


    public static int bottomLayout = 0x7f0a011f;


    public static int cancel_mute = 0x7f0a0161;


    public static int card = 0x7f0a0163;


    public static int channelIntroductionCancel = 0x7f0a0191;


    public static int channelIntroductionEdit = 0x7f0a0192;


    public static int channelIntroductionInput = 0x7f0a0193;


    public static int channelIntroductionRow = 0x7f0a0194;


    public static int channelIntroductionSave = 0x7f0a0195;


    public static int channelIntroductionValue = 0x7f0a0196;


    public static int channelMode = 0x7f0a01a2;


    public static int channelModeRead = 0x7f0a01a3;


    public static int channelModeRow = 0x7f0a01a4;


    public static int channelModeSearch = 0x7f0a01a6;


    public static int channelModeValue = 0x7f0a01a7;


    public static int channelPublishTimeRow = 0x7f0a01b0;


    public static int channelPublishTimeSwitch = 0x7f0a01b1;


    public static int channelRoleAction = 0x7f0a01b9;


    public static int channelRoleAvatar = 0x7f0a01ba;


    public static int channelRoleBadge = 0x7f0a01bb;


    public static int channelRoleId = 0x7f0a01bc;


    public static int channelRoleName = 0x7f0a01bd;


    public static int content = 0x7f0a01fc;


    public static int createDate = 0x7f0a021e;


    public static int customize_day = 0x7f0a0229;


    public static int dissolveGroup = 0x7f0a025c;


    public static int divider2 = 0x7f0a025e;


    public static int group = 0x7f0a0325;


    public static int groupId = 0x7f0a0328;


    public static int groupIntroduction = 0x7f0a032a;


    public static int groupIntroductionCounter = 0x7f0a032b;


    public static int groupManage = 0x7f0a032d;


    public static int groupMember = 0x7f0a032e;


    public static int groupName = 0x7f0a0330;


    public static int groupNameCounter = 0x7f0a0331;


    public static int joinGroup = 0x7f0a03c3;


    public static int managementRoleList = 0x7f0a041b;


    public static int managementTeamCard = 0x7f0a041c;


    public static int more = 0x7f0a0485;


    public static int myFriends = 0x7f0a04a8;


    public static int name = 0x7f0a04ab;


    public static int notDisturbRow = 0x7f0a04d0;


    public static int notDisturbSwitch = 0x7f0a04d1;


    public static int pageTitle = 0x7f0a0505;


    public static int quitGroup = 0x7f0a0584;


    public static int quitGroupText = 0x7f0a0585;


    public static int recentContact = 0x7f0a058e;


    public static int recyclerView = 0x7f0a0596;


    public static int recycler_view = 0x7f0a0598;


    public static int recyclerview = 0x7f0a0599;


    public static int root = 0x7f0a05d4;


    public static int scroll_view = 0x7f0a05f0;


    public static int searchView = 0x7f0a05fe;


    public static int sort_view = 0x7f0a0650;


    public static int submit = 0x7f0a068a;


    public static int tick = 0x7f0a06cf;


    public static int tick2 = 0x7f0a06d0;


    public static int tick3 = 0x7f0a06d1;


    public static int tick4 = 0x7f0a06d2;


    public static int tick5 = 0x7f0a06d3;


    public static int time = 0x7f0a06d4;


    public static int title = 0x7f0a06db;


    public static int transferPermissions = 0x7f0a06ef;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_create_group = 0x7f0d002f;


    public static int activity_create_group_v3 = 0x7f0d0030;


    public static int activity_group_detail = 0x7f0d003e;


    public static int activity_group_manage = 0x7f0d003f;


    public static int activity_group_material = 0x7f0d0040;


    public static int activity_group_member = 0x7f0d0041;


    public static int activity_initiate_group = 0x7f0d0045;


    public static int activity_notice_detail = 0x7f0d0054;


    public static int activity_selected_member = 0x7f0d005e;


    public static int activity_set_mute = 0x7f0d0060;


    public static int activity_super_group_member = 0x7f0d0063;


    public static int dialog_channel_introduction = 0x7f0d0083;


    public static int item_channel_management_role = 0x7f0d00b5;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_at_all = 0x7f100014;


    public static int ic_edit = 0x7f100044;


    public static int ic_g_edit2 = 0x7f100063;


    public static int ic_g_file = 0x7f100064;


    public static int ic_g_init_group_icon = 0x7f100065;


    public static int ic_g_photo = 0x7f100066;


    public static int ic_g_search_chat = 0x7f100067;


    public static int ic_g_time = 0x7f100068;


    public static int ic_g_video = 0x7f100069;


    public static int ic_group_add = 0x7f10006b;


    public static int ic_group_reduce = 0x7f10006c;

    private mipmap() {
    }
  }
}
