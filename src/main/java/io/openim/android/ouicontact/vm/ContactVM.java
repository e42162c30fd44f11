package io.openim.android.ouicontact.vm;

import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.injection.BaseVM;

/**
 * View model of the contacts tab. The tab puts it in the BaseApp cache while it lives, so other
 * screens can tell the tab is there; the friend and channel lists themselves are read through
 * SocialityVM and presence through the IM SDK by the fragment.
 */
public class ContactVM extends BaseVM<IView> {
}
