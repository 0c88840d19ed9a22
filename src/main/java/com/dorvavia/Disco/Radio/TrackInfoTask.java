/*
 * Gives every track info lookup one cancellation path: a subclass only says how to forget its
 * listener, and this base calls that when AsyncTask reports a cancel.
 */
package com.dorvavia.Disco.Radio;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (StreamInfoTask, FileInfoTask, MetadataLoader): the one type an
 * activity holds for the lookup in flight, so that cancelling the progress dialog, or leaving the
 * screen, can cancel(true) it. A cancelled lookup never calls its listener: AsyncTask runs
 * onCancelled instead of onPostExecute, and the listener is dropped there so that the task keeps
 * no activity alive while its background work ends.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    @Override
    protected void onCancelled() {
        dropListener();
    }

    /**
     * Called from onCancelled, which AsyncTask runs on the main thread.
     */
    protected abstract void dropListener();
}
