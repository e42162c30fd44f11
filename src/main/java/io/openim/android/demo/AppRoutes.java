package io.openim.android.demo;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.routes.ARouter$$Group$$arouter;

import io.openim.android.demo.service.DemoBusinessActionService;
import io.openim.android.demo.ui.person.AddConversActivity;
import io.openim.android.demo.ui.person.PersonDetailActivity;
import io.openim.android.demo.ui.user.FavoritePickerActivity;
import io.openim.android.ouicalling.CallingServiceImp;
import io.openim.android.ouicontact.ui.AllFriendActivity;
import io.openim.android.ouicontact.ui.fragment.ContactFragment;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.fragment.ConversationListFragment;
import io.openim.android.ouigroup.ui.CreateGroupActivity;

/**
 * The ARouter paths the modules navigate by, one group per first path segment. The classes carry
 * the same paths in {@code @Route}; with no annotation processor in this build, the table is
 * registered here at start through ARouter's own {@code addRouteGroup}.
 */
final class AppRoutes {
    private AppRoutes() {
    }

    static void register() {
        ARouter router = ARouter.getInstance();
        router.addRouteGroup(atlas -> {
            route(atlas, RouteType.ACTIVITY, ChatActivity.class, "/conversation/ChatActivity");
            route(atlas, RouteType.FRAGMENT, ConversationListFragment.class,
                    "/conversation/ContactListFragment");
        });
        router.addRouteGroup(atlas -> {
            route(atlas, RouteType.FRAGMENT, ContactFragment.class, "/contact/ContactFragment");
            route(atlas, RouteType.ACTIVITY, AllFriendActivity.class, "/contact/AllFriendActivity");
        });
        // ARouter's own services (the interceptor service each activity navigation goes through)
        // come from a class scan of the APK at init, which finds nothing here; they join the
        // table too, and ARouter's after-init step, which looks that service up, runs again.
        router.addRouteGroup(new ARouter$$Group$$arouter());
        try {
            java.lang.reflect.Method afterInit = Class.forName("com.alibaba.android.arouter.launcher._ARouter")
                    .getDeclaredMethod("afterInit");
            afterInit.setAccessible(true);
            afterInit.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ARouter services not started", e);
        }
        router.addRouteGroup(atlas -> route(atlas, RouteType.PROVIDER, CallingServiceImp.class,
                "/CallingService/CallingServiceImp"));
        router.addRouteGroup(atlas -> {
            route(atlas, RouteType.ACTIVITY, FavoritePickerActivity.class, "/main/FavoritePickerActivity");
            route(atlas, RouteType.ACTIVITY, PersonDetailActivity.class, "/main/PersonDetailActivity");
            route(atlas, RouteType.ACTIVITY, AddConversActivity.class, "/main/AddConversActivity");
        });
        router.addRouteGroup(atlas -> route(atlas, RouteType.ACTIVITY, CreateGroupActivity.class,
                "/group/CreateGroupActivity"));
        router.addRouteGroup(atlas -> route(atlas, RouteType.PROVIDER, DemoBusinessActionService.class,
                "/BusinessActionService/DemoBusinessActionService"));
    }

    private static void route(java.util.Map<String, RouteMeta> atlas, RouteType type, Class<?> target,
                              String path) {
        String group = path.substring(1, path.indexOf('/', 1));
        atlas.put(path, RouteMeta.build(type, target, path, group, -1, Integer.MIN_VALUE));
    }
}
