package io.openim.android.demo;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.demo.ui.user.FavoritePickerActivity;
import io.openim.android.ouicalling.CallingServiceImp;
import io.openim.android.ouicontact.ui.fragment.ContactFragment;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.fragment.ConversationListFragment;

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
        router.addRouteGroup(atlas ->
                route(atlas, RouteType.FRAGMENT, ContactFragment.class, "/contact/ContactFragment"));
        router.addRouteGroup(atlas -> route(atlas, RouteType.PROVIDER, CallingServiceImp.class,
                "/CallingService/CallingServiceImp"));
        router.addRouteGroup(atlas -> route(atlas, RouteType.ACTIVITY, FavoritePickerActivity.class,
                "/main/FavoritePickerActivity"));
    }

    private static void route(java.util.Map<String, RouteMeta> atlas, RouteType type, Class<?> target,
                              String path) {
        String group = path.substring(1, path.indexOf('/', 1));
        atlas.put(path, RouteMeta.build(type, target, path, group, -1, Integer.MIN_VALUE));
    }
}
