package com.bralara.common.os;

import android.os.Handler;
import android.os.Looper;

/**
 * A {@link Handler} that also hands out message codes and sends messages in one call.
 */
public class PbHandler extends Handler {

    private final PbIncrementingIntegerValue mMessageCodes = new PbIncrementingIntegerValue();

    /**
     * @param callback May be null.
     */
    public PbHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    /**
     * Returns a new message code on each call (0, 1, 2, ...).
     */
    public synchronized int getNextMessageCode() {
        return mMessageCodes.getNextMessageCode();
    }

    public boolean obtainAndSendMessage(int what, Object obj) {
        return sendMessage(obtainMessage(what, obj));
    }

    public boolean obtainAndSendMessage(int what, int arg1, int arg2) {
        return sendMessage(obtainMessage(what, arg1, arg2));
    }
}
