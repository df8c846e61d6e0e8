package com.fc.seltetia.task;

/**
 * A task whose state depends on which apps are installed; update() re-reads that state.
 */
public interface TaskWatcher {

    void update();
}
