package io.openim.android.demo;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.databinding.ActivityAboutUsBindingImpl;
import io.openim.android.demo.databinding.ActivityAccountDeactivateBindingImpl;
import io.openim.android.demo.databinding.ActivityAccountSecurityBindingImpl;
import io.openim.android.demo.databinding.ActivityBusinessListBindingImpl;
import io.openim.android.demo.databinding.ActivityChangePasswordBindingImpl;
import io.openim.android.demo.databinding.ActivityCustomerServiceToolsBindingImpl;
import io.openim.android.demo.databinding.ActivityDiscoveryPrivacyBindingImpl;
import io.openim.android.demo.databinding.ActivityDisplaySettingsBindingImpl;
import io.openim.android.demo.databinding.ActivityEditTextBindingImpl;
import io.openim.android.demo.databinding.ActivityFavoritePickerHostBindingImpl;
import io.openim.android.demo.databinding.ActivityLanguageSettingBindingImpl;
import io.openim.android.demo.databinding.ActivityMainBindingImpl;
import io.openim.android.demo.databinding.ActivityMessageNotificationBindingImpl;
import io.openim.android.demo.databinding.ActivityMoreDataBindingImpl;
import io.openim.android.demo.databinding.ActivityPersonalInfoBindingImpl;
import io.openim.android.demo.databinding.ActivitySendVerifyBindingImpl;
import io.openim.android.demo.databinding.ItemReportRecordBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps this module's data-binding layouts to their binding classes, as the data-binding compiler
 * would have generated it (see io.openim.android.ouicore.DataBinderMapperImpl).
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private final static int LAYOUT_ACTIVITYABOUTUS = 1;

  private final static int LAYOUT_ACTIVITYACCOUNTDEACTIVATE = 2;

  private final static int LAYOUT_ACTIVITYACCOUNTSECURITY = 3;

  private final static int LAYOUT_ACTIVITYBUSINESSLIST = 4;

  private final static int LAYOUT_ACTIVITYCHANGEPASSWORD = 5;

  private final static int LAYOUT_ACTIVITYCUSTOMERSERVICETOOLS = 6;

  private final static int LAYOUT_ACTIVITYDISCOVERYPRIVACY = 7;

  private final static int LAYOUT_ACTIVITYDISPLAYSETTINGS = 8;

  private final static int LAYOUT_ACTIVITYEDITTEXT = 9;

  private final static int LAYOUT_ACTIVITYFAVORITEPICKERHOST = 10;

  private final static int LAYOUT_ACTIVITYLANGUAGESETTING = 11;

  private final static int LAYOUT_ACTIVITYMAIN = 12;

  private final static int LAYOUT_ACTIVITYMESSAGENOTIFICATION = 13;

  private final static int LAYOUT_ACTIVITYMOREDATA = 14;

  private final static int LAYOUT_ACTIVITYPERSONALINFO = 15;

  private final static int LAYOUT_ACTIVITYSENDVERIFY = 16;

  private final static int LAYOUT_ITEMREPORTRECORD = 17;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(17);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_about_us, LAYOUT_ACTIVITYABOUTUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_account_deactivate, LAYOUT_ACTIVITYACCOUNTDEACTIVATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_account_security, LAYOUT_ACTIVITYACCOUNTSECURITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_business_list, LAYOUT_ACTIVITYBUSINESSLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_change_password, LAYOUT_ACTIVITYCHANGEPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_customer_service_tools, LAYOUT_ACTIVITYCUSTOMERSERVICETOOLS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_discovery_privacy, LAYOUT_ACTIVITYDISCOVERYPRIVACY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_display_settings, LAYOUT_ACTIVITYDISPLAYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_edit_text, LAYOUT_ACTIVITYEDITTEXT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_favorite_picker_host, LAYOUT_ACTIVITYFAVORITEPICKERHOST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_language_setting, LAYOUT_ACTIVITYLANGUAGESETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_message_notification, LAYOUT_ACTIVITYMESSAGENOTIFICATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_more_data, LAYOUT_ACTIVITYMOREDATA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_personal_info, LAYOUT_ACTIVITYPERSONALINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.activity_send_verify, LAYOUT_ACTIVITYSENDVERIFY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.demo.R.layout.item_report_record, LAYOUT_ITEMREPORTRECORD);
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
        case  LAYOUT_ACTIVITYABOUTUS: {
          if ("layout/activity_about_us_0".equals(tag)) {
            return new ActivityAboutUsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_about_us is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYACCOUNTDEACTIVATE: {
          if ("layout/activity_account_deactivate_0".equals(tag)) {
            return new ActivityAccountDeactivateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_account_deactivate is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYACCOUNTSECURITY: {
          if ("layout/activity_account_security_0".equals(tag)) {
            return new ActivityAccountSecurityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_account_security is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBUSINESSLIST: {
          if ("layout/activity_business_list_0".equals(tag)) {
            return new ActivityBusinessListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_business_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCHANGEPASSWORD: {
          if ("layout/activity_change_password_0".equals(tag)) {
            return new ActivityChangePasswordBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_change_password is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCUSTOMERSERVICETOOLS: {
          if ("layout/activity_customer_service_tools_0".equals(tag)) {
            return new ActivityCustomerServiceToolsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_customer_service_tools is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYDISCOVERYPRIVACY: {
          if ("layout/activity_discovery_privacy_0".equals(tag)) {
            return new ActivityDiscoveryPrivacyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_discovery_privacy is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYDISPLAYSETTINGS: {
          if ("layout/activity_display_settings_0".equals(tag)) {
            return new ActivityDisplaySettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_display_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYEDITTEXT: {
          if ("layout/activity_edit_text_0".equals(tag)) {
            return new ActivityEditTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_edit_text is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFAVORITEPICKERHOST: {
          if ("layout/activity_favorite_picker_host_0".equals(tag)) {
            return new ActivityFavoritePickerHostBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_favorite_picker_host is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLANGUAGESETTING: {
          if ("layout/activity_language_setting_0".equals(tag)) {
            return new ActivityLanguageSettingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_language_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMESSAGENOTIFICATION: {
          if ("layout/activity_message_notification_0".equals(tag)) {
            return new ActivityMessageNotificationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_message_notification is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMOREDATA: {
          if ("layout/activity_more_data_0".equals(tag)) {
            return new ActivityMoreDataBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_more_data is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPERSONALINFO: {
          if ("layout/activity_personal_info_0".equals(tag)) {
            return new ActivityPersonalInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_personal_info is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSENDVERIFY: {
          if ("layout/activity_send_verify_0".equals(tag)) {
            return new ActivitySendVerifyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_send_verify is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMREPORTRECORD: {
          if ("layout/item_report_record_0".equals(tag)) {
            return new ItemReportRecordBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_report_record is invalid. Received: " + tag);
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
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(17);

    static {
      sKeys.put("layout/activity_about_us_0", io.openim.android.demo.R.layout.activity_about_us);
      sKeys.put("layout/activity_account_deactivate_0", io.openim.android.demo.R.layout.activity_account_deactivate);
      sKeys.put("layout/activity_account_security_0", io.openim.android.demo.R.layout.activity_account_security);
      sKeys.put("layout/activity_business_list_0", io.openim.android.demo.R.layout.activity_business_list);
      sKeys.put("layout/activity_change_password_0", io.openim.android.demo.R.layout.activity_change_password);
      sKeys.put("layout/activity_customer_service_tools_0", io.openim.android.demo.R.layout.activity_customer_service_tools);
      sKeys.put("layout/activity_discovery_privacy_0", io.openim.android.demo.R.layout.activity_discovery_privacy);
      sKeys.put("layout/activity_display_settings_0", io.openim.android.demo.R.layout.activity_display_settings);
      sKeys.put("layout/activity_edit_text_0", io.openim.android.demo.R.layout.activity_edit_text);
      sKeys.put("layout/activity_favorite_picker_host_0", io.openim.android.demo.R.layout.activity_favorite_picker_host);
      sKeys.put("layout/activity_language_setting_0", io.openim.android.demo.R.layout.activity_language_setting);
      sKeys.put("layout/activity_main_0", io.openim.android.demo.R.layout.activity_main);
      sKeys.put("layout/activity_message_notification_0", io.openim.android.demo.R.layout.activity_message_notification);
      sKeys.put("layout/activity_more_data_0", io.openim.android.demo.R.layout.activity_more_data);
      sKeys.put("layout/activity_personal_info_0", io.openim.android.demo.R.layout.activity_personal_info);
      sKeys.put("layout/activity_send_verify_0", io.openim.android.demo.R.layout.activity_send_verify);
      sKeys.put("layout/item_report_record_0", io.openim.android.demo.R.layout.item_report_record);
    }
  }
}
