package com.nokia.mid.appl.kqq4.qq.util;

import javax.microedition.rms.RecordListener;

/** Told when a record store operation of RmsFacade fails; also listens to the store's changes. */
public interface RecordErrorHandler extends RecordListener {
    void onError();
}
