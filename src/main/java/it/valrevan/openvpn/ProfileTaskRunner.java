package it.valrevan.openvpn;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Creates a {@link ManagementClient} on a background thread and forwards its events to a {@link StatusCallback}.
 */
public class ProfileTaskRunner implements ManagementListener {
    private Context context;
    private ManagementClient task;
    private StatusCallback listener;

    /**
     * Instantiates a new task runner.
     *
     * @param context the context
     * @param listener the listener
     */
    public ProfileTaskRunner(Context context, StatusCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Creates the client on a background thread and registers this runner as its listener.
     */
    public void start() {
        // Start the task on a background thread.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            /**
             * Creates the client.
             *
             * @param args the arguments
             * @return always null.
             */
            @Override
            protected Void doInBackground(Void... args) {
                // The client is built off the main thread; task is written here and read by stop()
                // on the caller's thread with no synchronization, so a stop() issued before this
                // runs finds null and does nothing.
                task = new ManagementClient(context);
                // Set the listener to process events.
                task.setListener(ProfileTaskRunner.this);
                return null;
            }
        };

        // Each call to start() runs a fresh AsyncTask and replaces task, so a second start()
        // leaves the earlier client unclosed.
        asyncTask.execute();
    }

    /**
     * Closes and forgets the client; calling it twice, or before the background step has run, is a
     * no-op.
     */
    public void stop() {
        if (task != null) {
            task.close();
            task = null;
        }
    }

    /**
     * Forwards the status event to the callback.
     *
     * @param result the result
     */
    @Override
    public void onStatus(int result) {
        // Events are passed straight through on whatever thread the client raises them; listener
        // must not be null.
        listener.onStatus(result);
    }

    /**
     * Forwards the progress event to the callback.
     *
     * @param value the value
     */
    @Override
    public void onProgress(int value) {
        listener.onProgress(value);
    }

    /**
     * Forwards the error event to the callback.
     *
     * @param errorCode the error code
     */
    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    /**
     * Receives the events forwarded by the runner.
     */
    public interface StatusCallback {

        /**
         * Handles the status event.
         *
         * @param result the result
         */
        void onStatus(int result);

        /**
         * Handles the progress event.
         *
         * @param value the value
         */
        void onProgress(int value);

        /**
         * Handles the error event.
         *
         * @param errorCode the error code
         */
        void onError(int errorCode);
    }
}
