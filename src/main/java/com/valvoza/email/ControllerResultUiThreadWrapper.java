package com.valvoza.email;

import android.os.Handler;

import com.valvoza.emailcommon.mail.MessagingException;

import java.util.ArrayList;

/**
 * A Controller.Result that hands each callback to the wrapped Result on the handler's thread
 * (the UI thread).
 */
public class ControllerResultUiThreadWrapper<T extends Controller.Result> extends Controller.Result {
    private final Handler mHandler;
    private final T mWrappee;

    public ControllerResultUiThreadWrapper(Handler handler, T wrappee) {
        mHandler = handler;
        mWrappee = wrappee;
    }

    public T getWrappee() {
        return mWrappee;
    }

    private void run(Runnable runnable) {
        if (Thread.currentThread() == mHandler.getLooper().getThread()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    @Override
    public void updateMailboxListCallback(final MessagingException result, final long accountId,
            final int progress) {
        run(new Runnable() {
            @Override
            public void run() {
                mWrappee.updateMailboxListCallback(result, accountId, progress);
            }
        });
    }

    @Override
    public void updateMailboxCallback(final MessagingException result, final long accountId,
            final long mailboxId, final int progress, final int numNewMessages,
            final ArrayList<Long> addedMessages) {
        run(new Runnable() {
            @Override
            public void run() {
                mWrappee.updateMailboxCallback(result, accountId, mailboxId, progress, numNewMessages,
                        addedMessages);
            }
        });
    }

    @Override
    public void loadAttachmentCallback(final MessagingException result, final long accountId,
            final long messageId, final long attachmentId, final int progress) {
        run(new Runnable() {
            @Override
            public void run() {
                mWrappee.loadAttachmentCallback(result, accountId, messageId, attachmentId, progress);
            }
        });
    }

    @Override
    public void sendMailCallback(final MessagingException result, final long accountId,
            final long messageId, final int progress) {
        run(new Runnable() {
            @Override
            public void run() {
                mWrappee.sendMailCallback(result, accountId, messageId, progress);
            }
        });
    }
}
