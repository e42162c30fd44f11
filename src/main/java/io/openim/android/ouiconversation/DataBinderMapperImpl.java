package io.openim.android.ouiconversation;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouiconversation.databinding.ActivityChannelMediaBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityChatBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityCustomEmojiManageBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityLiveLocationBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityMsgReadStatusBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivitySearchBindingImpl;
import io.openim.android.ouiconversation.databinding.FragmentContactListBindingImpl;
import io.openim.android.ouiconversation.databinding.LayoutInputCoteBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps this module's data-binding layouts to their binding classes, as the data-binding compiler
 * would have generated it (see io.openim.android.ouicore.DataBinderMapperImpl).
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private final static int LAYOUT_ACTIVITYCHANNELMEDIA = 1;

  private final static int LAYOUT_ACTIVITYCHAT = 2;

  private final static int LAYOUT_ACTIVITYCUSTOMEMOJIMANAGE = 3;

  private final static int LAYOUT_ACTIVITYLIVELOCATION = 4;

  private final static int LAYOUT_ACTIVITYMSGREADSTATUS = 5;

  private final static int LAYOUT_ACTIVITYSEARCH = 6;

  private final static int LAYOUT_FRAGMENTCONTACTLIST = 7;

  private final static int LAYOUT_LAYOUTINPUTCOTE = 8;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouiconversation.R.layout.activity_channel_media, LAYOUT_ACTIVITYCHANNELMEDIA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouiconversation.R.layout.activity_chat, LAYOUT_ACTIVITYCHAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouiconversation.R.layout.activity_custom_emoji_manage, LAYOUT_ACTIVITYCUSTOMEMOJIMANAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouiconversation.R.layout.activity_live_location, LAYOUT_ACTIVITYLIVELOCATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouiconversation.R.layout.activity_msg_read_status, LAYOUT_ACTIVITYMSGREADSTATUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouiconversation.R.layout.activity_search, LAYOUT_ACTIVITYSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouiconversation.R.layout.fragment_contact_list, LAYOUT_FRAGMENTCONTACTLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouiconversation.R.layout.layout_input_cote, LAYOUT_LAYOUTINPUTCOTE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCHANNELMEDIA: {
          if ("layout/activity_channel_media_0".equals(tag)) {
            return new ActivityChannelMediaBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_channel_media is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCHAT: {
          if ("layout/activity_chat_0".equals(tag)) {
            return new ActivityChatBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_chat is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCUSTOMEMOJIMANAGE: {
          if ("layout/activity_custom_emoji_manage_0".equals(tag)) {
            return new ActivityCustomEmojiManageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_custom_emoji_manage is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLIVELOCATION: {
          if ("layout/activity_live_location_0".equals(tag)) {
            return new ActivityLiveLocationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_live_location is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMSGREADSTATUS: {
          if ("layout/activity_msg_read_status_0".equals(tag)) {
            return new ActivityMsgReadStatusBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_msg_read_status is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSEARCH: {
          if ("layout/activity_search_0".equals(tag)) {
            return new ActivitySearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_search is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCONTACTLIST: {
          if ("layout/fragment_contact_list_0".equals(tag)) {
            return new FragmentContactListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_contact_list is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTINPUTCOTE: {
          if ("layout/layout_input_cote_0".equals(tag)) {
            return new LayoutInputCoteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_input_cote is invalid. Received: " + tag);
        }
      }
    }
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
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/activity_channel_media_0", io.openim.android.ouiconversation.R.layout.activity_channel_media);
      sKeys.put("layout/activity_chat_0", io.openim.android.ouiconversation.R.layout.activity_chat);
      sKeys.put("layout/activity_custom_emoji_manage_0", io.openim.android.ouiconversation.R.layout.activity_custom_emoji_manage);
      sKeys.put("layout/activity_live_location_0", io.openim.android.ouiconversation.R.layout.activity_live_location);
      sKeys.put("layout/activity_msg_read_status_0", io.openim.android.ouiconversation.R.layout.activity_msg_read_status);
      sKeys.put("layout/activity_search_0", io.openim.android.ouiconversation.R.layout.activity_search);
      sKeys.put("layout/fragment_contact_list_0", io.openim.android.ouiconversation.R.layout.fragment_contact_list);
      sKeys.put("layout/layout_input_cote_0", io.openim.android.ouiconversation.R.layout.layout_input_cote);
    }
  }
}
