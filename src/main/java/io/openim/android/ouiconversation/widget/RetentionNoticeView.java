/*
 * Shows a fixed chat notice about automatic history clearing, with a tappable settings link, and
 * sets its visibility from the server's retention notice for one peer and conversation. bind wires
 * everything once: it captures the signed-in actor and token, listens for matching hints, account
 * recovery and the owner's lifecycle, then calls refresh. refresh keeps one request in flight and
 * records later triggers in a flag, so one follow-up request runs after the current one ends.
 * current gates each step, so once the account changes or the screen goes away the view hides and
 * the link does nothing.
 */
package io.openim.android.ouiconversation.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.im.AccountRecoveryCoordinator;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.repository.DelegatedTypingApi;
import io.openim.android.ouicore.repository.RetentionNotice;
import io.openim.android.ouicore.repository.RetentionNoticeApi;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

public final class RetentionNoticeView extends AppCompatTextView {

  /**
   * Parses the response data; visibility is updated only when accept returns true, and then from
   * its notice field.
   */
  private final RetentionNotice.Projection projection = new RetentionNotice.Projection();
  /**
   * Kept in a field so onDestroy can remove the same Runnable instance from the coordinator.
   */
  private final Runnable recovered = this::refresh;
  private Activity activity;
  private Disposable request;
  /**
   * actor and token are captured at bind and later compared with the live values to detect a
   * switched or signed-out account.
   */
  private String actor, token, peer, conversation;
  /**
   * loading marks a request in flight, again records triggers that arrived meanwhile, and closed
   * is set once the owner is destroyed.
   */
  private boolean bound, loading, again, closed;

  public RetentionNoticeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void bind(Activity activity, LifecycleOwner owner, String peer, String conversation) {
    // A second bind is ignored, so listeners and observers are registered only once per view.
    if (bound) return;
    bound = true;
    this.activity = activity;
    this.peer = peer;
    this.conversation = conversation;
    this.actor = DelegatedTypingApi.actor();
    this.token = DelegatedTypingApi.token();
    RetentionNoticeApi.hints.observe(
        owner, p -> {
          // A hint carries the conversation at index 0 and the peer at index 1, and only a hint
          // for this exact pair reloads the notice.
          if (p != null && conversation.equals(p[0]) && peer.equals(p[1])) refresh();
        });
    AccountRecoveryCoordinator.getInstance().addListener(recovered);
    owner
        .getLifecycle()
        .addObserver(
            new DefaultLifecycleObserver() {
              @Override
              public void onResume(LifecycleOwner owner) {
                // Each return to the foreground reloads, including coming back from the settings
                // screen this view opens.
                refresh();
              }

              @Override
              public void onDestroy(LifecycleOwner owner) {
                // Setting closed first makes current false, so any callback arriving later hides
                // the view and never starts another request.
                closed = true;
                AccountRecoveryCoordinator.getInstance().removeListener(recovered);
                if (request != null) request.dispose();
              }
            });
    SpannableString text = new SpannableString("因双方已连续7天未联系，为保护隐私，聊天内容已自动清理。如需关闭自动清理，请点击「设置」。");
    // Offsets 41 to 43 cover the two characters inside the corner brackets, so editing the message
    // means moving these offsets too.
    text.setSpan(
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            // Taps are ignored once the account changed or the activity is finishing.
            if (!current()) return;
            activity.startActivity(
                new Intent()
                    .setClassName(activity, "io.openim.android.demo.ui.chat.RetentionSettingsActivity")
                    .putExtra("peerUserID", RetentionNoticeView.this.peer));
          }
        },
        41,
        43,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    setText(text);
    // Without LinkMovementMethod the ClickableSpan would never receive taps.
    setMovementMethod(LinkMovementMethod.getInstance());
    refresh();
  }

  /**
   * True only while the owner lives, the activity is usable, and the actor and token captured at
   * bind are non-empty and still equal the current ones.
   */
  private boolean current() {
    return !closed
        && activity != null
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && actor != null
        && !actor.isEmpty()
        && token != null
        && !token.isEmpty()
        && actor.equals(DelegatedTypingApi.actor())
        && Objects.equals(token, DelegatedTypingApi.token());
  }

  private void refresh() {
    if (!current()) {
      setVisibility(GONE);
      return;
    }
    // Coalesces triggers: any number of calls during a request cause a single follow-up request.
    if (loading) {
      again = true;
      return;
    }
    loading = true;
    N.API(OneselfService.class)
        .privateMessageAction(
            "message/retention/notice/get", new Parameter().add("peerUserID", peer).buildJsonBody())
        .timeout(10, TimeUnit.SECONDS)
        .map(ResponseBody::string)
        .compose(N.IOMain())
        .subscribe(
            new NetObserver<String>("RetentionNotice") {
              @Override
              public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                // Stored so onDestroy can dispose the pending request.
                request = disposable;
              }

              @Override
              protected void onFailure(Throwable e) {
                done();
              }

              @Override
              public void onSuccess(String result) {
                try {
                  JSONObject object = JSON.parseObject(result);
                  // The response applies only if the account is still current, errCode is an
                  // Integer equal to 0 and the projection accepts the data; otherwise visibility
                  // is left unchanged.
                  if (current() && object != null && object.get("errCode") instanceof Integer
                      && object.getIntValue("errCode") == 0
                      && projection.accept(object.getJSONObject("data"), peer, conversation)) {
                    setVisibility(projection.notice == null ? GONE : VISIBLE);
                  }
                } catch (Exception ignored) {}
                // Parse errors are swallowed above, so done still runs and clears loading.
                done();
              }

              private void done() {
                loading = false;
                // The follow-up runs only while still current, since refresh would just hide the
                // view otherwise.
                if (again && current()) {
                  again = false;
                  refresh();
                }
              }
            });
  }
}
