/*
 * Opens the chat of the conversation that replaced a retired one, but only while the login given
 * by owner and token is still current. It resolves the old conversation ID to its final
 * replacement and walks the retirement records to find the replacement user. It then fetches that
 * one conversation from the SDK and starts ChatActivity from the UI handler after rechecking the
 * session, retirement state, IDs and foreground state. Any failed check, SDK error or broken link
 * ends quietly without navigating.
 */
package io.openim.android.ouiconversation.ui;

import android.content.Intent;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.identity.IdentityRetirement;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.ConversationInfo;

final class RetiredConversationNavigation {
  private RetiredConversationNavigation() {
  }

  static void openReplacement(String owner, String token, IdentityRetirement retirement) {
    final IdentityRetirementManager identities = IdentityRetirementManager.getInstance();
    if (!sameSession(owner, token)) return;
    final String newConversation =
        identities.resolveConversation(retirement.oldConversationID);
    // An empty result or the old ID itself means there is no replacement to open.
    if (TextUtils.isEmpty(newConversation)
        || newConversation.equals(retirement.oldConversationID)) return;
    // Follow the retirement chain until the entry that leads to the resolved conversation.
    IdentityRetirement current = retirement;
    // For example, with A→B and B→C and C as the resolved ID, the record A→B does not match, so
    // findConversation(B) gives B→C, which ends the loop and supplies the user.
    while (!current.newConversationID.equals(newConversation)) {
      current = identities.findConversation(current.newConversationID);
      if (current == null) return;
    }
    final String newUserID = current.replacementUserID;
    if (identities.isRetiredUser(newUserID)) return;
    // The type value 1 passed here is also required of the returned conversation below.
    OpenIMClient.getInstance().conversationManager.getOneConversation(
        new OnBase<ConversationInfo>() {
          @Override public void onError(int code, String message) {
          }

          @Override public void onSuccess(ConversationInfo replacement) {
            Common.UIHandler.post(() -> {
              // The session is checked again because the login may have changed while the request
              // was pending.
              if (!sameSession(owner, token) || replacement == null) return;
              if (!newConversation.equals(replacement.getConversationID())
                  || !newUserID.equals(replacement.getUserID())
                  || replacement.getConversationType() != 1) return;
              if (identities.isRetiredConversation(newConversation)
                  || identities.isRetiredUser(newUserID)) return;
              if (Boolean.TRUE.equals(BaseApp.inst().isAppBackground.val())) return;
              // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
              // application context, not from an Activity.
              BaseApp.inst().startActivity(new Intent(BaseApp.inst(), ChatActivity.class)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  .putExtra("conversation_id", newConversation)
                  .putExtra("Id", newUserID)
                  .putExtra("name", replacement.getShowName()));
            });
          }
        }, newUserID, 1);
  }

  /**
   * True only when owner and token are both non-empty and equal the current certificate's userID
   * and chatToken.
   */
  private static boolean sameSession(String owner, String token) {
    LoginCertificate certificate = BaseApp.inst().loginCertificate;
    return certificate != null
        && !TextUtils.isEmpty(owner)
        && !TextUtils.isEmpty(token)
        && owner.equals(certificate.userID)
        && token.equals(certificate.chatToken);
  }
}
