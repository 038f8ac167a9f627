/*
 * Installs MyUncaughtExceptionHandler for all threads at application start and hands it the
 * default handler that was installed before.
 */
package com.dortevo;

import android.app.Application;

public class ExceptionLogSaveAppplication extends Application{
    @Override
    public void onCreate(){

        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(getBaseContext(), getContentResolver(), Thread.getDefaultUncaughtExceptionHandler()));
    }
}
