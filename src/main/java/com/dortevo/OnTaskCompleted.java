/*
 * A no-argument callback for reporting that a task has finished.
 */
package com.dortevo;

public interface OnTaskCompleted {  
    void onTaskCompleted();
}
