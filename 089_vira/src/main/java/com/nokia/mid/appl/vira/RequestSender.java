package com.nokia.mid.appl.vira;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

/**
 * Sends a request and, while it fails, blocks on a dialog asking whether to retry.
 */
public final class RequestSender
{
    private Transport transport = null;
    private ScreenManager scheduler = null;
    private boolean retryPending = false;

    /**
     * Both commands lock the sender before changing the flag, then wake the thread waiting in
     * send.
     */
    private Command2 retryHandler = new Command2(Strings.get(70),
        Command.OK, 0) {
        public final void execute() {
            synchronized (RequestSender.this) {
                retryPending = true;
                RequestSender.this.notifyAll();
            }
        }
    };

    private Command2 proceedHandler = new Command2(Strings.get(66),
        Command.CANCEL, 0) {
        public final void execute() {
            synchronized (RequestSender.this) {
                retryPending = false;
                RequestSender.this.notifyAll();
            }
        }
    };

    public RequestSender(Transport transport, ScreenManager scheduler)
    {
        this.transport = transport;
        this.scheduler = scheduler;
    }

    /**
     * Sends the request through the transport and, while it fails,
     * asks the user whether to try again.
     *
     * <param name="request">HTTP Request, to be passed into transport.</param>
     * <param name="response">Transport response handler.</param>
     * <returns>
     * The last response, possibly null or a failed one when the
     * user chose not to retry.
     * </returns>
     */
    public final Response send(Request request, Response response)
    {
        Response test = null;

        // The monitor is held for the whole loop. wait releases it so the dialog commands can run.
        // Only 200 and 204 count as success. A null or any other status shows the dialog, and an
        // interrupt is treated as not retrying.
        synchronized (this) {
            Command2[] command = new Command2[] { proceedHandler, retryHandler };
            retryPending = false;

            do {
                scheduler.finishAndReturnFlush(true);

                if ((test = transport.send(request, response)) == null || test.statusCode != HttpConnection.HTTP_OK &&
                        test.statusCode != HttpConnection.HTTP_NO_CONTENT)
                {
                    retryPending = true;
                    scheduler.showConfirmDialog(command);

                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        retryPending = false;
                    }
                }
            } while (retryPending);

            // Runs after the last attempt whether it succeeded or the user declined.
            scheduler.finishSilently();
            scheduler.finishAndReturnClose(true);
        }

        return test;
    }
}
