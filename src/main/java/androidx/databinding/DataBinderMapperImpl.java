package androidx.databinding;

/**
 * The app-wide mapper that DataBindingUtil looks up: it adds each module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new io.openim.android.demo.DataBinderMapperImpl());
    addMapper(new io.openim.android.ouicore.DataBinderMapperImpl());
    addMapper(new io.openim.android.ouicalling.DataBinderMapperImpl());
    addMapper(new io.openim.android.ouiconversation.DataBinderMapperImpl());
    addMapper(new io.openim.android.ouicontact.DataBinderMapperImpl());
    addMapper(new io.openim.android.ouigroup.DataBinderMapperImpl());
  }
}
