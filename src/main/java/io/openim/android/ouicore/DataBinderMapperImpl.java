/*
 * Turns an inflated view into the binding object for one of this module's eight layouts. A layout
 * resource id is first translated through INTERNAL_LAYOUT_ID_LOOKUP into a small local constant.
 * The switch on that constant then checks the root view's tag string and builds the matching
 * binding, throwing when the tag is absent or names another layout. getLayoutId runs the reverse
 * path, from tag string to resource id, through InnerLayoutIdLookup. Layouts not in these tables
 * yield null or 0.
 */
package io.openim.android.ouicore;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.databinding.ActivityAmapLocationBindingImpl;
import io.openim.android.ouicore.databinding.ActivityCommSearchBindingImpl;
import io.openim.android.ouicore.databinding.ActivitySingleModifyBindingImpl;
import io.openim.android.ouicore.databinding.ActivityWebViewBindingImpl;
import io.openim.android.ouicore.databinding.DialogProgressBindingImpl;
import io.openim.android.ouicore.databinding.LayoutBurnAfterReadingBindingImpl;
import io.openim.android.ouicore.databinding.OftenRecyclerViewBindingImpl;
import io.openim.android.ouicore.databinding.TransparentDialogBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A data binding mapper that maps primary layout resources with their IDs and provides
 * methods to query for these IDs.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because the lookup below returns 0 for unknown layouts, so 0 must
   * stay free to mean no match.
   */
  private final static int LAYOUT_ACTIVITYAMAPLOCATION = 1;

  private final static int LAYOUT_ACTIVITYCOMMSEARCH = 2;

  private final static int LAYOUT_ACTIVITYSINGLEMODIFY = 3;

  private final static int LAYOUT_ACTIVITYWEBVIEW = 4;

  private final static int LAYOUT_DIALOGPROGRESS = 5;

  private final static int LAYOUT_LAYOUTBURNAFTERREADING = 6;

  private final static int LAYOUT_OFTENRECYCLERVIEW = 7;

  private final static int LAYOUT_TRANSPARENTDIALOG = 8;

  /**
   * Keyed by resource id and valued by the local constants above; sized for the eight entries the
   * static block puts in.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouicore.R.layout.activity_amap_location, LAYOUT_ACTIVITYAMAPLOCATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouicore.R.layout.activity_comm_search, LAYOUT_ACTIVITYCOMMSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouicore.R.layout.activity_single_modify, LAYOUT_ACTIVITYSINGLEMODIFY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouicore.R.layout.activity_web_view, LAYOUT_ACTIVITYWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouicore.R.layout.dialog_progress, LAYOUT_DIALOGPROGRESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouicore.R.layout.layout_burn_after_reading, LAYOUT_LAYOUTBURNAFTERREADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouicore.R.layout.often_recycler_view, LAYOUT_OFTENRECYCLERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.openim.android.ouicore.R.layout.transparent_dialog, LAYOUT_TRANSPARENTDIALOG);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get yields 0 for an absent key, so a resource id not in the table gives 0,
    // skips the switch and ends at the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view inflated without a tag cannot be matched, so it fails with an exception instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYAMAPLOCATION: {
          // The tag must equal the layout path plus the _0 suffix exactly; for example a view
          // tagged layout/activity_amap_location_0 gets an ActivityAmapLocationBindingImpl, while
          // any other string throws IllegalArgumentException.
          if ("layout/activity_amap_location_0".equals(tag)) {
            return new ActivityAmapLocationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_amap_location is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCOMMSEARCH: {
          if ("layout/activity_comm_search_0".equals(tag)) {
            return new ActivityCommSearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_comm_search is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSINGLEMODIFY: {
          if ("layout/activity_single_modify_0".equals(tag)) {
            return new ActivitySingleModifyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_single_modify is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWEBVIEW: {
          if ("layout/activity_web_view_0".equals(tag)) {
            return new ActivityWebViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_web_view is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGPROGRESS: {
          if ("layout/dialog_progress_0".equals(tag)) {
            return new DialogProgressBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_progress is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTBURNAFTERREADING: {
          if ("layout/layout_burn_after_reading_0".equals(tag)) {
            return new LayoutBurnAfterReadingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_burn_after_reading is invalid. Received: " + tag);
        }
        case  LAYOUT_OFTENRECYCLERVIEW: {
          if ("layout/often_recycler_view_0".equals(tag)) {
            return new OftenRecyclerViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for often_recycler_view is invalid. Received: " + tag);
        }
        case  LAYOUT_TRANSPARENTDIALOG: {
          if ("layout/transparent_dialog_0".equals(tag)) {
            return new TransparentDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for transparent_dialog is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from INTERNAL_LAYOUT_ID_LOOKUP, since every known
    // constant either returns or throws inside the switch.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array gives null before any lookup, which keeps views[0] below from failing.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; after that check this overload returns null for
      // every layout, known or not.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null maps to 0, the same value an unknown tag gives, so callers see 0 as no layout.
    if (tag == null) {
      return 0;
    }
    // Unboxing a missing entry would throw, so the null result from the HashMap is turned into 0
    // first.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for absent keys, so only id 0 gives a name, _all, and ids 1 to
    // 9 from BR give null here.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base-adapters mapper is returned so its layouts and ids are known alongside this
    // module's; the list is built anew on each call.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Held in a nested class so the table is filled only on first use by convertBrIdToString, as
   * Java initializes a nested class on first access.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Reverse of INTERNAL_LAYOUT_ID_LOOKUP, keyed by the same tag strings getDataBinder compares
     * against, so both tables must change together.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/activity_amap_location_0", io.openim.android.ouicore.R.layout.activity_amap_location);
      sKeys.put("layout/activity_comm_search_0", io.openim.android.ouicore.R.layout.activity_comm_search);
      sKeys.put("layout/activity_single_modify_0", io.openim.android.ouicore.R.layout.activity_single_modify);
      sKeys.put("layout/activity_web_view_0", io.openim.android.ouicore.R.layout.activity_web_view);
      sKeys.put("layout/dialog_progress_0", io.openim.android.ouicore.R.layout.dialog_progress);
      sKeys.put("layout/layout_burn_after_reading_0", io.openim.android.ouicore.R.layout.layout_burn_after_reading);
      sKeys.put("layout/often_recycler_view_0", io.openim.android.ouicore.R.layout.often_recycler_view);
      sKeys.put("layout/transparent_dialog_0", io.openim.android.ouicore.R.layout.transparent_dialog);
    }
  }
}
