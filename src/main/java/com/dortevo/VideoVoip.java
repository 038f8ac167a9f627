/*
 * Shows a video call in a floating overlay window and drives everything in it: a small self-view
 * the user can drag, pinch-to-zoom passed to the call manager's camera, a volume-booster slider,
 * and a call-duration counter. The constructor inflates the layout, adds it to the WindowManager,
 * wires the touch listeners, computes sizes from the display width and starts hidden.
 * showVideoLayout and hideVideoLayout post to the service's main looper to toggle visibility and
 * the duration timer, and showVideoLayout requires callManager.session to be set. The slider
 * listeners share volPos, isSpeaker and volTimer, and read and write the booster factor through
 * Session's static speaker or mic values. close removes the overlay from the window.
 */
package com.dortevo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class VideoVoip 
{
	public LinearLayout videoLayout;
	public FrameLayout bgView;
	public FrameLayout othersView;
	public FrameLayout myView;
	public FrameLayout alphaView;
	public FrameLayout statusView;
	
	private TextView statusSession;
	private TextView statusTime;
	
	private WindowManager windowManager;
	
	private SipStackService sipService;
	
	// 드래그 시작 시 터치 좌표
	private float START_X, START_Y;
	
	// Timer task for video call counter management
	private TimerTask task;
	// Timer for video call counter  
	private Timer timer;
	// Limits for the small view position
	private int MAX_X=-1;
	/**
	 * Both limits stay -1 until the constructor sets them to the large size minus the small size;
	 * optimizePosition clamps posX and posY against them.
	 */
	private int MAX_Y=-1;
	// 터치 인식표시
	private boolean isViewTouch = false;
	// 윈도우창의 좌표 설정
	private int posX = 0;
	private int posY = 0;
	// 윈도우창의 좌표 설정
	private int beforeX = 0;
	/**
	 * Margins last applied to the self-view child; chkTouchInside adds them to the container's
	 * screen position so hit tests follow the dragged view.
	 */
	private int beforeY = 0;
	// 모드 상태
	private int mode;
	private static final int NONE = 0;
	// 드래그 모드
    private static final int DRAG = 2;
    // 멀티터치 모드
    private static final int ZOOM = 1;
    // 터치간 거리
    private float oldDist;
    
    // 드래그 시작 시 위치
    private int PREV_X = posX;
    /**
     * Drag origin, reset from posX and posY on each ACTION_DOWN that lands inside the self-view,
     * so each drag continues from where the last one ended.
     */
    private int PREV_Y = posY;
	
	private ImageView volumeSpeaker,volumeMic,volumeBg,volumeCenter,volumeBar;
	
	/**
	 * Slider position in pixels, shared by the touch listener and setVolumePos; volPos divided by
	 * one step gives the booster factor.
	 */
	private int volPos;
	
	/**
	 * Chooses whether setVolumeBooster and getVolumeBooster use Session's speaker value or its mic
	 * value.
	 */
	private boolean isSpeaker;
	private boolean isSpeakerPressed = false;
	private boolean isMicPressed = false;
	
	private int timerCount = 0;
	private boolean isShown =false;
	
	private View.OnTouchListener volumeTouchListener =  new View.OnTouchListener() {
		// Variable for x coordinate when touched
		private int x_start;
		// Variable for previous x coordinate when touched
		private int x_prev;
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Touches are ignored while the service is not started or blackView is showing, but
			// true is still returned, so the event is consumed either way.
			if(	sipService.getServiceStarted() 
					&& !sipService.blackView.getIsShow())
			{
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN: 
						Vibrator v = (Vibrator) sipService.getSystemService(Context.VIBRATOR_SERVICE);
						long[] pattern = {200, 50};
						// Pattern {200, 50} with repeat -1 waits 200 ms, then vibrates 50 ms once.
						v.vibrate(pattern, -1);
						
						x_start=(int)event.getRawX(); 
						// The volPos at touch-down is kept, so each MOVE sets an absolute position
						// from the start value plus the finger's raw x delta.
						x_prev= volPos; 
						break;
				  
					case MotionEvent.ACTION_MOVE:
						volPos=x_prev+(int)event.getRawX()-x_start; 
						
						TypedValue outValue = new TypedValue();
					    sipService.getResources().getValue(R.dimen.volume_booster_step, outValue, true);
					    float volInt = outValue.getFloat();    
					    int volBasic = 24;
					    // The range is scaled by the volume_booster_step dimension: with a value
					    // of 1.5, volStep is 36 px and the maximum is 360 px, i.e. factors 1.0 to
					    // 10.0, since 240 is ten times 24.
					    int volStep = (int)(volBasic*volInt);
					    int volMax = 240;
						// At or below one step the factor is pinned to 1.0, and setVolumePos
						// redraws the gauge from that stored value.
						if( volPos  <=  volStep ){
							volPos = volStep;
							setVolumeBooster(1.0f);
							setVolumePos();
						} else if ( volPos  >= (int)(volMax*volInt) ){
							volPos = (int)(volMax*volInt);
							setVolumeBooster(10.0f);
							setVolumePos();
						} else if ( volPos  >  volumeBg.getWidth() - volumeBar.getWidth() ){
							volPos = volumeBg.getWidth() - volumeBar.getWidth();
						}else{
							volumeCenter.setLayoutParams(new FrameLayout.LayoutParams(volPos, volumeCenter.getHeight()) );
							volumeCenter.invalidate();
							
							FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)view.getLayoutParams();
							param.leftMargin = volPos;
							volumeBar.setLayoutParams(param);
							volumeBar.invalidate();
													
							// Example: volPos 90 with volStep 36 gives a factor of 2.5.
							float volResult = (float)volPos/(float)volStep;
							setVolumeBooster(volResult);
							showVolumeBooster(true);
						}
					break; 
				  
					case MotionEvent.ACTION_UP:
						showVolumeBooster(true);
					break; 
				} 
			}
			
			return true;
		}
	};
	
	private void setVolumeBooster(float volume){
		if(isSpeaker){
			Session.setVolSpeakerBooster(volume);
		}
		else{
			Session.setVolMicBooster(volume);
		}			
	}
	
	private float getVolumeBooster(){
		if(isSpeaker){
			return Session.getVolSpeakerBooster();
		}
		else{
			return Session.getVolMicBooster();
		}
	}
	
	/**
	 * Posts to the main thread and rebuilds volPos from the stored booster, so the gauge shows
	 * Session's value rather than the raw finger position; a factor of 2.5 with a 36 px step gives
	 * 90 px. The gauge image changes with isSpeaker.
	 */
	private void setVolumePos(){
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				float curVol = getVolumeBooster();
				
				TypedValue outValue = new TypedValue();
			    sipService.getResources().getValue(R.dimen.volume_booster_step, outValue, true);
			    float volInt = outValue.getFloat();      
			    int volBasic = 24;
			    int volStep = (int)(volBasic*volInt);
			    
			    volPos = (int)(volStep*curVol);
			    if(isSpeaker){
			    	volumeCenter.setImageResource(R.drawable.volume_gauge);	
			    }else{
			    	volumeCenter.setImageResource(R.drawable.volume_gauge_call);
			    }
			    
			    FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)volumeBar.getLayoutParams();
				param.leftMargin = volPos;
				volumeBar.setLayoutParams(param);	
				volumeCenter.setLayoutParams(new FrameLayout.LayoutParams(volPos, volumeCenter.getHeight()) );
				
				volumeBar.invalidate();
				volumeCenter.invalidate();
				
			    volumeBg.setVisibility(View.VISIBLE);
				volumeCenter.setVisibility(View.VISIBLE);
				volumeBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Shows both icons, redraws the gauge only when asked and a session exists, then restarts a
	 * 10-second hide countdown. Each call cancels the previous timer, so every touch gives a fresh
	 * 10 seconds.
	 */
	private void showVolumeBooster(boolean isShow){
		volumeSpeaker.setVisibility(View.VISIBLE);
		volumeMic.setVisibility(View.VISIBLE);
		
		if(isShow && sipService.callManager.session != null){
			setVolumePos();
		}
		
		if(volTimer != null){
			volTimer.cancel();
			volTimer = null;
		}
		 
		volTimer = new Timer();	
		volTask = new TimerTask(){
			@Override
			public void run(){
				Handler h = new Handler(sipService.getMainLooper());
				
				h.post(new Runnable(){
					@Override
					public void run(){
						volumeMic.setImageResource(R.drawable.icon_volum_mike);
						volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
						volumeBg.setVisibility(View.INVISIBLE);
						volumeCenter.setVisibility(View.INVISIBLE);
						volumeBar.setVisibility(View.INVISIBLE);
						
						if(volTimer!=null){
							volTimer.cancel();
							volTimer = null;
						}
					}
				});
			}
		};
		// The first run comes after 10000 ms; the posted runnable cancels volTimer, so the 1000 ms
		// repeats stop once it has run.
		volTimer.schedule(volTask, 10000, 1000);
	}
	
	/**
	 * Resets only the icon of the button not selected and hides the gauge; btnTouchListner then
	 * sets the touched button's pressed icon through resId.
	 */
	private void hideVolumeBooster(){
		if(isSpeaker){
			volumeMic.setImageResource(R.drawable.icon_volum_mike);
		}else{
			volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
		}
		volumeBg.setVisibility(View.INVISIBLE);
		volumeCenter.setVisibility(View.INVISIBLE);
		volumeBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * On ACTION_DOWN the touched button's pressed flag toggles, the other button's flag clears and
	 * isSpeaker follows the button. On ACTION_UP the gauge is shown if the flag is now set,
	 * otherwise both icons reset and the gauge hides. Example: the first speaker tap shows a toast
	 * and the gauge; a second tap hides it.
	 */
	private View.OnTouchListener btnTouchListner = new View.OnTouchListener() {
		@SuppressWarnings("deprecation")
		public boolean onTouch(View v, MotionEvent event) {
			ImageView cv = (ImageView) v;
			int resId = 0;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch(cv.getId()){
				case R.id.volbooster_speaker:
					resId = R.drawable.icon_volum_speaker_p;
					isSpeaker = true;
					isSpeakerPressed = !isSpeakerPressed;
					isMicPressed = false;
					if(isSpeakerPressed == true){
						Toast.makeText(sipService, sipService.getString(R.string.txt_volume_booster_speaker),Toast.LENGTH_SHORT).show();	
					}
					hideVolumeBooster();
				break;
				case R.id.volbooster_mic:
					resId = R.drawable.icon_volum_mike_p;
					isSpeaker = false;
					isMicPressed = !isMicPressed;
					isSpeakerPressed = false;
					if(isMicPressed == true){
						Toast.makeText(sipService, sipService.getString(R.string.txt_volume_booster_mic),Toast.LENGTH_SHORT).show();
					}
					hideVolumeBooster();
				break;
				} 
			break;
			
			case MotionEvent.ACTION_UP:
				switch(cv.getId()){
					case R.id.volbooster_speaker:
						if(isSpeakerPressed){
							showVolumeBooster(true);
						}else{
							volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
							volumeMic.setImageResource(R.drawable.icon_volum_mike);
							volumeBg.setVisibility(View.INVISIBLE);
							volumeCenter.setVisibility(View.INVISIBLE);
							volumeBar.setVisibility(View.INVISIBLE);
						}
					break;
					case R.id.volbooster_mic:
						if(isMicPressed){
							showVolumeBooster(true);
						}else{
							volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
							volumeMic.setImageResource(R.drawable.icon_volum_mike);
							volumeBg.setVisibility(View.INVISIBLE);
							volumeCenter.setVisibility(View.INVISIBLE);
							volumeBar.setVisibility(View.INVISIBLE);
						}
					break;
				} 
			break;
			} 
			
			// resId is set only on ACTION_DOWN, so the pressed icon is applied there; the
			// ACTION_UP branches reset icons themselves.
			if(resId != 0){
				cv.setImageResource(resId);
				cv.invalidate();
			}
			
			return true;
		}
	};
	// Touch listener working when user touches the screen
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		/* Event function called when touched
		 * (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Action based on the type of event
			switch(event.getAction() & MotionEvent.ACTION_MASK)
			{
				// A second finger starts ZOOM only if the two fingers are more than 10 px apart;
				// closer, mode is left unchanged.
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					if (oldDist > 10f) 
		            {
		                mode = ZOOM;
		            }
					break;

				case MotionEvent.ACTION_DOWN: // When the user just touches
					Log.i("EVERYTALK","OnTouchListener");
					// Dragging starts only when the first touch falls inside the self-view's
					// current rectangle.
					isViewTouch = chkTouchInside(myView,(int)event.getRawX(),(int)event.getRawY());
					if (isViewTouch)
					{	
						START_X = event.getRawX();
						START_Y = event.getRawY();
						PREV_X = posX;
						PREV_Y = posY;
						mode = DRAG;
					}
					break;
		
				case MotionEvent.ACTION_POINTER_UP: // When the user stops touching					
					mode = NONE;
					break;
				case MotionEvent.ACTION_UP:					
					mode = NONE;
					break;   
		
				case MotionEvent.ACTION_MOVE:
		            // Example: touch-down at raw (100, 200) with PREV at (0, 0), then a move to
		            // (150, 260), gives posX 50 and posY 60 before clamping.
		            if (mode == DRAG && isViewTouch) 
		            { // If the user is dragging
						// Calculate the moved distance
						int x = (int) (event.getRawX() - START_X);
						int y = (int) (event.getRawY() - START_Y);
						// Calculate the new position of the window
					
						posX = PREV_X + x;
						posY = PREV_Y + y;
								
						// If the new position is off the display, block it
						optimizePosition();
									
						// Set the changed location
						myParams.leftMargin = beforeX = posX;
						// The clamped margins are stored in beforeX and beforeY, so the next
						// touch-down hit test uses the moved position.
						myParams.topMargin = beforeY = posY;
					
						myParams.width = smallWidth;
						myParams. height = smallHeight;
			
						// Re-display of layout container for the dragged position of the window
						myView.getChildAt(0).setLayoutParams(myParams);
					}
					else if (mode == ZOOM) 
	                { // If the user is multi-touching 
	                    if(event.getPointerCount()>=2)
						{ 
							// Get the distance between the two touch points
							float newDist = spacing(event);
							// Calculate gap to old value
							int z =(int)(newDist - oldDist);
							// z is the change in finger spacing in pixels since the last move,
							// positive when the fingers spread; oldDist is then updated, so each
							// call passes only the step since the previous one.
							sipService.callManager.setZoomCamera(z);
							oldDist = newDist;	
						}
	                }
					break;
			}
			return true;
		}
	};
	
	private AlphaAnimation alpha;
	
	/**
	 * Self-view is one third of the display width, with height 11/9 of that; the large view is
	 * full width.
	 */
	private int smallWidth, smallHeight;
	private int largeWidth, largeHeight;
	   
	private FrameLayout.LayoutParams myParams;
	private FrameLayout.LayoutParams othersParams;
	
	private TimerTask volTask;
	private Timer volTimer;
	
	/**
	 * Order matters: the layout is inflated and added to the window before its children are looked
	 * up and wired, and sizes are computed before hideVideoLayout. The overlay fills the width,
	 * wraps its height, takes no key focus, keeps the screen on and can show over the lock screen.
	 */
	public VideoVoip(SipStackService sipService, WindowManager wm)
	{
		// Call service setup
		this.sipService = sipService;
		this.windowManager = wm;
		
		videoLayout = (LinearLayout)((LayoutInflater) sipService.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.videovoip, null);
		
		bgView = (FrameLayout)videoLayout.findViewById(R.id.frameLayout0); // video view
		othersView = (FrameLayout)videoLayout.findViewById(R.id.frameLayout1); // video view
		myView = (FrameLayout)videoLayout.findViewById(R.id.frameLayout2); // video view
		alphaView = (FrameLayout)videoLayout.findViewById(R.id.frameLayout3);
		statusSession = (TextView)videoLayout.findViewById(R.id.textView1);
		statusTime = (TextView)videoLayout.findViewById(R.id.textView2);
		
		videoLayout.setOnTouchListener(touchListener);
		
		// Create window layout parameters
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 
				PixelFormat.TRANSLUCENT);           	
		
		params.gravity = Gravity.NO_GRAVITY | Gravity.TOP | Gravity.LEFT;
		// The overlay stays attached from here on, even while hidden; only close removes it.
		windowManager.addView(videoLayout,params);
		
		statusView = (FrameLayout) videoLayout.findViewById(R.id.statusFrame);
        volumeSpeaker = (ImageView) videoLayout.findViewById(R.id.volbooster_speaker);
        volumeSpeaker.setOnTouchListener(btnTouchListner);
        volumeMic = (ImageView) videoLayout.findViewById(R.id.volbooster_mic);
        volumeMic.setOnTouchListener(btnTouchListner);
        volumeBg = (ImageView) videoLayout.findViewById(R.id.volbooster_bg);
        volumeCenter = (ImageView) videoLayout.findViewById(R.id.volbooster_center);
        volumeBar = (ImageView) videoLayout.findViewById(R.id.volbooster_bar);
 
        statusView.post(new Runnable() { 
	    // Posted so that layout is done before getHitRect() is called
		    public void run() {    
		        Rect r = new Rect();    
		        volumeBar.getHitRect(r);   
		        r.bottom += 200;    
		        r.top -= 200;    
		        r.left -= 200;  
		        r.right += 200;   
		          
		        TouchDelegate touchDelegate = new TouchDelegate(r, volumeBar);    
		        // The hit rectangle for the volume bar    
		        if (View.class.isInstance(volumeBar.getParent())) {    
		            // 소유하고있는 View가 인스턴스 인가 물어보는것인데요.   
		        	((View) volumeBar.getParent()).setTouchDelegate(touchDelegate);    
		            // 부모View를 detouchDelegate의 setTouchDelegate로 set 해라     
		        }
	    	}   
		});
        // The hit rectangle handed to the TouchDelegate is the bar's own rect enlarged by 200 px
        // on every side; touches in that area are forwarded to the bar.
        volumeBar.setOnTouchListener(volumeTouchListener);
        
        hideVolumeBooster();
        
        // Size setup
        DisplayMetrics metri = new DisplayMetrics();
        sipService.wm.getDefaultDisplay().getMetrics(metri);
        // Example at 1080 px wide: small is 360 by 440, large is 1080 by 1320, or 1080 by 1440 in
        // CCTV mode.
        smallWidth = 1 * metri.widthPixels / 3;
        smallHeight = 11 * smallWidth / 9;   
        largeWidth = metri.widthPixels;
        if(_Phone._getIsCCTV()){
        	largeHeight = 4* metri.widthPixels / 3;
        }else{
        	largeHeight = 11* metri.widthPixels / 9;
        }
		
		myParams = new FrameLayout.LayoutParams(smallWidth, smallHeight);
		myParams.setMargins(0,0,0,0);
		
		othersParams = new FrameLayout.LayoutParams(largeWidth,largeHeight);
		othersParams.setMargins(0,0,0,0);
		
		// With the 1080 px example outside CCTV mode, MAX_X is 720 and MAX_Y is 880.
		MAX_X = largeWidth - smallWidth;
		MAX_Y = largeHeight - smallHeight;
    
		// Fades alphaView from opaque to transparent over 2 seconds; fillAfter keeps it
		// transparent after the animation ends.
		alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(2000);
		alpha.setFillAfter(true);
	 
		hideVideoLayout();
	}
	
	// optimize Display
	public void optimizePosition() 
	{
		// Upper bounds are applied before lower ones, so a negative limit still leaves the
		// position at 0.
		if (posX > MAX_X) posX = MAX_X;
		if (posY > MAX_Y) posY = MAX_Y;
		if (posX < 0) 	posX = 0;
		if (posY < 0) 	posY = 0;
	}
	
	// Touch check event
	private boolean chkTouchInside(View v, int aX, int aY) 
	{
		// The rectangle is the container's screen position plus the child's margins, sized
		// smallWidth by smallHeight, with its edges counted as inside.
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		xy[0] += beforeX;
		xy[1] += beforeY;
		return ((aX >= xy[0]) && 
				(aX <= xy[0] + smallWidth)	&& 
				(aY >= xy[1]) && 
				(aY <= xy[1] + smallHeight)); 
	}
	// After touch event detect distance between touch point
	private float spacing(MotionEvent event) 
	{
	    // Reads pointer indices 0 and 1, so it must only run while two pointers are down; both
	    // callers keep to that.
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}
   
	
	/**
	 * Posted to the main thread; it hides the overlay and stops the duration counter but leaves
	 * the window attached.
	 */
	public void hideVideoLayout(){
		Handler h = new Handler(sipService.getMainLooper());
		
		h.post(new Runnable(){
			@Override
			public void run(){
				isShown = false;
		 
				videoLayout.setVisibility(View.INVISIBLE);
				
				if(timer != null){
					timer.cancel();
					timer = null;
				}
			}
		});
 	}
 
 	// video 통화 화면을 보여줍니다. 
 	public void showVideoLayout()
 	{
 		Handler h = new Handler(sipService.getMainLooper());
 	  
 		h.post(new Runnable(){
 			@Override		
 			public void run()
 			{ 
 			// 레이아웃 크기를 설정하고 통화 타이머를 시작한 뒤
 			// alphaView 애니매이션을 실행시켜 줍니다.   
 			 
 				isShown = true;
		 
 				// 애니메이션 시작 전 alphaView를 불투명하게 되돌립니다. 
 				alphaView.setAlpha(1.0f);
		 
 				// Shows the booster icons and starts their 10-second hide timer without redrawing
 				// the gauge.
 				showVolumeBooster(false);
			  
 				DisplayMetrics metri = new DisplayMetrics();
 				sipService.wm.getDefaultDisplay().getMetrics(metri);
		
 				largeWidth = metri.widthPixels;
 				// In CCTV mode the self-view child also gets the full-size params; otherwise it
 				// keeps the small draggable params.
 				if(_Phone._getIsCCTV()){
 					largeHeight = 4 * metri.widthPixels / 3;
 					othersParams = new FrameLayout.LayoutParams(largeWidth, largeHeight);
 					othersParams.setMargins(0, 0, 0, 0);	
 					bgView.setLayoutParams(othersParams);   	    			
 					othersView.setLayoutParams(othersParams);
 					alphaView.setLayoutParams(othersParams);
 					myView.getChildAt(0).setLayoutParams(othersParams);
 				}else{
 					
 					largeHeight = 11* metri.widthPixels / 9; 
 					othersParams = new FrameLayout.LayoutParams(largeWidth, largeHeight);
 					othersParams.setMargins(0, 0, 0, 0);	
 					bgView.setLayoutParams(othersParams);   	    			
 					othersView.setLayoutParams(othersParams);
 					alphaView.setLayoutParams(othersParams);
 					myView.getChildAt(0).setLayoutParams(myParams);
 				}
 				
 				othersView.getChildAt(0).setLayoutParams(othersParams);
		
 				String name;
 				// For callType "O" the called number is shown, with a leading '#' removed;
 				// otherwise the caller's number is looked up.
 				if (sipService.callManager.session.sessionInfo.callType.equals("O")) // if I am the caller
 				{
 					String no = sipService.callManager.session.sessionInfo.calledNumber;
 					if (no.charAt(0) == '#') no = no.substring(1);
 					name = Util.getUserName(sipService, no);
 				}
 				else
 				{
 					String no = sipService.callManager.session.sessionInfo.callerTelNo;
 					name = Util.getUserName(sipService, no);
 				}
		
 				if(_Phone._getIsCCTV()){
 					statusSession.setText("Mobile CCTV");
 				}
 				else{
 					statusSession.setText(  sipService.getResources().getString(R.string.status_partner) + name);
 				}
		   
 				if(timer != null){
 					timer.cancel();
 					timer = null;
 				}
		   
 				// The counter restarts at zero. Ticks fire after 1 s and then every 1 s, and each
 				// one posts the increment and display to the main thread, so timerCount is changed
 				// only there.
 				timerCount = 0;
		   
 				timer = new Timer();
 				task = new TimerTask(){ 
 					@Override		
 					public void run() 
 					{
 						Handler h = new Handler(sipService.getMainLooper());
						
 						h.post(new Runnable(){
 							@Override
 							public void run(){
 								displayTime(++timerCount);
 							}
 						});
 					}
 				};
		  
 				timer.schedule(task, 1000, 1000);
		  
 				videoLayout.setVisibility(View.VISIBLE);
 				alphaView.startAnimation(alpha);
 			}
 		});
 	}
 	
 	public boolean getIsShowVideoLayout(){
 		return isShown;
 	}
	 
 	/**
 	 * Re-applies the stored small and large params to both video children and replays the fade.
 	 */
 	public void changeVideo(){
		myView.getChildAt(0).setLayoutParams(myParams);
		othersView.getChildAt(0).setLayoutParams(othersParams);
		alphaView.startAnimation(alpha);
	 } 
	 
	 /**
	  * videoLayout is set to null after removal, so a second call does not remove it again.
	  */
	 public void close() 
	 {
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(videoLayout != null){
			windowManager.removeView(videoLayout);
			videoLayout = null;
		}
	 }
	 
	 private void displayTime(int count){
		 String duTime = Util.cySecTime(count);
		 // The first three characters of the formatted time are dropped before it is appended to
		 // the status label.
		 this.statusTime.setText( sipService.getResources().getString(R.string.status_time) + duTime.substring(3));
	 }
}
