/*
 * Runs one SDK request on a background thread while the caller waits. run builds the request with
 * createRequest and executes it, trying up to three times on IOException. It passes the response
 * to onResponseReceived even when the response reports an error. Any exception goes to
 * onExceptionOccurred, including the one raised after every try fails.
 */
package com.galratix.aigis;

import android.util.Log;

import com.johren.game.sdk.osapi.JohrenRequest;
import com.johren.game.sdk.osapi.JohrenResponse;

import java.io.IOException;

abstract class DmmAsyncRequestor<TRequest extends JohrenRequest<TResponse>, TResponse extends JohrenResponse<TRequest>> implements Runnable {

    private static final int MAX_RETRY_COUNT = 3;

    private Thread thread;

    protected DmmAsyncRequestor() {
        // The thread is made once here, so executeRequest works only once per instance; a second
        // Thread.start throws IllegalThreadStateException.
        this.thread = new Thread(this);
    }

    protected abstract TRequest createRequest();

    protected abstract void onResponseReceived(TResponse response);

    protected void onExceptionOccurred(Exception e) {

    }


    public void executeRequest() {
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            TRequest request = createRequest();
            TResponse response = requestWithRetry(request, MAX_RETRY_COUNT);

            if (!response.isSuccess()) {
                Log.e("Aigis", response.getErrorMessage());
            }

            onResponseReceived(response);
        } catch (Exception e) {
            onExceptionOccurred(e);
        }
    }

    private static <TRequest extends JohrenRequest<TResponse>, TResponse extends JohrenResponse<TRequest>>
    TResponse requestWithRetry(TRequest request, int retryCount) {
        IOException ioException = null;

        for (int i = 0; i < retryCount; i++) {
            try {
                return request.execute();
            } catch (IOException e) {
                // Keeps the first IOException for the log and the wrapped RuntimeException.
                ioException = (ioException == null) ? e : ioException;
            }
        }

        Log.e("Aigis", "DmmError", ioException);
        throw new RuntimeException(ioException);

    }

}
