/*
 * Runs a worker thread that raises a counter by a fixed step at a fixed interval while a spinner
 * ProgressDialog, shown as soon as the object is built, stays up, posting each new value to the
 * dialog through the given Handler. When the counter reaches 100 or the run flag is cleared, the
 * thread sends the Handler one message carrying the configured what code and dismisses the dialog.
 */
package com.dortevo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

class StatusDialog extends Thread {


   private ProgressDialog progressDialog;

   private Handler mHandler;
   /**
    * Written by close or setRunnable from another thread and read by the loop in run, so volatile
    * lets the loop see the change.
    */
   private volatile Boolean isRunning = true;
   private String msg = "Loading...";
   private int sleepTime = 100;
   private int step = 5;
   private int mProgressStatus = 0;
   private int what = 0;

   public StatusDialog(Context context, Handler handler) {
       this.mHandler = handler;
       progressDialog = new ProgressDialog(context);
       progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       progressDialog.setMessage(msg);
       progressDialog.show(); 
   }

   public void setMessage(String _msg) {
   	   progressDialog.setMessage(_msg); 	
   }

   public void setInterval(int _time) { this.sleepTime = _time; }   

   public void setStep(int _step) { 
   	   this.step = _step;
   }

   public void setRunnable(Boolean mode) { isRunning = mode; }

   public void setWhat(int _what) { this.what = _what; }

   /**
    * With the defaults (step 5 every 100 ms) the counter goes 0, 5, ... 100 in 20 passes, about
    * two seconds; a step that doesn't divide 100 overshoots, e.g. 30 ends at 120. The completion
    * message goes out whether the loop stopped at 100 or because the flag was cleared.
    */
   public void run() {
       while (isRunning) {
           if (mProgressStatus >= 100) {
           	    break;
           }
           try { 
           	    synchronized (this) { wait(sleepTime); }
           } catch (Exception e) {}

           mProgressStatus += step;
           mHandler.post(new Runnable() {
              // The field is read when the Handler runs this, not when it is posted, so the dialog
              // may get a later value.
              public void run() { progressDialog.setProgress(mProgressStatus); } 
          });
      }
      Message msg = mHandler.obtainMessage();
      msg.what = what;
      
      mHandler.sendMessage(msg);
      progressDialog.dismiss();
      super.run();
  }
  


  public void close() { 
	  isRunning = false;
	  progressDialog.dismiss();
  }

}
