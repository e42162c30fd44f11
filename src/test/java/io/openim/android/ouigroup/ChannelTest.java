package io.openim.android.ouigroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicontact.ContactsKit;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.GroupMemberVM;
import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.utils.ChannelMetadata;
import io.openim.android.ouigroup.databinding.DialogChannelIntroductionBinding;
import io.openim.android.ouigroup.ui.CreateGroupActivity;
import io.openim.android.ouigroup.ui.SuperGroupMemberActivity;
import io.openim.android.ouigroup.ui.v3.GroupManageActivity;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creating a channel, and its owner reaching its management from its chat, promoting and demoting
 * an admin and handing the channel over.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private ContactsKit kit;

    @Before
    public void setUp() {
        kit = new ContactsKit();
    }

    @After
    public void tearDown() {
        Easy.delete(GroupVM.class);
        Easy.delete(GroupMemberVM.class);
        kit.stop();
    }

    @Test
    public void createsAChannelWithTheTickedFriendAndOpensItsChat() {
        String me = kit.user("Mia");
        String kim = kit.user("Kim");
        ImRoutes.makeFriends(me, kim);
        kit.signIn(me);
        BaseApp.inst().putVM(new GroupVM());
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        View root = create.findViewById(android.R.id.content);
        ContactsKit.waitFor(() -> ContactsKit.withText(root, "Kim") != null);
        LayoutCheck.assertUsable(SignedIn.laidOut(create.getWindow().getDecorView()));
        ((CheckBox) ContactsKit.withText(root, "Kim")).setChecked(true);
        ((EditText) create.findViewById(R.id.groupName)).setText("Book club");
        ((EditText) create.findViewById(R.id.groupIntroduction)).setText("low tide walks on Sundays");
        create.findViewById(R.id.channelModeRead).performClick();
        ContactsKit.waitFor(() -> create.findViewById(R.id.submit).isEnabled());
        create.findViewById(R.id.submit).performClick();

        Intent chat = ContactsKit.nextStarted(create);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Book club", chat.getStringExtra("name"));
        Map<String, Integer> roles = roles(chat.getStringExtra("group_id"));
        assertEquals(Integer.valueOf(100), roles.get(me));
        assertEquals(Integer.valueOf(20), roles.get(kim));
        GroupInfo created = info(chat.getStringExtra("group_id"));
        assertEquals("low tide walks on Sundays", created.getIntroduction());
        assertTrue(ChannelMetadata.isRead(created));
    }

    @Test
    public void theOwnerPromotesThenDemotesAnAdminThenTransfersOwnership() {
        String me = kit.user("Mia");
        String kim = kit.user("Kim");
        String groupID = ImRoutes.createGroup(me, null, "Book club", List.of(kim));
        kit.signIn(me);
        View chatManage = ownersChat(groupID).findViewById(io.openim.android.ouiconversation.R.id.channelManage);
        GroupVM groupVM = Easy.installVM(GroupVM.class);
        groupVM.groupId = groupID;
        groupVM.getGroupsInfo();
        ContactsKit.waitFor(() -> Boolean.TRUE.equals(groupVM.isOwner.val()));
        GroupManageActivity manage = Robolectric.buildActivity(GroupManageActivity.class).setup().get();
        LayoutCheck.assertUsable(SignedIn.laidOut(manage.getWindow().getDecorView()));

        manage.findViewById(R.id.addAdministrator).performClick();
        pickInMemberList(manage, "Kim");
        confirmLatestDialog();
        ContactsKit.waitFor(() -> Integer.valueOf(60).equals(roles(groupID).get(kim)));

        android.view.ViewGroup team = manage.findViewById(R.id.managementRoleList);
        ContactsKit.waitFor(() -> ContactsKit.withText(team, "Kim") != null);
        View adminRow = ContactsKit.withText(team, "Kim");
        while (adminRow.getParent() != team) adminRow = (View) adminRow.getParent();
        adminRow.findViewById(R.id.channelRoleAction).performClick();
        confirmLatestDialog();
        ContactsKit.waitFor(() -> Integer.valueOf(20).equals(roles(groupID).get(kim)));
        ContactsKit.waitFor(() -> ContactsKit.withText(team, "Kim") == null);

        manage.findViewById(R.id.transferPermissions).performClick();
        pickInMemberList(manage, "Kim");
        confirmLatestDialog();
        ContactsKit.waitFor(manage::isFinishing);
        Map<String, Integer> roles = roles(groupID);
        assertEquals(Integer.valueOf(100), roles.get(kim));
        assertFalse(Boolean.TRUE.equals(groupVM.isOwner.val()));
        ContactsKit.waitFor(() -> !chatManage.isShown());
    }

    @Test
    public void aMemberWhoIsNotOwnerGetsNoAdminPicker() {
        String owner = kit.user("Oli");
        String me = kit.user("Mia");
        String groupID = ImRoutes.createGroup(owner, null, "Book club", List.of(me));
        kit.signIn(me);
        GroupVM groupVM = Easy.installVM(GroupVM.class);
        groupVM.groupId = groupID;
        GroupManageActivity manage = Robolectric.buildActivity(GroupManageActivity.class).setup().get();
        ContactsKit.waitFor(() -> groupVM.groupMembers.val().size() == 2);
        manage.findViewById(R.id.addAdministrator).performClick();
        assertEquals(null, org.robolectric.Shadows.shadowOf(manage).getNextStartedActivity());
        assertEquals(Integer.valueOf(20), roles(groupID).get(me));
    }

    /** The owner reaches the channel's management from its chat and edits its introduction there. */
    @Test
    public void theOwnerOpensTheChannelsManagementFromItsChat() {
        String me = kit.user("Mia");
        String kim = kit.user("Kim");
        String groupID = ImRoutes.createGroup(me, null, "Book club", List.of(kim));
        kit.signIn(me);
        ChatActivity chat = ownersChat(groupID);
        View manage = chat.findViewById(io.openim.android.ouiconversation.R.id.channelManage);
        View decor = chat.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        LayoutCheck.assertUsable(decor);
        // The composer's add-media shows its word and says it.
        View addMedia = chat.findViewById(io.openim.android.ouiconversation.R.id.channelAddMedia);
        String addMediaWord = chat.getString(io.openim.android.ouiconversation.R.string.channel_publish_add_media);
        assertEquals(addMediaWord, addMedia.getContentDescription());
        ContactsKit.waitFor(addMedia::isShown);
        assertTrue(ContactsKit.withText(addMedia, addMediaWord).isShown());

        manage.performClick();
        Intent intent = ContactsKit.nextStarted(chat);
        assertEquals(GroupManageActivity.class.getName(), intent.getComponent().getClassName());
        GroupManageActivity screen = Robolectric.buildActivity(GroupManageActivity.class, intent).setup().get();
        android.view.ViewGroup team = screen.findViewById(R.id.managementRoleList);
        ContactsKit.waitFor(() -> ContactsKit.withText(team, "Mia") != null);
        assertTrue(Boolean.TRUE.equals(Easy.find(GroupVM.class).isOwner.val()));

        // The owner edits the introduction: a blank one is refused, a new one reaches the server.
        LayoutCheck.assertUsable(SignedIn.laidOut(screen.getWindow().getDecorView()));
        screen.findViewById(R.id.channelIntroductionEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DialogChannelIntroductionBinding editor = DialogChannelIntroductionBinding.bind(
                (View) dialog.findViewById(R.id.channelIntroductionInput).getParent());
        editor.channelIntroductionInput.setText("  ");
        editor.channelIntroductionSave.performClick();
        assertTrue(dialog.isShowing());
        editor.channelIntroductionInput.setText("Tide tables and walks");
        editor.channelIntroductionSave.performClick();
        ContactsKit.waitFor(() -> !dialog.isShowing());
        assertEquals("Tide tables and walks", info(groupID).getIntroduction());
        ContactsKit.waitFor(() -> "Tide tables and walks".contentEquals(
                ((android.widget.TextView) screen.findViewById(R.id.channelIntroductionValue)).getText()));
    }

    /** Opens the channel's chat as its owner, once its header shows the manage entry. */
    private static ChatActivity ownersChat(String groupID) {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("group_id", groupID)).setup().get();
        ContactsKit.waitFor(chat.findViewById(io.openim.android.ouiconversation.R.id.channelManage)::isShown);
        return chat;
    }

    private static void pickInMemberList(GroupManageActivity manage, String name) {
        Intent intent = ContactsKit.nextStarted(manage);
        assertEquals(SuperGroupMemberActivity.class.getName(), intent.getComponent().getClassName());
        SuperGroupMemberActivity picker = Robolectric.buildActivity(SuperGroupMemberActivity.class, intent)
                .setup().get();
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        ContactsKit.waitFor(() -> ContactsKit.withText(list, name) != null);
        View row = ContactsKit.withText(list, name);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
    }

    private static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ((io.openim.android.ouicore.widget.CommonDialog) dialog).getMainView().confirm.performClick();
    }

    private static GroupInfo info(String groupID) {
        GroupInfo[] info = new GroupInfo[1];
        OpenIMClient.getInstance().groupManager.getGroupsInfo(new OnBase<List<GroupInfo>>() {
            @Override
            public void onSuccess(List<GroupInfo> data) {
                info[0] = data.get(0);
            }
        }, List.of(groupID));
        ContactsKit.waitFor(() -> info[0] != null);
        return info[0];
    }

    private static Map<String, Integer> roles(String groupID) {
        Map<String, Integer> roles = new HashMap<>();
        boolean[] done = new boolean[1];
        OpenIMClient.getInstance().groupManager.getGroupMemberList(new OnBase<List<GroupMembersInfo>>() {
            @Override
            public void onSuccess(List<GroupMembersInfo> data) {
                for (GroupMembersInfo member : data) roles.put(member.getUserID(), member.getRoleLevel());
                done[0] = true;
            }
        }, groupID, 0, 0, 100);
        ContactsKit.waitFor(() -> done[0]);
        return roles;
    }
}
