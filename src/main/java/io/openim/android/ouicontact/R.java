package io.openim.android.ouicontact;

public final class R {
  private R() {
  }

  public static final class layout {
  public static int activity_add_relation = 2131558433;
  public static int activity_all_friend = 2131558435;
  public static int activity_create_label = 2131558449;
  public static int activity_debug = 2131558452;
  public static int activity_forward_to = 2131558460;
  public static int activity_friend_request_detail = 2131558461;
  public static int activity_group_notice_detail = 2131558466;
  public static int activity_group_notice_list = 2131558467;
  public static int activity_label = 2131558470;
  public static int activity_my_group = 2131558482;
  public static int activity_new_friend = 2131558483;
  public static int fragment_contact_main = 2131558569;
  public static int fragment_forward_friend = 2131558570;
  public static int item_contact_channel = 2131558584;
  public static int item_contact_empty = 2131558585;
  public static int item_contact_friend = 2131558586;
  public static int item_contact_friend_count = 2131558587;
  public static int item_department = 2131558591;
  public static int item_friend_notice = 2131558597;
  public static int item_group_notice = 2131558598;
  public static int view_contact_header = 2131558761;

  private layout() {
  }
  }

  public static final class id {
  public static int accept = 2131361879;
  public static int add = 2131361947;
  public static int addFriend = 2131361949;
  public static int addGroup = 2131361950;
  public static int addMember = 2131361951;
  public static int avatar = 2131362047;
  public static int back = 2131362056;
  public static int bottom = 2131362075;
  public static int content = 2131362300;
  public static int create = 2131362332;
  public static int createGroup = 2131362336;
  public static int departmentName = 2131362373;
  public static int divider = 2131362397;
  public static int emptyText = 2131362465;
  public static int fragment_container = 2131362582;
  public static int friendCount = 2131362584;
  public static int friendRecyclerView = 2131362585;
  public static int groupName = 2131362608;
  public static int handle = 2131362624;
  public static int hil = 2131362645;
  public static int input = 2131362728;
  public static int joined = 2131362758;
  public static int men1 = 2131362903;
  public static int men2 = 2131362904;
  public static int men_bg1 = 2131362907;
  public static int men_bg2 = 2131362908;
  public static int menuGroup = 2131362917;
  public static int name = 2131362987;
  public static int newFriendNotice = 2131363002;
  public static int newFriendNoticeBadge = 2131363003;
  public static int nickName = 2131363013;
  public static int officialBadge = 2131363049;
  public static int ongoingCallCapsule = 2131363060;
  public static int onlineBadge = 2131363063;
  public static int pageTitle = 2131363077;
  public static int recyclerView = 2131363222;
  public static int recycler_view = 2131363224;
  public static int reject = 2131363227;
  public static int role = 2131363281;
  public static int scroll_view = 2131363312;
  public static int sortView = 2131363407;
  public static int sort_view = 2131363408;
  public static int statusDot = 2131363455;
  public static int submit = 2131363466;
  public static int title = 2131363547;

  private id() {
  }
  }

  public static final class mipmap {
  public static int ic_add_san = 2131755023;
  public static int ic_c_add_friend = 2131755033;
  public static int ic_c_add_group = 2131755034;
  public static int ic_c_create_group = 2131755036;
  public static int ic_friend_add = 2131755106;
  public static int ic_my_friend = 2131755132;
  public static int ic_my_group = 2131755133;
  public static int ic_my_group2 = 2131755134;

  private mipmap() {
  }
  }

  public static final class drawable {
  public static int bg_contact_action = 2131230972;
  public static int bg_contact_card = 2131230973;
  public static int bg_contact_search = 2131230974;
  public static int bg_contact_shortcut_icon = 2131230977;
  public static int ic_add_black = 2131231594;
  public static int ic_new_friend_flutter = 2131231757;
  public static int ic_right_arrow = 2131231776;

  private drawable() {
  }
  }
}
