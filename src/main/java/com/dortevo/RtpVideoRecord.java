/*
 * Shows a camera preview on this surface, encodes each preview frame with FFmpeg into a shared
 * buffer, optionally encrypts it with ARIA, and sets up a VideoRtpSend that is given this object,
 * a destination and then started. The SurfaceHolder callbacks drive the camera: surfaceCreated
 * opens a front or back camera, surfaceChanged picks the codec and configures the preview, and
 * surfaceDestroyed releases the camera. In PTT mode the camera is only used while the session
 * reports hold. The preview callback encodes a frame only while makeCount is at most sendCount
 * plus one; sendCount is read here but never advanced in this class.
 */
package com.dortevo;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class RtpVideoRecord extends SurfaceView implements  SurfaceHolder.Callback{
	private  Camera camera;
	private  boolean isSetCamera = false;
	private  SurfaceHolder surfaceHolder;
	private  int width;
	private  int height;
	private  int previewWidth;
	private  int previewHeight;
	private  int zoom = 0;
	/**
	 * compressSize is the number of valid bytes in compressBuffer after each encoded frame,
	 * including any ARIA padding.
	 */
	public  int compressSize = 0;
	public  byte[] compressBuffer;
	public  int sendCount = 0;
	public  int makeCount = 0;
	public  UdpSocket udpSocket;
	public  VideoRtpSend videoRtpSend;
	public  boolean isPtt;
	public  boolean isCCTV;
	private  boolean isFrontCamera;
	public  int videoCodec;
	private SipStackService sipService;
	private Session session;
	
	@SuppressWarnings("deprecation")
	RtpVideoRecord(Context context, Session sess, UdpSocket sock, String ipAddr, int port, boolean isPtt, boolean isCCTV){
		super(context);
		
		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);

		// The context must be a SipStackService or this cast throws ClassCastException.
		sipService = (SipStackService)context;
		session = sess;
		udpSocket = sock;
		this.isPtt = isPtt;
		this.isCCTV = isCCTV;
		
		if(true == isCCTV) {
			// Sized for one 4:2:0 frame at 640x480: 640*480*3/2 = 460800 bytes.
			compressBuffer = new byte[640 * 480 * 3 / 2];
		}
		else {
			// Sized for one 4:2:0 frame at 352x288: 352*288*3/2 = 152064 bytes.
			compressBuffer = new byte[352 * 288 * 3 / 2];

		}
		
		// The sender is started before any camera frame has been encoded.
		videoRtpSend = new VideoRtpSend(this);
		videoRtpSend.setDestination(ipAddr, port);
		videoRtpSend.start();
	}
	
	
	@SuppressWarnings("deprecation")
	public void surfaceCreated(SurfaceHolder holder) {
		// PTT channel info decides front or back for PTT calls, and the session's flag decides it
		// for other calls.
		if(!isPtt || session.getIsHold()) {
			if(isPtt)
				isFrontCamera = sipService.chInfo.isFrontCamera;
			else
				isFrontCamera = session.isFrontCameraVoip;
			
			if(isFrontCamera)
				startCamera(CameraInfo.CAMERA_FACING_FRONT);
			else
				startCamera(CameraInfo.CAMERA_FACING_BACK);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if(!isPtt || session.getIsHold()) {
			// The codec must be set before setCamera, because the preview callback switches on
			// videoCodec.
			videoCodec = getVideoCodec();
			setCamera();
		}
	}

	@SuppressWarnings("deprecation")
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	public boolean getIsFrontCamera(){
		return isFrontCamera;
	}

	/**
	 * Opens the first camera with the requested facing that opens without a RuntimeException, and
	 * skips any that fail. Returns null if none match or all fail.
	 */
	private Camera openCamera(int position){
		Camera cam = null;
		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();

		for (int camIdx = 0; camIdx < cameraCount; camIdx++){
			Camera.getCameraInfo(camIdx, cameraInfo);

			if (cameraInfo.facing == position){
				try {
					cam = Camera.open(camIdx);
					return cam;
				} catch (RuntimeException e) {e.printStackTrace();}
			}
		}

		return cam;
	}

	@SuppressWarnings("deprecation")
	public void startCamera(int cameraType) {
		// Releases any camera already held, so only one is open at a time.
		closeCamera();

		// One attempt is made to open a camera of the requested facing; if none opens, camera
		// stays null.
		camera = openCamera(cameraType);
		if(camera == null)
			return;
		
		// This rotates only the on-screen preview. The frame bytes passed to onPreviewFrame keep
		// the sensor orientation.
		camera.setDisplayOrientation(90);

		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {	
			// On failure camera is left null, and setCamera then does nothing.
			camera.release();
			camera = null;
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void closeCamera() {
		// Can be called repeatedly. Clearing isSetCamera lets the next setCamera configure the new
		// camera.
		if(camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			isSetCamera = false;
		}
	}

	public void setCamera() {
		// Repeated surfaceChanged calls do nothing until closeCamera clears isSetCamera.
		if(!isSetCamera && camera != null) {
			Size size;
			Camera.Parameters param = camera.getParameters();
			
			if(isCCTV) {
				width = 640;
				height = 480;
			}
			else {
				width = 352;
				height = 288;
			}
			
			size = getOptimalPreviewSize(param.getSupportedPreviewSizes(),
										 width, 
										 height);
			
			// When no preview size is found, isSetCamera stays false, so a later setCamera call
			// tries again.
			if(size == null) {
				sipService.callManager.showToast(getResources().getString(R.string.cif_invalid));
				try {
					camera.setPreviewDisplay(null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				previewWidth = size.width;
				previewHeight = size.height;
			
				param.setPreviewSize(previewWidth, previewHeight);
				Log.i("EVERYTALK", "setPreviewSize : " + previewWidth + "*" + previewHeight);
				
				// Reapplies the stored zoom, so it carries over when the camera is switched or
				// reopened.
				param.setZoom(zoom);
			
	            if (param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) 
	            	param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	            if(param.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO))
	            	param.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			
			camera.setParameters(param);
		
			// Three 4:2:0-sized buffers for setPreviewCallbackWithBuffer, for example 152064 bytes
			// each at 352x288. Each buffer is handed back at the end of the callback.
			camera.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
			camera.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
			camera.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
		
			camera.startPreview();
			
			camera.setPreviewCallbackWithBuffer(new PreviewCallback() {
				public synchronized void onPreviewFrame(byte[] data, Camera camera) {
					// Frames are dropped while more than one encoded frame is waiting ahead of
					// sendCount. The buffer is still returned below.
					if(makeCount <= sendCount + 1) {
						switch(videoCodec) {
						case Session.CODEC_INFO_H263:
						case Session.CODEC_INFO_H263_ARIA:
						case Session.CODEC_INFO_H264_ARIA:
						case Session.CODEC_INFO_H264:
							// The first argument is 1 for the H.263 codecs and 2 for the H.264
							// codecs.
							if(videoCodec == Session.CODEC_INFO_H263 ||
							   videoCodec == Session.CODEC_INFO_H263_ARIA) {
								compressSize = FFmpeg.compressFrame(1,
													 				data,
													 				previewWidth, 
													 				previewHeight, 
													 				compressBuffer,
													 				12,
																	isFrontCamera);
							}
							else {
								if(isCCTV) {
									compressSize = FFmpeg.compressFrame(2,
																		data,
																		previewWidth, 
																		previewHeight, 
								 										compressBuffer,
								 										23,
																		isFrontCamera);
								}
								else {
									compressSize = FFmpeg.compressFrame(2,
																		data,
																		previewWidth, 
																		previewHeight, 
					 													compressBuffer,
					 													12,
																		isFrontCamera);
								}
							}
							
							if(compressSize > 0) {
								if(videoCodec == Session.CODEC_INFO_H263_ARIA ||
								   videoCodec == Session.CODEC_INFO_H264_ARIA) {
									// ARIA works on 16-byte blocks, so pad the frame up to a multiple of 16
									int nRemain = compressSize % 16;
									if(nRemain > 0)
										compressSize = compressSize + 16 - nRemain;
									byte[] temp = new byte[compressSize];
									byte[] encryptData = new byte[compressSize];
									// Encryption runs on copies, and the result is written back
									// into compressBuffer in place.
									System.arraycopy(compressBuffer, 0, temp, 0, compressSize);
									
									Aria.encrypt(temp, encryptData, compressSize);
									System.arraycopy(encryptData, 0, compressBuffer, 0, compressSize);
								}
								
								Log.i("EVERYTALK", "Compressed Video Packet Size : " + compressSize);
						
								makeCount++;
							}
							else 
								Log.i("EVERYTALK", "Compressed Video Size = " + compressSize);								

							break;
						}
					}
					camera.addCallbackBuffer(data);
				}
			});
			
			isSetCamera = true;
			}				
		}
	}
	
	
	/**
	 * Picks the size whose aspect ratio is within 0.1 of w/h and whose height is closest to h. For
	 * a 352x288 target (ratio 1.222), 640x480 (ratio 1.333) is skipped because it differs by
	 * 0.111. Returns null only for a null or empty list.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        if (sizes == null) return null;

        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) { // 위에서 만족되는 optimalSize가 없으면 밑에서 반복문을 돌려 optimalSize를 찾음
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
	
	public void setZoom(int zoomValue) {
		if(camera != null) {
			Camera.Parameters param = camera.getParameters();
			
			// Integer division: 25 gives 2, and -5 gives 0. A step is undone if it pushes zoom
			// above getMaxZoom or below 0, so zoom stays in that range.
			zoomValue /= 10;
			if(param.isZoomSupported()) {
				zoom += zoomValue;
				if(zoom > 0) {
					if(zoom > param.getMaxZoom())
						zoom -= zoomValue;
				}
				else if(zoom < 0)
					zoom -= zoomValue;
				
				param.setZoom(zoom);
				
				camera.setParameters(param);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void changeCamera() {
		// setCamera is called directly because restarting the camera does not trigger
		// surfaceChanged.
		isFrontCamera = !isFrontCamera;
		if(isFrontCamera)
			startCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		else
			startCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		
		setCamera();
	}
	
	// With ARIA security on, plain codecs are switched to their encrypted variants
	private int getVideoCodec() {
		// Codecs other than plain H.263 and H.264 are returned unchanged, even when ARIA is on.
		int codecValue = session.sessionInfo.videoCodec;
		
		if(sipService.streamInfo.isAriaSecurity) {
			switch(codecValue) {
				case Session.CODEC_INFO_H263:
					codecValue = Session.CODEC_INFO_H263_ARIA;
					break;
					
				case Session.CODEC_INFO_H264:
					codecValue = Session.CODEC_INFO_H264_ARIA;
					break;
			}
		}
		
		return codecValue;
	}
	
	
	
}
