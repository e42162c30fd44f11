package io.openim.android.ouicore.utils;

import android.os.Looper;

import java.util.Observable;

/**
 * App-wide event bus: screens register as observers and receive every Message posted with
 * newMessage, always on the main thread.
 */
public class Obs extends Observable {
    private static final Obs INSTANCE = new Obs();

    public static Obs inst() {
        return INSTANCE;
    }

    /** Delivers the message to all observers: at once on the main thread, else posted there. */
    public static void newMessage(int tag, Object object) {
        Message message = new Message(tag, object);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            INSTANCE.publish(message);
        } else {
            Common.UIHandler.post(() -> INSTANCE.publish(message));
        }
    }

    private void publish(Message message) {
        setChanged();
        notifyObservers(message);
    }

    public static class Message {
        /** What happened, for example 10004 for a changed own profile. */
        public int tag;
        public Object object;

        public Message(int tag, Object object) {
            this.tag = tag;
            this.object = object;
        }
    }
}
