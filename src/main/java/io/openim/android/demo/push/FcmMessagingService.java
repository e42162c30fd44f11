package io.openim.android.demo.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.openim.android.demo.services.AndroidFcmRegistration;

/**
 * The app's FCM service: FCM hands it each data message, with the priority it was delivered at,
 * and each new registration token.
 */
public class FcmMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        AndroidPushMessageRouter.handleFcmPayload(this, message.getData(),
                message.getPriority() == RemoteMessage.PRIORITY_HIGH);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        AndroidFcmRegistration.onNewToken(this, token);
    }
}
