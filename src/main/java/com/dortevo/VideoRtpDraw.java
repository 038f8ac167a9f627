/*
 * Render loop that shows decoded frames from a shared RtpVideoPlay on a SurfaceHolder's surface.
 * Whenever playCount is behind recvCount, which VideoRtpRead advances, it draws the slot at
 * playIndex from a ring of eight. It idles while paused, while the surface is invalid and while it
 * has caught up. setRunning(false) ends the loop after the current pass.
 */
package com.dortevo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

class VideoRtpDraw extends Thread {
	/**
	 * volatile, so setRunning and setPaused calls made from other threads are seen by the loop.
	 */
	private volatile boolean isRunning = true;
	private volatile boolean isPaused = false;
	private RtpVideoPlay rtpVideoPlay;
	private SurfaceHolder holder;
	
	public VideoRtpDraw(SurfaceHolder holder, RtpVideoPlay rtpVideoPlay) {
		this.holder = holder;
		this.rtpVideoPlay = rtpVideoPlay;
	}
	
	@Override
	public void run() {
		while(isRunning) {
			
			if(isPaused) {
				try {
					sleep(20);
					// If this sleep is interrupted the continue is skipped, and the pass goes on
					// to the checks below.
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(holder.getSurface().isValid() == false) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
				
			} else if(rtpVideoPlay.playCount >= rtpVideoPlay.recvCount) {
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
				
			} else {
				
				int mWidth = 0; 
		     	int mHeight = 0;
		     	
		     	if(rtpVideoPlay.isCIF) {
		     		mWidth = 352;
		     		mHeight = 288;
		     	} else {
		     		mWidth = 176;
		     		mHeight = 144;
		     	}
					
				Canvas canvas = holder.lockCanvas();
		     	if (canvas != null){
		     		try {
						synchronized(holder){
							// Draw
							Bitmap picture = Bitmap.createBitmap(rtpVideoPlay.rgbIntBuffer[rtpVideoPlay.playIndex], mWidth, mHeight, Bitmap.Config.RGB_565);
                            int real_w = mWidth;
                            int real_h = mHeight;
	
							Rect src = new Rect(); 
		         			Rect dst = new Rect();
							
							canvas.save();
							
							if(rtpVideoPlay.isPortrait){
								// Rotating 90° about (width/2, width/2) maps a destination that is
								// height wide and width tall onto the whole view, which is why dst
								// swaps the dimensions.
								canvas.rotate(90, rtpVideoPlay.getWidth()/2, rtpVideoPlay.getWidth()/2);
								dst.left = 0;
								dst.top = 0;
								dst.right = rtpVideoPlay.getHeight()-1;
								dst.bottom = rtpVideoPlay.getWidth()-1;
								
								src.left = 0;
								src.top = 0;
								src.right = src.left + real_w - 1;
								src.bottom = src.top + real_h - 1;
							}else{
								dst.left = 0;
								dst.top = 0;
								dst.right = rtpVideoPlay.getWidth()-1;
								dst.bottom = rtpVideoPlay.getHeight()-1;
								
								// Landscape crops the source horizontally, centred, to the view's
								// aspect ratio. For a 480×480 view and a CIF frame the crop is
								// 480·288/480 = 288 wide, running from 176 − 144 = 32 to 319, and
								// is scaled to fill the view.
								src.left = (real_w/2) - ((rtpVideoPlay.getWidth()*real_h/rtpVideoPlay.getHeight())/2);
								src.top = 0;
								src.right = src.left + (rtpVideoPlay.getWidth()*real_h/rtpVideoPlay.getHeight()) - 1;
								src.bottom = src.top + real_h - 1;
							}
							
							canvas.drawBitmap(picture, src, dst, null);
							 
							canvas.restore();
						    
		             		picture.recycle();
		             		
		             		rtpVideoPlay.playCount ++;
		             		// The index wraps over the same 8 slots that VideoRtpRead fills
		             		// through recvIndex.
		             		rtpVideoPlay.playIndex = rtpVideoPlay.playCount % 8;
						}
					} finally {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					}
		     	}
			}
		}
		// A Thread subclass built without a Runnable has nothing for super.run() to run.
		super.run();
		Log.i("EVERYTALK", "VideoRtpDraw Thread End!!");
	}
	
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}
	
	public boolean isPaused() {
		return isPaused;
	}
}
