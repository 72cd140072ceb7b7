package com.synovan.walgo;

import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * Base of the background jobs. Its id is assigned when it is registered with the
 * TaskManagerService. A task started by a TaskActivity reports its progress, completion and
 * cancellation to that activity on the UI thread.
 */
public abstract class Task extends AsyncTask<Void, Integer, Void> {

    private final String type;
    /**
     * Stays 0 until TaskManagerService registers the task; callers treat only ids above 0 as
     * registered.
     */
    private int id;
    private boolean completed;
    private TaskActivity activity;

    public Task(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Tells whether the given task does the same work as this one, so it need not run twice. By
     * default, tasks of the same type are the same.
     */
    protected boolean compareWithTask(Task task) {
        return TextUtils.equals(type, task.getType());
    }

    /**
     * Sets the activity that hears about this task; null detaches it.
     */
    void setActivity(TaskActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is used, as a percentage; an empty call is ignored.
        if (activity != null && values.length > 0) {
            activity.onTaskProgress(this, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Set before notifying, so a recreated activity that attaches later can see the task is
        // done and report it itself.
        completed = true;
        if (activity != null) {
            activity.onTaskFinished(this);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task also counts as completed; the activity tells the two cases apart with
        // isCancelled.
        completed = true;
        if (activity != null) {
            activity.onTaskFinished(this);
        }
    }
}
