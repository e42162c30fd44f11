/*
 * Maps this module's layout resource ids to their binding classes for the data-binding library. A
 * layout resource id is first turned into a dense local id through INTERNAL_LAYOUT_ID_LOOKUP.
 * getDataBinder then switches on that local id, checks the root view's tag string and builds the
 * matching binding. getLayoutId runs the other way, from tag string to resource id, through
 * InnerLayoutIdLookup, so both tables and the tag strings in the switch must stay in step.
 * collectDependencies names the mappers of the base adapters and the ouicore module.
 */
package io.openim.android.ouicontact;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicontact.databinding.ActivityAddRelationBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityAllFriendBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityCreateLabelBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityForwardToBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityFriendRequestDetailBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityGroupNoticeDetailBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityGroupNoticeListBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityLabelBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityMyGroupBindingImpl;
import io.openim.android.ouicontact.databinding.ActivityNewFriendBindingImpl;
import io.openim.android.ouicontact.databinding.FragmentForwardFriendBindingImpl;
import io.openim.android.ouicontact.databinding.ItemContactChannelBindingImpl;
import io.openim.android.ouicontact.databinding.ItemContactEmptyBindingImpl;
import io.openim.android.ouicontact.databinding.ItemContactFriendBindingImpl;
import io.openim.android.ouicontact.databinding.ViewContactHeaderBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All state is static and is only read after class initialization, so one instance serves any
 * number of lookups.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids run 1 to 15. 0 is kept free because SparseIntArray.get returns 0 for a missing key,
   * which getDataBinder reads as an unknown layout.
   */
  private static final int LAYOUT_ACTIVITYADDRELATION = 1;

  private static final int LAYOUT_ACTIVITYALLFRIEND = 2;

  private static final int LAYOUT_ACTIVITYCREATELABEL = 3;

  private static final int LAYOUT_ACTIVITYFORWARDTO = 4;

  private static final int LAYOUT_ACTIVITYFRIENDREQUESTDETAIL = 5;

  private static final int LAYOUT_ACTIVITYGROUPNOTICEDETAIL = 6;

  private static final int LAYOUT_ACTIVITYGROUPNOTICELIST = 7;

  private static final int LAYOUT_ACTIVITYLABEL = 8;

  private static final int LAYOUT_ACTIVITYMYGROUP = 9;

  private static final int LAYOUT_ACTIVITYNEWFRIEND = 10;

  private static final int LAYOUT_FRAGMENTFORWARDFRIEND = 11;

  private static final int LAYOUT_ITEMCONTACTCHANNEL = 12;

  private static final int LAYOUT_ITEMCONTACTEMPTY = 13;

  private static final int LAYOUT_ITEMCONTACTFRIEND = 14;

  private static final int LAYOUT_VIEWCONTACTHEADER = 15;

  /**
   * Keys are R.layout resource ids and values are the local ids above; it is sized for the 15
   * entries put in the static block.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(15);

  static {
    // Runs once on class load, before any lookup. Layouts of this package that are absent here,
    // such as activity_debug or item_department, resolve to 0 and get no binding from this mapper.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_add_relation, LAYOUT_ACTIVITYADDRELATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_all_friend, LAYOUT_ACTIVITYALLFRIEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_create_label, LAYOUT_ACTIVITYCREATELABEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_forward_to, LAYOUT_ACTIVITYFORWARDTO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_friend_request_detail, LAYOUT_ACTIVITYFRIENDREQUESTDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_group_notice_detail, LAYOUT_ACTIVITYGROUPNOTICEDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_group_notice_list, LAYOUT_ACTIVITYGROUPNOTICELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_label, LAYOUT_ACTIVITYLABEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_my_group, LAYOUT_ACTIVITYMYGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_new_friend, LAYOUT_ACTIVITYNEWFRIEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_forward_friend, LAYOUT_FRAGMENTFORWARDFRIEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_contact_channel, LAYOUT_ITEMCONTACTCHANNEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_contact_empty, LAYOUT_ITEMCONTACTEMPTY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_contact_friend, LAYOUT_ITEMCONTACTFRIEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_contact_header, LAYOUT_VIEWCONTACTHEADER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: layoutId R.layout.activity_label gives local id 8, which selects the case that
    // expects the tag layout/activity_label_0 and builds ActivityLabelBindingImpl.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only after the layout is known to belong here, so views of foreign layouts
      // are never checked.
      final Object tag = view.getTag();
      if(tag == null) {
        // A known layout whose root carries no tag cannot be bound, and this throws rather than
        // returning null.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Each case follows one pattern: an exact, case-sensitive match of the tag against the
        // expected string builds the binding. Any other tag for a known layout throws
        // IllegalArgumentException naming the layout and the tag received.
        case  LAYOUT_ACTIVITYADDRELATION: {
          if ("layout/activity_add_relation_0".equals(tag)) {
            return new ActivityAddRelationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_relation is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYALLFRIEND: {
          if ("layout/activity_all_friend_0".equals(tag)) {
            return new ActivityAllFriendBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_all_friend is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCREATELABEL: {
          if ("layout/activity_create_label_0".equals(tag)) {
            return new ActivityCreateLabelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_create_label is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFORWARDTO: {
          if ("layout/activity_forward_to_0".equals(tag)) {
            return new ActivityForwardToBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_forward_to is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFRIENDREQUESTDETAIL: {
          if ("layout/activity_friend_request_detail_0".equals(tag)) {
            return new ActivityFriendRequestDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_friend_request_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGROUPNOTICEDETAIL: {
          if ("layout/activity_group_notice_detail_0".equals(tag)) {
            return new ActivityGroupNoticeDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_group_notice_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGROUPNOTICELIST: {
          if ("layout/activity_group_notice_list_0".equals(tag)) {
            return new ActivityGroupNoticeListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_group_notice_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLABEL: {
          if ("layout/activity_label_0".equals(tag)) {
            return new ActivityLabelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_label is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMYGROUP: {
          if ("layout/activity_my_group_0".equals(tag)) {
            return new ActivityMyGroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_my_group is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYNEWFRIEND: {
          if ("layout/activity_new_friend_0".equals(tag)) {
            return new ActivityNewFriendBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_new_friend is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFORWARDFRIEND: {
          if ("layout/fragment_forward_friend_0".equals(tag)) {
            return new FragmentForwardFriendBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_forward_friend is invalid. Received: " + tag);
        }
        // The three item_contact layouts and view_contact_header are bound the same way as the
        // screens; nothing here treats list items differently.
        case  LAYOUT_ITEMCONTACTCHANNEL: {
          if ("layout/item_contact_channel_0".equals(tag)) {
            return new ItemContactChannelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_contact_channel is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONTACTEMPTY: {
          if ("layout/item_contact_empty_0".equals(tag)) {
            return new ItemContactEmptyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_contact_empty is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONTACTFRIEND: {
          if ("layout/item_contact_friend_0".equals(tag)) {
            return new ItemContactFriendBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_contact_friend is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWCONTACTHEADER: {
          if ("layout/view_contact_header_0".equals(tag)) {
            return new ViewContactHeaderBindingImpl(component, view);
          }
          // Last case, local id 15. The switch has no default, so a local id without a case would
          // fall out of it and return null.
          throw new IllegalArgumentException("The tag for view_contact_header is invalid. Received: " + tag);
        }
      }
    }
    // Reached for layout ids not in the lookup; null here means this mapper has no binding for the
    // layout.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxing is guarded by the null check, so a missing key cannot throw.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only ids 0 and 1 are present, so every other id, including BR ids 2 to 9, yields null from
    // SparseArray.get.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity matches the two mappers added; each is a new instance on every call.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new io.openim.android.ouicore.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holder: under Java class initialization rules, its table is built only when
   * convertBrIdToString first touches it.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(1, "ContactVM");
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys must equal the strings compared in getDataBinder, or getLayoutId and getDataBinder
     * disagree about which layout a tag belongs to.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(15);

    static {
      sKeys.put("layout/activity_add_relation_0", io.openim.android.ouicontact.R.layout.activity_add_relation);
      sKeys.put("layout/activity_all_friend_0", io.openim.android.ouicontact.R.layout.activity_all_friend);
      sKeys.put("layout/activity_create_label_0", io.openim.android.ouicontact.R.layout.activity_create_label);
      sKeys.put("layout/activity_forward_to_0", io.openim.android.ouicontact.R.layout.activity_forward_to);
      sKeys.put("layout/activity_friend_request_detail_0", io.openim.android.ouicontact.R.layout.activity_friend_request_detail);
      sKeys.put("layout/activity_group_notice_detail_0", io.openim.android.ouicontact.R.layout.activity_group_notice_detail);
      sKeys.put("layout/activity_group_notice_list_0", io.openim.android.ouicontact.R.layout.activity_group_notice_list);
      sKeys.put("layout/activity_label_0", io.openim.android.ouicontact.R.layout.activity_label);
      sKeys.put("layout/activity_my_group_0", io.openim.android.ouicontact.R.layout.activity_my_group);
      sKeys.put("layout/activity_new_friend_0", io.openim.android.ouicontact.R.layout.activity_new_friend);
      sKeys.put("layout/fragment_forward_friend_0", io.openim.android.ouicontact.R.layout.fragment_forward_friend);
      sKeys.put("layout/item_contact_channel_0", io.openim.android.ouicontact.R.layout.item_contact_channel);
      sKeys.put("layout/item_contact_empty_0", io.openim.android.ouicontact.R.layout.item_contact_empty);
      sKeys.put("layout/item_contact_friend_0", io.openim.android.ouicontact.R.layout.item_contact_friend);
      // Fifteen entries, one per layout in INTERNAL_LAYOUT_ID_LOOKUP, so the two tables cover the
      // same set.
      sKeys.put("layout/view_contact_header_0", io.openim.android.ouicontact.R.layout.view_contact_header);
    }
  }
}
