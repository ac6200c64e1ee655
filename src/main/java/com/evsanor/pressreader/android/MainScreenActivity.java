package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.view.NetworkStatusView;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the main screens (store, library, issue page): an activity with the side menu that
 * can put off work until it is in front, and refreshes the menu when the store changes.
 */
public class MainScreenActivity extends BaseDrawerActivity {
    /**
     * Tasks queued while the screen is not in front. Both this list and resumed are read and
     * written only while holding this list's lock.
     */
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private boolean resumed;
    /** The offline bar of the screen's layout (id network_status), or null when it has none. */
    public NetworkStatusView networkStatusView;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        networkStatusView = (NetworkStatusView) findViewById(R.id.network_status);
    }

    /**
     * Runs the task on the UI thread now if the screen is in front, or else when it comes back.
     * It may be called from any thread.
     */
    public void runWhenReady(Runnable task) {
        synchronized (pending) {
            if (!resumed) {
                pending.add(task);
                return;
            }
        }
        // This runs outside the lock, so a task that calls runWhenReady again cannot block on the
        // lock.
        runOnUiThread(task);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<Runnable> tasks;
        synchronized (pending) {
            resumed = true;
            // The queue is copied and cleared under the lock, and the tasks run after the lock is
            // released. Tasks run in the order they were queued, each exactly once.
            tasks = new ArrayList<Runnable>(pending);
            pending.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        synchronized (pending) {
            // The flag is cleared before super.onPause, so a task posted during the pause is
            // queued rather than run.
            resumed = false;
        }
        super.onPause();
    }

    /** The store's services or recent issues changed: the side menu shows them again. */
    protected void onStoreChanged() {
        if (drawer != null) {
            drawer.refresh();
        }
    }
}
