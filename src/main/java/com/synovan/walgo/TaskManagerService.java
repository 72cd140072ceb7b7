package com.synovan.walgo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the running tasks. It gives each task its id and finds a running task equal to a
 * new one, so the same work is not started twice. Tasks register and remove themselves from any
 * thread.
 */
public class TaskManagerService extends Service {

    private final IBinder binder = new LocalBinder();
    private final List<Task> tasks = new ArrayList<Task>();
    /**
     * Ids start at 1 and are never reused, so 0 can mean "not registered".
     */
    private int lastTaskId;

    public class LocalBinder extends Binder {
        public TaskManagerService getService() {
            return TaskManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers the task and returns the id assigned to it.
     */
    public synchronized int addTask(Task task) {
        task.setId(++lastTaskId);
        tasks.add(task);
        return task.getId();
    }

    /**
     * Registers the task unless an equal one is registered already. Returns the new id, which is
     * positive, or 0 when the task was not added.
     */
    public synchronized int addTaskIfNotExists(Task task) {
        // The lookup and the add happen under the same lock, so two threads cannot both register
        // equal tasks.
        if (findTask(task) != null) {
            return 0;
        }
        return addTask(task);
    }

    /**
     * Returns the registered task equal to the given one (see Task.compareWithTask), or null.
     */
    public synchronized Task findTask(Task task) {
        for (Task t : tasks) {
            // The new task's compareWithTask decides, so a subclass's override defines what counts
            // as equal.
            if (task.compareWithTask(t)) {
                return t;
            }
        }
        return null;
    }

    synchronized Task getTask(int taskId) {
        for (Task t : tasks) {
            if (t.getId() == taskId) {
                return t;
            }
        }
        return null;
    }

    public synchronized void removeTask(int taskId) {
        Task task = getTask(taskId);
        if (task != null) {
            // Unknown ids are ignored, so removing the same task twice is harmless; TaskActivity
            // may remove it on finish and again on destroy.
            tasks.remove(task);
        }
    }
}
