/*
 * Runs as a long-lived Android service that hosts a native SIP stack with two registrations, one
 * toward a PBX server and one toward a push-to-talk server, and keeps them going as the network
 * changes. A 2-second timer drives the flow: it finds the device IP, reloads options from the
 * local database, asks an auth server for credentials through PnpUser, and onPnpResponse then
 * calls onStack to create both native stacks. Network changes or failures call initService, which
 * tears the stacks down through offStack. SIP events reach onSipMessage, which updates the
 * registration flags and hands call events to CallManager. Hardware PTT keys, a Bluetooth control
 * module, a proximity sensor, fused location and keep-alive alarms or timers feed the same shared
 * state and the ongoing notification.
 */
package com.dortevo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SipStackService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, SensorEventListener {

	/**
	 * Tag for the class's Log.i calls; DEBUG is a true constant, so each log line guarded by it
	 * runs.
	 */
	public static final String TAG = "EVERYTALK";
	public static final boolean DEBUG = true;
	
	public static final String TOAST = "toast";
    // Message types sent from the BluetoothControl handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final String DEVICE_NAME = "device_name";
    
    /**
     * Values carried in the REGINFO extra of the com.dortevo.regMessage broadcast that
     * broadcastRegInfo sends; the ISPTT extra tells which server they concern.
     */
    public static final int INFO_REG_OK = 1;
    public static final int INFO_REG_FORBIDDEN = 2;
    public static final int INFO_REG_NOTFOUND = 3;
    public static final int INFO_UNREG_OK = 4;
    
    public static final int SOFT_PTT_BTN_RELEASE = 0;
    public static final int SOFT_PTT_BTN_PUSH = 1;
    
    /**
     * Broadcast actions sent by hardware push-to-talk and side keys on particular handsets;
     * onCreate registers BTReceiver for each, and the receiver turns them into
     * callManager.pttKeyPush calls.
     */
    private static final String RUNBO_PTT_KEY_PRESS = "com.runbo.ptt.intercom";
    private static final String RUNBO_PTT_KEY_RELEASE = "com.runbo.ptt.intercom.close";
    private static final String RUNBO_SOS_KEY_DOWN = "com.tintele.ltd.sos";
    private static final String RUNBO_ET_KEY_DOWN = "com.android.network.intercom";
    private static final String RUNBO_ET_KEY_UP = "com.android.network.intercom.close";
    private static final String MERCURY_PTT_PRESS = "com.dortevo.android.keyevent.KEY_PTT_PRESS";
    private static final String MERCURY_PTT_RELEASE = "com.dortevo.android.keyevent.KEY_PTT_RELEASE";
    
    private static final byte[] PTT_ON = new byte[] {0x01, (byte)0xCD, (byte)0xFF, (byte)0xCD, 0x01, 0x00, 0x00};
    private static final byte[] PTT_OFF = new byte[] {0x01, (byte)0xCD, (byte)0xFF, (byte)0xCD, 0x01, 0x01, 0x00};
    private static final byte[] BATTERY_LOW = new byte[] {0x01, (byte)0xCD, (byte)0xFF, (byte)0xCD, 0x01, 0x02, 0x00};
    private static final byte[] BATTERY_FULL = new byte[] {0x01, (byte)0xCD, (byte)0xFF, (byte)0xCD, 0x01, 0x03, 0x00};
    
	/**
	 * Registration, channel and media settings shared by the timer task, onPnpResponse, onStack
	 * and other components that hold this service; onCreate creates them before anything reads
	 * them.
	 */
	public RegInformation regInfo;
	public ChannelInfo chInfo;
	public StreamInfo streamInfo;

	/**
	 * Option flags: onCreate sets defaults and then calls loadOptionTable, which overwrites them
	 * whenever the option table has a row.
	 */
	public boolean isCallReject;
	public boolean isLocationInfo;
	public boolean isProximityMode;
	public boolean isChannelSoundEffect;
	public boolean isPttkeySoundEffect;
	/**
	 * Chosen PTT key method, one of the PTT_KEY_* values; pttKeyReceiver checks it for
	 * PTT_KEY_MEDIA_BUTTON to treat toggle intents specially.
	 */
	public int pttKeyMethod;
	
	/**
	 * REG_ACTION_* values share the numbers 0 to 4 with REG_STATUS_*, so the status constants
	 * passed to setSipIndicator land on the matching action case; for example REG_STATUS_PTTONLY
	 * (3) selects the REG_ACTION_PTT icon and text.
	 */
	public static final int REG_ACTION_STOP = 0;
	public static final int REG_ACTION_START = 1;
	public static final int REG_ACTION_PBX = 2;
	public static final int REG_ACTION_PTT = 3;
	public static final int REG_ACTION_ALL = 4;
	
	public static final int REG_STATUS_STOP = 0;
	public static final int REG_STATUS_START = 1;
	public static final int REG_STATUS_PBXONLY = 2;
	public static final int REG_STATUS_PTTONLY = 3;
	public static final int REG_STATUS_ALL = 4;
	
	public static final int PTT_KEY_SOFT_BUTTON = 0;
	public static final int PTT_KEY_VOLUME_UP = 1;
	public static final int PTT_KEY_VOLUME_DOWN = 2;
	public static final int PTT_KEY_PTT_ONLY = 3;
	public static final int PTT_KEY_MEDIA_BUTTON = 4;
	public static final int PTT_BTN_NONE = 0;
	public static final int PTT_BTN_DOWN = 1;
	
	/**
	 * Event codes passed as the type argument of onSipMessage; only the registration, restart and
	 * PTT inform codes are handled there, and every other code is forwarded to CallManager's PTT
	 * or PBX handler.
	 */
	public static final int MSG_RECV_INVITE = 1;
	public static final int MSG_RESEND_INVITE = 2;
	public static final int MSG_RECV_NOANSWER = 3;
	public static final int MSG_RECV_100MSG = 4;
	public static final int MSG_RECV_180MSG = 5;
	public static final int MSG_RECV_CANCEL = 6;
	public static final int MSG_RECV_BYE = 7;
	public static final int MSG_RECV_INFOMSG = 8;
	public static final int MSG_RECV_SMS = 9;
	public static final int MSG_RECV_REGISTEROK = 10;
	public static final int MSG_RECV_200SDP = 11;
	public static final int MSG_RECV_200CANCEL = 12;
	public static final int MSG_RECV_200BYE = 13;
	public static final int MSG_RECV_200INFO = 14;
	public static final int MSG_RECV_200SMS = 15;
	public static final int MSG_RECV_487CANCEL = 16;
	public static final int MSG_RECV_REGISTER_FAIL_403 = 17;
	public static final int MSG_RECV_REGISTER_FAIL_404 = 18;
	public static final int MSG_RECV_ACK = 19;
	public static final int MSG_RECV_SUBSCRIPTION = 20;
	public static final int MSG_RECV_CALLBUSY = 21;
	public static final int MSG_RECV_480 = 22;
	public static final int MSG_RECV_INVITE_DURING_CALLING = 23;
	public static final int MSG_RECV_INFO = 24;
	public static final int MSG_RECV_REINVITE = 25;
	public static final int MSG_REFER_202_ANSWER = 26;
	public static final int MSG_REFER_NOTIFY_ANSWER = 27;
	public static final int MSG_RECV_REGISTER_401 = 28;
	public static final int MSG_RECV_PTTGROUP = 29;
	public static final int MSG_RECV_UNREGISTER_OK = 30;
	public static final int MSG_RECV_INVITE_FAIL_403 = 31;
	public static final int MSG_RECV_INVITE_FAIL_404 = 32;
	public static final int MSG_RECV_SMS_FAIL_404 = 33;
	public static final int MSG_RECV_FILEREQUEST = 34;
	public static final int MSG_RECV_FILERESPONSE = 35;
	public static final int MSG_RECV_183MSG = 36;
	public static final int MSG_RECV_VMS_WAITING = 37;
	public static final int MSG_RECV_PTTREJECT = 38;
	public static final int MSG_RECV_PRIMARY_PTTINFORM_ON = 39;
	public static final int MSG_RECV_SECONDARY_PTTINFORM_ON = 40;
	public static final int MSG_RECV_PRIMARY_PTTINFORM_OFF = 41;
	public static final int MSG_RECV_SECONDARY_PTTINFORM_OFF = 42;
	public static final int MSG_RECV_480_DROP = 43;
	public static final int MSG_RECV_481_DENY = 44;
	public static final int MSG_RECV_FILENOTEXIST = 45;
	public static final int MSG_RECV_GROUPMEMBER = 46;
	public static final int MSG_RECV_422MSG = 47;
	public static final int MSG_RECV_GROUP_REFRESH = 48;
	public static final int MSG_RECV_PTTRESTART = 49;
	public static final int MSG_RECV_406 = 50;
	public static final int MSG_RECV_HOLD = 51;
	public static final int MSG_RECV_RELEASE = 52;
	public static final int MSG_RECV_RESPONSE_YES = 53;
	public static final int MSG_RECV_RESPONSE_NO = 54;
	public static final int MSG_RECV_INTERCEPT = 55;
	
	public static final int MSG_SEND_SMS = 90;
	
	/**
	 * Separate numeric block from the list above; these codes, like MSG_SEND_SMS, are not named in
	 * onSipMessage's switch and so fall to its forwarding branch.
	 */
	public static final int MSG_RECV_ECM = 61;
	public static final int MSG_RECV_200ECM = 62;
	public static final int MSG_RECV_CCM_JOIN_REQUEST = 63;
	
	/**
	 * onSipMessage breaks out for these four codes without forwarding them.
	 */
	public static final int MSG_RECV_INFORM_PRIMARY_PTT_OFF = 71;
	public static final int MSG_RECV_INFORM_SECONDARY_PTT_OFF = 72;
	public static final int MSG_RECV_INFORM_PRIMARY_PTT_ON = 73;
	public static final int MSG_RECV_INFORM_SECONDARY_PTT_ON = 74;

	/**
	 * Addressing and credentials for the two SIP registrations: the auth server used for the PNP
	 * request, the PBX and PTT servers learned from the PNP response, and the local ports each
	 * native stack is given.
	 */
	public class RegInformation
	{
		public String authServerIp;
		
		public String myTelNo;
		public String myName;
		
		public String pbxRegPass;
		public String pttRegPass;
		
		public String myIp;
		
		public String pbxServerIp;
		public String pttServerIp;
		
		public int authServerPort;
		
		public int pbxServerPort;
		public int pttServerPort;
		
		public int myAuthPort;
		public int myPbxPort;
		public int myPttPort;
		
		public int pbxExpire;
		public int pttExpire;
		
		public int myAudioPort;
		public int myVideoPort;
		
		public RegInformation()
		{
			authServerIp = "";
			
			myTelNo = "";
			myName = "";
			
			pbxRegPass = "";
			pttRegPass = "";
			
			myIp = "";
			
			pbxServerIp = "";
			pttServerIp = "";
			
			// Server ports stay 0 until onPnpResponse fills them; the auth server port and the
			// local ports are fixed defaults that init leaves alone.
			authServerPort = 5070;
			
			pbxServerPort = 0;
			pttServerPort = 0;
			
			myAuthPort = 5070;
			myPbxPort = 5064;
			myPttPort = 5066;
			
			// Registration expiry passed unchanged to InitSipStack for each stack.
			pbxExpire = 180;
			pttExpire = 180;
			
			myAudioPort = 40000;
			myVideoPort = 20000;
		}
		

		public void setAuthServerIp(String _ip)
		{
			authServerIp = _ip;
		}
		
		public void setAuthInfo(String _telno, String _password)
		{
			myTelNo = _telno;
			
			// PBX Server & PTT Server same Auth ID.
			pbxRegPass = _password;
			pttRegPass = _password;
		}
		
		public void setDisplayName(String _name)
		{
			myName = _name;
		}
		
		public void setMyIp(String _ip)
		{
			myIp = _ip;
		}
		
		/**
		 * Clears identity, credentials and server addresses but keeps the ports, expiry values and
		 * media ports; with myTelNo and pbxRegPass empty, onStack refuses to start until
		 * loadOptionTable and a PNP response refill them.
		 */
		public void init()
		{
			authServerIp = "";
			
			myTelNo = "";
			myName = "";
			
			pbxRegPass = "";
			pttRegPass = "";
			
			myIp = "";
			
			pbxServerIp = "";
			pttServerIp = "";
			
			pbxServerPort = 0;
			pttServerPort = 0;
		}
	}
	
	/**
	 * Channel and video preferences loaded from the option table; defaultChannel is the channel
	 * number enterChannel looks up when there is no previous channel, and isStopChannel blocks
	 * automatic joining.
	 */
	public class ChannelInfo
	{
		public String defaultChannel;
		/**
		 * Copied into isServiceTimerPaused once in onCreate, so the service can start paused.
		 */
		public boolean isServicePaused;
		
		public boolean isFrontCamera;
		public boolean isBluetoothMode;
		public boolean isVideoRecvMode;
		public boolean isVideoSendMode;
		public boolean isVideoLarge;
		public boolean isStopChannel;
		
		public ChannelInfo()
		{
			defaultChannel = "1000";
			isServicePaused = false;
			
			isFrontCamera = false;
			isBluetoothMode = true;
			isVideoRecvMode = true;
			isVideoSendMode = true;
			isVideoLarge = true;
			isStopChannel = false;
		}
	}
	
	/**
	 * Media choices stored as 1-based positions; onStack maps audioCodec 1 to 5, videoCodec 1 to 2
	 * and videoBitrate 1 to 6 onto codec constants and bitrate strings, so the defaults mean G729,
	 * H263 and 512.
	 */
	public class StreamInfo
	{
		public int audioCodec;
		public int videoCodec;
		public int videoBitrate;
		public boolean isAriaSecurity;
		
		public StreamInfo()
		{
			audioCodec = 1;
			videoCodec = 1;
			videoBitrate = 3;
			isAriaSecurity = true;
		}
	};
	
	/**
	 * Reflective handles on AudioManager's media button registration methods, looked up once by
	 * the static block; each stays null when the method is absent.
	 */
	private static Method registerMediaButtonEventReceiver;
    private static Method unregisterMediaButtonEventReceiver;
	
    /**
     * Runs once when the class loads. A failed library load is only logged, and a native method
     * called afterwards then throws UnsatisfiedLinkError.
     */
    static 
	{
        try 
        {
            System.loadLibrary("SipStack");
        } 
        catch (UnsatisfiedLinkError ule) 
        {
            Log.i("EVERYTALK", "Native code SipStack library failed to load.");
        }
        
        initializeRemoteControlRegistrationMethods();
    }
    
    /**
     * Handed out by onBind; clients reach this instance through SipStackServiceBinder.getService.
     */
    private final IBinder binder = new SipStackServiceBinder();
    public CallManager callManager = null;
    public SmsDataInfo smsDataInfo = new SmsDataInfo();
    
    /**
     * serviceTimer runs the 2-second registration loop built in onCreate; it keeps running while
     * paused and simply does nothing on those ticks.
     */
    private TimerTask serviceTask;
	private Timer serviceTimer;
    
	/**
	 * Re-requests the high-priority mobile network every 30 seconds while in LTE mode and not
	 * paused.
	 */
	private TimerTask mobileHPRITask;
	private Timer mobileHPRITimer;
	
    /**
     * Keep-alive timer used instead of alarms on devices where isExactAlarm is false; created by
     * setKeepAliveTimer and nulled when stopped.
     */
    private TimerTask keepAliveTask;
	private Timer keepAliveTimer;
	
	public int cellID = -1;
	
	/**
	 * Partial wake lock, held for 10 seconds per alarm or for the whole stack lifetime on
	 * non-exact-alarm devices; wifiLock is held while the stack runs over Wi-Fi on exact-alarm
	 * devices. offStack releases both.
	 */
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private AudioManager audioManager;
	private TelephonyManager telManager;
	/**
	 * Single broadcast PendingIntent for the keep-alive alarm; the same object is used to set and
	 * to cancel, so AlarmManager.cancel matches it.
	 */
	private PendingIntent alarmPI;
	/**
	 * IMEI when available, else the Wi-Fi MAC; sent as the identity in each PNP request.
	 */
	public String deviceID;
	
	/**
	 * PNP request in flight; closed and recreated on each timer pass that reaches the request
	 * step, and closed after PTT registration succeeds.
	 */
	private PnpUser pnpUser;
	
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothHeadset bluetoothHeadset;
	public BluetoothControl bluetoothControl = null;
	private String connectedDeviceName = null;
	private int bluetoothScoStatus = 0;
	
	/**
	 * Registration state per server, set and cleared in onSipMessage and offStack; the indicators
	 * and getRegStatus read both.
	 */
	public boolean isRegPtt = false;
	public boolean isRegPbx = false;
	
	public boolean isWiFi = false;
	/**
	 * Guards onStack and offStack so that creating and closing the native stacks each happen once
	 * per cycle.
	 */
	public boolean isStackOn = false;
	public boolean isBtControlConnected = false;
	public boolean isBtAudioConnected = false;
	private boolean isBtChargerConnected = false;
	/**
	 * -10000 marks "no reading"; getBtControlChargeLevel turns it into -1 and the status text then
	 * reads Cradle OFF. The handler restores it whenever the control link drops.
	 */
	private int btChargerValue = -10000;
	
	private TimerTask btTask;
	private Timer btTimer;
	
	/**
	 * True after an accepted PNP response. While true the timer calls onStack instead of sending a
	 * new request, and getMobileIp keeps returning the registered address instead of trying the
	 * next one.
	 */
	private boolean isPnpUserOk = false;
	/**
	 * Toast throttles: each counter shows a toast only when it is 0 and wraps from 5 back to 0, so
	 * one toast appears per five rejections in a row.
	 */
	private int unregCountBT = 0;
	private int invalidCountBT = 0;
	/**
	 * Pauses the timer bodies; set by stopService and stopServiceTimer, cleared by restartService,
	 * and read by getRegStatus as the stopped state.
	 */
	private boolean isServiceTimerPaused = false;
	/**
	 * Counts timer ticks while at least one server is registered; only every sixth such tick goes
	 * on to recheck the network address.
	 */
	private int tryTimes = 0;
	
	public boolean isCIF = true;
	
	/**
	 * Overlay views drawn through the WindowManager; onCreate builds them all and onDestroy closes
	 * them.
	 */
	public WindowManager wm;
	public VideoVoip videoVoip;
	public VideoPtt videoPtt;
	public AudioPtt audioPtt;
	public MemberListView memberView;
	public GroupView groupView;
	public ControlMenuPtt controlMenuPtt;
	public ControlMenu controlMenu;
	public BlackView blackView;
	
	/**
	 * Chooses the keep-alive mechanism in onStack: true uses an AlarmManager alarm every 35
	 * seconds, false uses a Timer plus a wake lock held for the whole session.
	 */
	private boolean isExactAlarm;
	
	/**
	 * table is the option table name from the schema; loadOptionTable and
	 * saveLastNetworkInterfaceName open it by that name, while isLTEMode and optionUpdate use the
	 * literal optionset.
	 */
	private DbSchema dbSchema = new DbSchema();
	private final String table = dbSchema.alias_option.getTable();
	private DbAdapter dbAdapter;
	
	/**
	 * Latest location fix, copied from each update so later changes to the passed object don't
	 * reach it; null until a first fix arrives.
	 */
	public Location currentLocation;
	public boolean isHidePttReceiveView = false;
	public boolean isOptionSave = false;
	public boolean isDebugInfo = false;
	public boolean isSelectedNotibar = false;
	/**
	 * Set by setChannelIndicator; while true, setSipIndicator doesn't post and setCradleIndicator
	 * swaps in the channel icons.
	 */
	private boolean isChannelInvited = false;
	public boolean isShowEveryTalk = true;
	
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	/**
	 * Time of the last accepted proximity reading; readings less than SENSOR_LIMIT_TIME (100 ms)
	 * after it are dropped.
	 */
	private long lastTime;
	public boolean isTouchEnable = true;
	private static final int SENSOR_LIMIT_TIME = 100;
	
	public int streamVolume = 0;
	private SettingsContentObserver settingsContentObserver;
	
	/**
	 * Remember whether a host route to each server was obtained in LTE mode, so the timer retries
	 * requestRouteToHost only until it succeeds; reset when the IP changes and in restartService.
	 */
	private boolean resultPttRoute = false;
	private boolean resultPbxRoute = false;
	private boolean resultCertRoute = false;
	private String authServerIP = null;
	
	/**
	 * Keep-alive alarm handler registered by onStack on exact-alarm devices. On API 19 and later
	 * setExact fires once, so each alarm schedules the next one 35 seconds ahead; below 19 the
	 * repeating alarm from setAlarmManager needs no re-arming.
	 */
	private final BroadcastReceiver alarmReceiver = new BroadcastReceiver()
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
			// Takes the partial wake lock for at most 10 seconds so the keep-alive can go out
			// before the device sleeps again.
			if(!wakeLock.isHeld())
				wakeLock.acquire(10000);
			
			if(Build.VERSION.SDK_INT >= 19)
			{
				long firstTime = SystemClock.elapsedRealtime() + 35000;
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, alarmPI);
			}
			
			callManager.sendKeepAlive(true, true);
    	}
    };
    
    public void hideAudioLayout()
	{
		audioPtt.hideAudioLayout();
	}
	
	public void showAudioLayout()
	{
		audioPtt.showAudioLayout();
	}
    
    /**
     * isPtt picks the PTT video overlay, otherwise the call video overlay.
     */
    public void hideVideoLayout(boolean isPtt)
	{
		if(isPtt)
			videoPtt.hideVideoLayout();
		else
			videoVoip.hideVideoLayout();
	}    
	
	public void showVideoLayout(boolean isPtt)
	{
		if(isPtt)
			videoPtt.showVideoLayout();
		else
			videoVoip.showVideoLayout();
	}
    
    public void hideBlackLayout()
	{
    	blackView.hideBlackLayout();		
	}
	
	public void showBlackLayout()
	{
		blackView.showBlackLayout();
	}
    
    /**
     * Starting twice is harmless because a running timer is kept; the first keep-alive goes out at
     * once, then every 35 seconds. Stopping cancels and drops the Timer, since a cancelled Timer
     * cannot be scheduled again and the next start must build a new one.
     */
    private void setKeepAliveTimer(boolean isStart)
    {
    	if(isStart)
   		{
    		if(keepAliveTimer == null)
    		{
    			keepAliveTimer = new Timer();
    			keepAliveTask = new TimerTask()
        		{
        			@Override
        			public void run()
        			{
        				callManager.sendKeepAlive(true, true);
        			}
        		};
        		
        		keepAliveTimer.schedule(keepAliveTask, 0, 35000);
    		}
    	}
    	else
    	{
    		if(keepAliveTimer != null)
    		{
    			keepAliveTimer.cancel();
    			keepAliveTimer = null;
    		}
    	}
    }
    
	private LocationRequest locationrequest;
	private LocationClient locationclient;
	
	/**
	 * Starting creates a LocationClient with this service as connection, failure and location
	 * listener, but only when Google Play services reports SUCCESS; the updates themselves are
	 * requested in onConnected. Stopping disconnects a connected client but keeps the reference.
	 */
	public void setFusedLocation(boolean isStart)
	{
		if(isStart)
		{
			int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if(resp == ConnectionResult.SUCCESS)
			{
				locationclient = new LocationClient(this, this, this);
				locationclient.connect();
			}
			else
			{
				if(DEBUG) Log.i(TAG, "Google Play Service Error");
			}
		}
		else
		{
			if(locationclient != null)
			{	
				if(locationclient.isConnected())
					locationclient.disconnect();
			}
		}
	}
    	
	@Override
	public void onConnected(Bundle connectionHint)
	{
		if(DEBUG) Log.i(TAG, "Fused Location onConnected");	
		if(locationclient != null)
		{
			if(locationclient.isConnected())
			{
				// Seeds currentLocation with the last known fix, which may be null before any
				// update.
				currentLocation = locationclient.getLastLocation();
				if(DEBUG && currentLocation != null) 
					Log.i(TAG, "getLastLocation " + currentLocation.getLatitude());
				
				try {
					// Updates are requested every 5000 ms; if the request throws,
					// setFusedLocation(true) starts over with a fresh client.
					locationrequest = LocationRequest.create();
					locationrequest.setInterval(5000);
					locationclient.requestLocationUpdates(locationrequest, this);
				} 
				catch(Exception e)
				{
					e.printStackTrace();
					setFusedLocation(true);
				}
			}
		}
	}
	
	@Override
	public void onDisconnected()
	{
		if(DEBUG) Log.i(TAG, "Fused Location onDisconnected");	
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{		
		if(DEBUG) Log.i(TAG, "Fused Location onConnectionFailed");	
	}

	/**
	 * Ignores null updates. With a live session and location sharing on, it sends the position
	 * through the session and broadcasts com.dortevo.setLocInfo with ISMINE true and this device's
	 * number.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if(location == null)
		{
			if(DEBUG) Log.i(TAG, "Location is changed, but null");
		}
		else
		{
			currentLocation = new Location(location);
			
			if(DEBUG) Log.i(TAG, "onLocationChanged " + currentLocation.getLatitude());
			
			if(callManager != null && callManager.session != null)
			{
				if(isLocationInfo)
				{
					callManager.session.sendLocation();
					
					Intent intent = new Intent();
					intent.setAction("com.dortevo.setLocInfo");
					intent.putExtra("ISMINE", true);
					intent.putExtra("TELNO", regInfo.myTelNo);
					sendBroadcast(intent);
				}
			}
		}
	}
	    
	/**
	 * One receiver serves all actions registered in onCreate: ACL connect and disconnect update
	 * isBtAudioConnected and notify CallManager, and handset key broadcasts become pttKeyPush
	 * presses or releases. ACL_DISCONNECT_REQUESTED reaches the last branch and is only logged.
	 */
	private final BroadcastReceiver BTReceiver = new BroadcastReceiver()
    {
		@Override
    	public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
						
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
			{
				// A new ACL link starts the 1-second poll that looks for a supported control
				// module among connected headsets.
				isBtAudioConnected = true;
				callManager.broadcastSetupInfo(51);
				setBluetoothTimer(true);
				if(DEBUG) Log.i(TAG, "Bluetooth Audio Connected");
			}
			else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
				isBtAudioConnected = false;
				callManager.broadcastSetupInfo(51);
				callManager.showToast("Bluetooth Audio Disconnected");
				if(DEBUG) Log.i(TAG, "Bluetooth Audio Disconnected");
			}
			else if("kr.co.bluebird.android.barcodeservice.KEY_PTT_PRESS".equals(action))
			{
				callManager.pttKeyPush(true);
				if(DEBUG) Log.i(TAG, "BlueBird PttKey Pressed");
			}
			else if("kr.co.bluebird.android.barcodeservice.KEY_PTT_RELEASE".equals(action))
			{
				callManager.pttKeyPush(false);
				if(DEBUG) Log.i(TAG, "BlueBird PttKey Released");
			}
			else if(RUNBO_PTT_KEY_PRESS.equals(action))
			{
				callManager.pttKeyPush(true);
				if(DEBUG) Log.i(TAG, "RUNBO PttKey Pressed");
			}
			else if(RUNBO_PTT_KEY_RELEASE.equals(action))
			{
				callManager.pttKeyPush(false);
				if(DEBUG) Log.i(TAG, "RUNBO PttKey Release");
			}
			else if(RUNBO_SOS_KEY_DOWN.equals(action))
			{
				callManager.pttKeyPush(false);
				if(DEBUG) Log.i(TAG, "RUNBO SOS Key Pressed");
			}
			else if(RUNBO_ET_KEY_DOWN.equals(action))
			{
				callManager.pttKeyPush(true);
				if(DEBUG) Log.i(TAG, "RUNBO ET Key Pressed");
			}
			else if(RUNBO_ET_KEY_UP.equals(action))
			{
				callManager.pttKeyPush(false);
				if(DEBUG) Log.i(TAG, "RUNBO ET Key Released");
			}
			else if(MERCURY_PTT_PRESS.equals(action))
			{
				callManager.pttKeyPush(true);
				if(DEBUG) Log.i(TAG, "MERCURY PttKey Pressed");
			}
			else if(MERCURY_PTT_RELEASE.equals(action))
			{
				callManager.pttKeyPush(false);
				if(DEBUG) Log.i(TAG, "MERCURY PttKey Released");
			}
			else
			{
				if(DEBUG) Log.i(TAG, action);
			}
    	}
    };
    
    private PhoneStateListener phoneStateListener;
    
    /**
     * Attaches a call-state listener when a phone state broadcast arrives; the listener is created
     * once and reused, and onDestroy detaches it with LISTEN_NONE.
     */
    private final BroadcastReceiver PhoneStateReceiver = new BroadcastReceiver()
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    		if(phoneStateListener == null)
    			phoneStateListener = new CustomPhoneStateListener(SipStackService.this);
    		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	}
    };

    /**
     * Handles the app's own com.dortevo.pttKeyMessage: a toggle in media-button mode sends one
     * sendPttKey, otherwise ISPRESSED picks press or release. ISTOGGLED outside media-button mode
     * falls through to the ISPRESSED test.
     */
    private final BroadcastReceiver pttKeyReceiver = new BroadcastReceiver()
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		boolean isToggled = intent.getBooleanExtra("ISTOGGLED", false);
    		boolean isPressed = intent.getBooleanExtra("ISPRESSED", false);
    		if(isToggled && pttKeyMethod == PTT_KEY_MEDIA_BUTTON)
    		{
    			callManager.sendPttKey();
    		}
    		else if(isPressed)
    		{
    			if(callManager.session != null)
    			{
    				// In channel mode the main activity is brought to the front before the press
    				// is passed on.
    				if(callManager.session.getIsChannelMode())
    				{
						Intent in = new Intent(SipStackService.this, EveryTalk.class);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(in);
    				}
    			}
    			
    			callManager.pttKeyPush(true);
    		}
    		else
    		{
    			callManager.pttKeyPush(false);
    		}
		
    		if(DEBUG) Log.i(TAG, "pttKeyReceiver");
    	}
    };
    
	/**
	 * On a locale change the service is stopped, the four menu and list overlays are closed, the
	 * service is resumed and those overlays are rebuilt so they are created under the new locale;
	 * the video, audio and black overlays are kept as they are.
	 */
	private final BroadcastReceiver changeLocalDetector = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED))
			{
				controlMenu.releaseListener();
				stopService();
	    		controlMenu.close();
	    		memberView.close();
	    		controlMenuPtt.close();
	    		groupView.close();
	    		restartService();
	    		
	    		controlMenu = new ControlMenu(SipStackService.this, wm);
	    		memberView = new MemberListView(SipStackService.this, wm);
	    		controlMenuPtt = new ControlMenuPtt(SipStackService.this, wm);
	    		groupView = new GroupView(SipStackService.this, wm);
			}
		}
	};
	
	/**
	 * Receives BluetoothControl events on the main thread, where the service and this Handler are
	 * created, and updates the control and charger flags and notifications there.
	 */
	private final Handler bluetoothHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MESSAGE_STATE_CHANGE:
					// arg1: 0, 1 = not connected, 2 = connecting, 3 = connected
					if(isBtControlConnected)
					{
						if(msg.arg1 != 3)
						{
							isBtControlConnected = false;
							isBtChargerConnected = false;
							btChargerValue = -10000;
							setSipIndicator(regAction);
							setCradleIndicator();
						}
					}
					else if(msg.arg1 == 3)
					{
						isBtControlConnected = true;
						setSipIndicator(regAction);
					}
					
					switch(msg.arg1)
					{
						case 0:
						case 1:
							if(DEBUG) Log.i(TAG, "BLUETOOTH_STATE_NOT_CONNECTED");
							isBtControlConnected = false;
							break;
						case 2:
							if(DEBUG) Log.i(TAG, "BLUETOOTH_STATE_CONNECTING");
							isBtControlConnected = false;
							break;
						case 3:
							if(DEBUG) Log.i(TAG, "BLUETOOTH_STATE_CONNECTED");
							isBtControlConnected = true;
							break;
						default:
							break;
					}
					break;
				case MESSAGE_READ:
				{
					byte[] readBuf = (byte[])msg.obj;
					// arg1 holds the number of bytes read
					switch(msg.arg1)
					{
						case 6:
						{
							// Decoded with the platform default charset; anything other than the
							// two exact strings is ignored.
							String readMessage = new String(readBuf, 0, msg.arg1);
							if(readMessage.equals("+PTT=P"))
							{
								if(DEBUG) Log.i(TAG, connectedDeviceName + " : Zello PTT ON");
								callManager.pttKeyPush(true);
							}
							else if(readMessage.equals("+PTT=R"))
							{
								if(DEBUG) Log.i(TAG, connectedDeviceName + " : Zello PTT OFF");
								callManager.pttKeyPush(false);
							}
							break;
						}
						case 7:
							// byte 5 carries the event code
							switch(readBuf[5])
							{
								case 0:
									if(DEBUG) Log.i(TAG, connectedDeviceName + " : PTT ON");
									callManager.pttKeyPush(true);
									break;
								case 1:
									if(DEBUG) Log.i(TAG, connectedDeviceName + " : PTT OFF");
									callManager.pttKeyPush(false);
									break;
								case 2:
									if(DEBUG) Log.i(TAG, connectedDeviceName + " : LOW BATTERY");
									break;
								case 3:
									if(DEBUG) Log.i(TAG, connectedDeviceName + " : FULL BATTERY");
									break;
								// Charger events update the cradle flag and repost the cradle
								// notification.
								case 4:
									if(DEBUG) Log.i(TAG, connectedDeviceName + " : Charger Connect");
									isBtChargerConnected = true;
									setCradleIndicator();
									break;
								case 5:
									if(DEBUG) Log.i(TAG, connectedDeviceName + " : Charger Disconnect");
									isBtChargerConnected = false;
									setCradleIndicator();
									break;
								default:
									break;
							}
							break;
						case 8:
						{
							// Bytes are masked with 0xff so values above 0x7F are not
							// sign-extended; for bytes 0x0D 0xAC the reading is 3500, 3500 / 3 is
							// 1166 in integer arithmetic, and btChargerValue becomes 16.
							String hex = Integer.toHexString(readBuf[5] & 0xff) + " " + Integer.toHexString(readBuf[6] & 0xff);
							btChargerValue = (((readBuf[5] & 0xff) << 8) | (readBuf[6] & 0xff)) / 3 - 1150;
							setCradleIndicator();
							if(DEBUG) Log.i(TAG, "Battery Status : " + hex);
							if(DEBUG) Log.i(TAG, "Battery Status : " + btChargerValue);
							break;
						}
						default:
							break;
					}
					break;
				}
				case MESSAGE_WRITE:
				{
					// Outgoing frames are only logged as hex.
					byte[] writeBuf = (byte[])msg.obj;
					String writeMessage = bytesToHexString(writeBuf);
					if(DEBUG) Log.i(TAG, "Inform to BT module : " + writeMessage);
					break;
				}
				case MESSAGE_DEVICE_NAME:
					// Name of the linked module, used in the log lines above.
					connectedDeviceName = msg.getData().getString(DEVICE_NAME);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Joins a PTT channel automatically only when PTT is registered, no session or call attempt is
	 * running, joining is allowed and not stopped, no channel change is in progress and the
	 * channel list is non-empty. It prefers the previously used channel, else the default; indexOf
	 * gives -1 when that number is not in the list, and then nothing is joined.
	 */
	private void enterChannel()
	{
		if(isRegPtt && callManager.session == null && !callManager.getIsCallTrying()
				&& callManager.isAllowedEnterChannel && !chInfo.isStopChannel && !callManager.isCallChanging
				&& callManager.channelCount > 0)
		{
			int channel;
			if(callManager.previousChannel == null)
				channel = callManager.channelList.indexOf(chInfo.defaultChannel);
			else
				channel = callManager.channelList.indexOf(callManager.previousChannel);
			
			if(channel >= 0)
				callManager.pttChannel(channel);
		}
	}
	
	/**
	 * Polls once a second while the adapter is on and the control link is idle (state 0): it walks
	 * the bonded devices and connects the first one the headset proxy reports connected whose name
	 * is on a fixed list, then cancels itself. A busy control link also ends the poll; while the
	 * adapter is off the poll keeps running. Starting again while a poll exists does nothing.
	 */
	private void setBluetoothTimer(boolean isStart)
	{
		if(isStart)
		{
			if(btTimer == null)
			{
				btTimer = new Timer();
				btTask = new TimerTask()
				{
					@Override
					public void run()
					{
						if(bluetoothAdapter.isEnabled())
						{
							// state 0: control channel idle
							if(bluetoothControl.getState() == 0)
							{
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								
								if(pairedDevices.size() > 0)
								{
									Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); 
									while(iterator.hasNext())
									{
										BluetoothDevice device = iterator.next();
										String name = device.getName();
										if(DEBUG) Log.i(TAG, name + " " + device.getBondState());
										
										// bluetoothHeadset arrives asynchronously through
										// profileListener, so early ticks may find it null and
										// skip every device.
										if(bluetoothHeadset != null)
										{
											if(bluetoothHeadset.getConnectionState(device) == BluetoothHeadset.STATE_CONNECTED)
											{
												if(name.equals("BM100") ||
						  								name.equals("BS-400") ||
						  								name.equals("BTD-400") ||
						  								name.equals("BHF5000") ||
						  								name.equals("SCP860") ||
						  								name.equals("SCP960") ||
						  								name.equals("SHP-612") ||
						  								name.equals("SHP-712"))
												{
													bluetoothControl.connect(device, true);
													if(btTimer != null)
													{
														btTimer.cancel();
														btTimer = null;
													}
													break;
												}
											}
										}
									}
								}
							}
							else
							{
								if(btTimer != null)
								{
									btTimer.cancel();
									btTimer = null;
								}
							}
						}
					}
				};
			
				btTimer.schedule(btTask, 0, 1000);
			}
		}
		else
		{
			if(btTimer != null)
			{
				btTimer.cancel();
				btTimer = null;
			}
		}
	}
	
    @Override
	public void onCreate()
    {		
    	// Order matters: settings objects and locks come first, then codecs and Bluetooth,
    	// receivers, CallManager, the database and option load, then the timers and overlays, and
    	// the 2-second service loop is scheduled last, after the overlays and the first
    	// notification exist.
    	super.onCreate();
    	
    	String deviceModel = Build.MODEL;
    	// Models with this name prefix use the Timer keep-alive instead of exact alarms.
    	if(deviceModel.startsWith("SM-G92"))
    	{
    		isExactAlarm = false;
    		if(DEBUG) Log.i(TAG, "Non Exact Alarm Device Model : " + deviceModel);
    	}
    	else 
    	{
    		isExactAlarm = true;
    	}
    	
    	regInfo = new RegInformation();
    	chInfo = new ChannelInfo();
    	streamInfo = new StreamInfo();
    	
    	isCallReject = false;
    	isLocationInfo = true;
    	isProximityMode = false;
		isChannelSoundEffect = true;
		isPttkeySoundEffect = true;
    	pttKeyMethod = 0;
    	
    	wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EveryTalk");
		wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "EveryTalk");
		
		Intent intent = new Intent();
		intent.setAction("com.dortevo.alarmMessage");
		alarmPI = PendingIntent.getBroadcast(this, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
    	AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	// Cancelling here clears any alarm left from an earlier run, since a PendingIntent with
    	// the same action matches it.
    	am.cancel(alarmPI);
    	
		G729.g729InitCodec();
		iLBC.initCodec();
		Speex.open();
		// Speex and the echo canceller opened here are released in onDestroy.
		EchoCanceller.ecInit(8000, 160, 800);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The headset proxy is delivered later to profileListener.
		bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
		bluetoothControl = new BluetoothControl(this, bluetoothHandler);
		
		// If a headset is connected or connecting at startup, polling for the control module
		// begins right away.
		int btConnectionState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		if(btConnectionState != BluetoothProfile.STATE_DISCONNECTED)
			setBluetoothTimer(true);
			
		// The same receiver is registered once per action; the single unregisterReceiver in
		// onDestroy removes every one of these registrations.
		registerReceiver(BTReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(BTReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        registerReceiver(BTReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(BTReceiver, new IntentFilter("kr.co.bluebird.android.barcodeservice.KEY_PTT_PRESS"));
        registerReceiver(BTReceiver, new IntentFilter("kr.co.bluebird.android.barcodeservice.KEY_PTT_RELEASE"));
        registerReceiver(BTReceiver, new IntentFilter(RUNBO_PTT_KEY_PRESS));
        registerReceiver(BTReceiver, new IntentFilter(RUNBO_PTT_KEY_RELEASE));
        registerReceiver(BTReceiver, new IntentFilter(RUNBO_SOS_KEY_DOWN));
        registerReceiver(BTReceiver, new IntentFilter(RUNBO_ET_KEY_DOWN));
        registerReceiver(BTReceiver, new IntentFilter(RUNBO_ET_KEY_UP));
        registerReceiver(BTReceiver, new IntentFilter(MERCURY_PTT_PRESS));
        registerReceiver(BTReceiver, new IntentFilter(MERCURY_PTT_RELEASE));
        
        registerReceiver(PhoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        registerReceiver(changeLocalDetector, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        settingsContentObserver = new SettingsContentObserver(this, new Handler());
        // Watches the system settings URI and its descendants, with the observer's callbacks
        // posted through a Handler on the main thread.
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsContentObserver);
        
        remoteControlResponder = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        
        audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
    	if(audioManager.isBluetoothA2dpOn())
    		isBtAudioConnected = true;
            	
    	telManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
	    
	    deviceID = telManager.getDeviceId();
	    
	    // Falls back to the Wi-Fi MAC when there is no IMEI or it is shorter than 10 characters.
	    if(deviceID == null || deviceID.length() < 10)
	    {
	    	WifiManager manager = (WifiManager)getSystemService(Service.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			deviceID = info.getMacAddress();
			
			if(DEBUG) Log.i(TAG, "Device ID(WiFi Mac) : " + deviceID); 
	    }
	    else
	    {
	    	if(DEBUG) Log.i(TAG, "Device ID(IMEI) : " + deviceID); 
	    }
        
        registerReceiver(pttKeyReceiver, new IntentFilter("com.dortevo.pttKeyMessage"));
        
        callManager = new CallManager(this);
        // A regular phone call already in progress at startup is flagged on CallManager.
        if(telManager != null && callManager != null)
        {
        	if(telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
	    		callManager.isPublicCalling = true;
        }
        
        registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        
        // Brief SCO probe: start SCO, wait one second on the calling thread, and if SCO then
        // reports on, switch it off again.
        audioManager.setBluetoothScoOn(true);
        
        try
        {
        	audioManager.startBluetoothSco();
        }
        catch(NullPointerException e)
        {
        	if(DEBUG) Log.i(TAG, "Bluetooth Sco Exception: " + e);
        }
        
        try
        {
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {
        	e.printStackTrace();
        }
        
        if(audioManager.isBluetoothScoOn())
        {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        
        // The schema must be open before loadOptionTable reads the option row.
        dbSchema.dbOpen(this);
        
        loadOptionTable();
        
        // The saved paused setting decides whether the timer loop starts active.
        isServiceTimerPaused = chInfo.isServicePaused;
        
        Property.loadMmsPath();
        
        mobileHPRITimer = new Timer();
        mobileHPRITask = new TimerTask()
        {
        	@Override
			public void run()
			{
        		if(!isServiceTimerPaused)
				{
        			if(isLTEMode())
        			{
        				enableMobileHIPRI(getApplicationContext());
        			}
				}
			}
		};
		
		mobileHPRITimer.schedule(mobileHPRITask, 0, 30000);
        
        serviceTimer = new Timer();
        // Main loop, every 2 seconds unless paused: fetch the channel list once PTT is registered,
        // try to join a channel, then recheck the address (only every sixth tick while
        // registered). A missing or changed address, or an empty option table, tears the stack
        // down; otherwise it either sends a PNP request or starts the stack.
        serviceTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if(!isServiceTimerPaused)
				{
					// Until the channel list arrives after PTT registration, a tick only requests
					// the group list.
					if(isRegPtt && callManager.channelList == null)
					{
						callManager.groupRequest(true);
					}
					else
					{
						enterChannel();
						
						if(isRegPtt || isRegPbx)
						{
							// Worked case: once registered, ticks 1 to 5 return here and tick 6
							// resets the count and continues, so the address check runs about
							// every 12 seconds; while unregistered it runs every tick.
							tryTimes++;
							if(tryTimes <= 5)
								return;
							else
								tryTimes = 0;
						}
						
		        		String newAddr = null;
		        		
		        		// In LTE mode the address comes from the high-priority mobile network, and
		        		// host routes to the three servers are requested until each succeeds.
		        		if(isLTEMode())
		        		{
		        			newAddr = getDeviceIpAddressForLTEMode();
		        			
		        			if (resultCertRoute == false)
		        				resultCertRoute = requestRouteToHost(regInfo.authServerIp);
		        				
		        			if(resultPbxRoute == false)
		        				resultPbxRoute = requestRouteToHost(regInfo.pbxServerIp);
		        			
		        			if(resultPttRoute == false)
		        				resultPttRoute = requestRouteToHost(regInfo.pttServerIp);
		        		}
		        		else
		        		{
		        			newAddr = getDeviceIpAddress();
		        		}
		        		
		        		if(DEBUG) Log.i(TAG, "IP Addr : "+newAddr);
		        		if(isDebugInfo)
						{
		        			if(newAddr != null)
		        			{
		        				if(!newAddr.equals(regInfo.myIp))
				        			broadcastDebugRegInfo("IP Addr : " + newAddr);
		        			}
		        			else
		        			{
		        				broadcastDebugRegInfo("IP Addr : " + newAddr);
		        			}
						}
						
		        		// No usable address: tear everything down; the next tick tries again.
		        		if(newAddr == null)
						{
							initService();
						}
						else
						{
							// The native stacks were created with the old address, so they are
							// torn down, the new address is stored and all host routes are marked
							// for renewal.
							if(!newAddr.equals(regInfo.myIp))
							{
								initService();
		
								regInfo.setMyIp(newAddr);
								
								resultCertRoute = false;
								resultPbxRoute = false;
								resultPttRoute = false;
							}
							
							// Reloading here refills myTelNo and the other settings initService
							// cleared; false means the option table has no row.
							boolean result = loadOptionTable();
							if(result == false)
							{
								initService();
							}
							else
							{
								// Any earlier request is closed first, so at most one PNP request
								// object is held.
								if(pnpUser != null)
								{
									pnpUser.close();
									pnpUser = null;
								}
									
								// Without an accepted PNP response a new request goes out from the
								// current address, and the reply arrives in onPnpResponse or
								// onPnpReject. With one, onStack runs, which does nothing once the
								// stack is on.
								if(!isPnpUserOk)
								{
									pnpUser = new PnpUser(SipStackService.this, newAddr, regInfo.myAuthPort, regInfo.authServerIp, regInfo.authServerPort);
									pnpUser.send_PnpUserRequest(deviceID);
									
									if(isDebugInfo)
										broadcastDebugRegInfo("PNP Request : " + deviceID);
								}
								else
								{
									onStack();
								}
							}
						}
					}
				}
			}
		};
		
		// Overlays share the WindowManager and are built before the first indicator is posted and
		// before the loop starts.
		wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		videoVoip = new VideoVoip(this, wm);
    	videoPtt = new VideoPtt(this, wm);
    	audioPtt = new AudioPtt(this, wm);
    	memberView = new MemberListView(this, wm);
    	groupView = new GroupView(this, wm);
    	controlMenuPtt = new ControlMenuPtt(this, wm);
    	controlMenu = new ControlMenu(this, wm);
    	blackView = new BlackView(this, wm);
    	
		setSipIndicator(REG_STATUS_STOP);
		setCradleIndicator();
		setTrayBtnIndicator(false);
		
		serviceTimer.schedule(serviceTask, 0, 2000);
		
		// Proximity readings drive isTouchEnable through onSensorChanged; onDestroy unregisters
		// the listener.
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
    }
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// Only in proximity mode: a reading of 0 counts as near and disables touch, any other
		// value enables it. Outside proximity mode touch is always enabled.
		if(isProximityMode)
		{
			if(event.sensor.getType() == Sensor.TYPE_PROXIMITY)
	        {
	        	// ignore readings that arrive too close together
	        	long currentTime = System.currentTimeMillis();
                if ((currentTime - lastTime) > SENSOR_LIMIT_TIME)
                {
                	lastTime = currentTime;
                	if (event.values[0] == 0.0) 
                	{
                		isTouchEnable = false;
                	} 
                	else 
                	{
                		isTouchEnable = true;
                	}
                }
	        }
		}
		else
		{
			isTouchEnable = true;
		}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Pauses the loop before tearing down, so later ticks do nothing; also stops the Bluetooth
	 * poll and clears the previous channel so the next join starts from the default channel.
	 */
	public void stopService()
	{		
		disableMobileHIPRI();
		
		isServiceTimerPaused = true;

		isChannelInvited = false;
		initService();
		
		setBluetoothTimer(false);
		
		callManager.previousChannel = null;
		callManager.connectChannelPos = -1;
	}
	
	/**
	 * Pauses the loop without tearing down the stack.
	 */
	public void stopServiceTimer()
	{
		isServiceTimerPaused = true;
	}
	
	/**
	 * Shared teardown: close the stacks, forget the PNP result and registration settings, and drop
	 * the channel list, notifying listeners only when a list existed.
	 */
	private void initService()
	{	
		offStack();
		
		isPnpUserOk = false;
		regInfo.init();
		
		if(callManager.channelList != null)
		{	
			callManager.channelCount = 0;
			callManager.channelList.clear();
			callManager.channelList = null;
			
			callManager.broadcastChannelInfo(31);
		}
	}
	
	/**
	 * Resumes the loop; after stopService, isPnpUserOk is false, so the next tick sends a fresh
	 * PNP request. In LTE mode the mobile network is re-requested and routes are marked for
	 * renewal.
	 */
	public void restartService()
	{
		isServiceTimerPaused = false;

		setBluetoothTimer(true);
		
		if(isLTEMode())
		{
			enableMobileHIPRI(getApplicationContext());
			resultPbxRoute = false;
			resultPttRoute = false;
			resultCertRoute = false;
		}
	}
	
	public boolean getServiceStarted()
	{
		return !isServiceTimerPaused;
	}
	
	/**
	 * WifiInfo packs the address with the first octet in the low byte, so 0x0A01A8C0 gives
	 * 192.168.1.10. With no Wi-Fi address the value is 0 and the result is 0.0.0.0.
	 */
	private String getWifiIp()
	{
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ipString = String.valueOf(ipAddress & 0xff)
				+ "." + (ipAddress >> 8 & 0xff) + "."
				+ (ipAddress >> 16 & 0xff) + "."
				+ (ipAddress >> 24 & 0xff);
		return ipString;
	}
	
	/**
	 * Addresses already offered for a PNP request, so each failed attempt moves to the next
	 * candidate; cleared when a response is accepted, when the candidates run out and in
	 * onDestroy.
	 */
	private ArrayList<String> preTriedAddr = new ArrayList<String>();
	/**
	 * Name of the interface that carried the last accepted address, loaded from and saved to the
	 * option table; getHostAddress prefers it.
	 */
	private String lastNetInterName = "";
	
	/**
	 * Picks the mobile address to use, skipping the Wi-Fi address. After an accepted PNP response
	 * it returns the registered address if still present; otherwise it returns the first candidate
	 * not yet tried and records it. When nothing fits, the tried set is cleared and the last
	 * address examined is returned, or an empty string if there were none. With candidates A and
	 * B, calls return A, then B, then B again with the set cleared, then A.
	 */
	private String getMobileIp(String wifiIp)
	{
		String addr="";
		ArrayList<String> hostAddr = new ArrayList<String>();
		
		hostAddr = getHostAddress();
		if( isPnpUserOk )
		{
			for(int i = 0; i < hostAddr.size(); i++)
			{
				addr=hostAddr.get(i);
				
				if(wifiIp != null)
				{
					if(addr.equals(wifiIp))
					{
						continue;
					}
				}
	
				if(addr.equals(regInfo.myIp))
				{	
					preTriedAddr.clear();
					return addr;
				}
			}
		}
		else
		{
			for(int i = 0 ; i < hostAddr.size(); i++)
			{
				addr=hostAddr.get(i);
				if(wifiIp != null)
				{
					if(addr.equals(wifiIp))
					{
						continue;
					}
				}
				
				if(!preTriedAddr.contains(addr))
				{
					preTriedAddr.add(addr);
					return addr;
				}
			}
		}
		
		preTriedAddr.clear();
		return addr;
	}
	
	/**
	 * Same selection as the overload above without excluding a Wi-Fi address; used outside LTE
	 * mode.
	 */
	private String getMobileIp()
	{
		String addr="";
		ArrayList<String> hostAddr = new ArrayList<String>();
		
		hostAddr = getHostAddress();
		if( isPnpUserOk )
		{
			for(int i = 0 ; i < hostAddr.size(); i++)
			{
				addr=hostAddr.get(i);
				if(addr.equals(regInfo.myIp))
				{	
					preTriedAddr.clear();
					return addr;
				}
			}
		}
		else
		{
			for(int i = 0 ; i < hostAddr.size(); i++)
			{
				addr=hostAddr.get(i);				
				if(!preTriedAddr.contains(addr))
				{
					preTriedAddr.add(addr);
					return addr;
				}
			}
		}
		
		preTriedAddr.clear();
		return addr;
	}
	
	/**
	 * Collects non-loopback, non-link-local IPv4 addresses across interfaces. If an untried
	 * address is found on the interface named in lastNetInterName, the list is cut down to just
	 * that address and the search stops, so that interface wins. On SocketException whatever was
	 * collected so far is returned.
	 */
	private ArrayList<String> getHostAddress()
	{
		ArrayList<String> hostAddr = new ArrayList<String>();
		try
		{
			String addr="";
			String netName="";
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			
		    while(en.hasMoreElements())
		    {
		    	NetworkInterface inter = en.nextElement();
		        Enumeration<InetAddress> enumIpAddr = inter.getInetAddresses();
		        
		        while(enumIpAddr.hasMoreElements())
			    {
		        	InetAddress inetAddress = enumIpAddr.nextElement();
		            
		        	if(!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress instanceof Inet4Address)
		            {
		            	addr=inetAddress.getHostAddress().toString();
		            	hostAddr.add(addr);
		            	if(inter.getName().equals(lastNetInterName))
		            	{
		            		if(!preTriedAddr.contains(addr))
		            		{
		            			netName = lastNetInterName;
		            			break;
		            		}
		            	}
		            }	
			    }
		        
		        if(netName != null)
		        {
		        	if(netName.length() >0)
		        	{
		        		hostAddr.clear();
		        		hostAddr.add(addr);
		        		break;
		        	}
		        }
		    }   
		}
		catch (SocketException e)
		{
			if(DEBUG) Log.i(TAG, "ERROR RETRIEVING NETWORK INTERFACE LIST");
		}
	
		return hostAddr;
	}
	
	private InetAddress getBroadcastAddress() throws IOException
	{
	    WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    
	    for(int k = 0; k < 4; k++)
	    	quads[k] = (byte)((broadcast >> k * 8) & 0xFF);
	    
	    return InetAddress.getByAddress(quads);
	}
	
	private boolean requestRouteToHost(String host_addr)
	{
		boolean isRouted = false;
		int addrPbx;
		
		if(host_addr == null || host_addr.length() == 0)
			return isRouted;
		
		ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			if(DEBUG) Log.i(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
			return isRouted;
		}
		
		boolean resultRoute = false;
		try
		{
			InetAddress pbxInetAddr = InetAddress.getByName(host_addr);
			byte[] addrPbxBytes = pbxInetAddr.getAddress();
			addrPbx = (addrPbxBytes[3] & 0xff) << 24 | (addrPbxBytes[2] & 0xff) << 16 | (addrPbxBytes[1] & 0xff) << 8 | (addrPbxBytes[0] & 0xff);
			
			resultRoute = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, addrPbx);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		if(DEBUG) Log.i(TAG, "requestRouteToHost result: " + resultRoute);
		
		if (!resultRoute)
		{
			if(DEBUG) Log.i(TAG, "Wrong requestRouteToHost result: expected true, but was false");
		}
		else
		{
			isRouted = resultRoute;
		}

		return isRouted;
	}
	
	/**
	 * Asks for the high-priority mobile feature. Any result except -1 counts as enabled, with 0
	 * only logged differently; the current network state is read for the log alone.
	 */
	private boolean enableMobileHIPRI(Context context)
	{
		boolean isEnabled = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			if(DEBUG) Log.i(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
			return isEnabled;
		}
		
		NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
		if(DEBUG) Log.i(TAG, "TYPE_MOBILE_HIPRI network state: " + state);
		
		int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
		if(DEBUG) Log.i(TAG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);
		
		if(-1 == resultInt)
		{
			if(DEBUG) Log.i(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
		}
		else 
		{
			if(resultInt == 0)
			{
				if(DEBUG) Log.i(TAG, "No need to perform additional network settings");
			}
			isEnabled = true;
		}
		
		return isEnabled;
	}
	
	/**
	 * Releases the feature only when NetworkDev reports the high-priority network valid and
	 * connected.
	 */
	private void disableMobileHIPRI()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null)
		{
			NetworkDev mobilenet = new NetworkDev(this, ConnectivityManager.TYPE_MOBILE_HIPRI);
			if(mobilenet.isValid)
			{
				if (mobilenet.isConnected)
				{
					int result = connectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
					if(DEBUG) Log.i(TAG, "disableMobileHIPRI:result = " + result);
				}
			}
		}
		
	}
	
	/**
	 * Reads the first option row on each call and is true only when lte_mode is the string 1. The
	 * timer loop and the HIPRI timer both call it, so their ticks open the database each time.
	 */
	private boolean isLTEMode()
	{
		boolean result = false;
		DbAdapter dbAdapter = new DbAdapter(this, "optionset");
		dbAdapter.open();
		
		String query = "select * from optionset";
		
		Cursor c = dbAdapter.fetchData(query);
		
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			
			if(c.getString(c.getColumnIndex("lte_mode"))!=null)
			{
				if(c.getString(c.getColumnIndex("lte_mode")).equals("1"))
					result = true;
			}
			else
				result = false;
		}
		
		c.close();
		dbAdapter.close();
		
		return result;
	}
	
	private String getAuthServerIP()
	{
		String authServerIP = null;
		DbAdapter dbAdapter = new DbAdapter(this, "optionset");
		dbAdapter.open();
		
		String query = "select * from optionset";
		
		Cursor c = dbAdapter.fetchData(query);
		
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			
			if(c.getString(c.getColumnIndex("auth_server_ip"))!=null)
				authServerIP = c.getString(c.getColumnIndex("auth_server_ip"));
			else
				authServerIP = null;
		}
		
		c.close();
		dbAdapter.close();
		
		return authServerIP;
	}
	
	/**
	 * Calls the hidden getMobileDataEnabled method through reflection; any failure yields null,
	 * which the caller treats as disabled.
	 */
	public Boolean isMobileDataEnabled()
	{
		Boolean b = null;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		try
		{
			Class<?> c = Class.forName(cm.getClass().getName());
			Method m = c.getDeclaredMethod("getMobileDataEnabled");
			m.setAccessible(true);
			b = (Boolean) m.invoke(cm);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return b;
	}
	
	/**
	 * Uses the Wi-Fi address only when Wi-Fi is connected and mobile data is off; otherwise the
	 * high-priority mobile address, with the Wi-Fi address excluded from the candidates. Null when
	 * neither applies; isWiFi records the chosen path and later decides the Wi-Fi lock and
	 * interface saving.
	 */
	private String getDeviceIpAddressForLTEMode()
	{
		String ipAddress=null;
		String wifiIp=null;
		boolean mobileDataEnabled=Boolean.TRUE.equals(isMobileDataEnabled());
		
		NetworkDev net = new NetworkDev(this, ConnectivityManager.TYPE_WIFI);
		if(net.isValid)
			wifiIp=getWifiIp();
		
		if (net.isConnected && !mobileDataEnabled)
		{
			ipAddress = wifiIp;
			isWiFi = true;
		}
		else
		{
			NetworkDev mobileHIPRInet = new NetworkDev(this, ConnectivityManager.TYPE_MOBILE_HIPRI);
			if(mobileHIPRInet.isValid)
			{
				ipAddress = getMobileIp(wifiIp);
				isWiFi = false;
			}
		}
		
		return ipAddress;
	}
	
	/**
	 * Prefers a connected Wi-Fi network, else a connected mobile network; null when neither is
	 * connected.
	 */
	private String getDeviceIpAddress()
	{
		String ipAddress = null;

		NetworkDev net = new NetworkDev(this, ConnectivityManager.TYPE_WIFI);
		
		if(net.isValid && net.isConnected)
		{
			if(DEBUG) Log.i(TAG, "Network Type WiFi");
			
			ipAddress = getWifiIp();

			if(DEBUG) Log.i(TAG, ipAddress);
			if(DEBUG) Log.i(TAG, "Network WiFi ipAddress:" + ipAddress);
			isWiFi = true;
		}
		else
		{
			if(DEBUG) Log.i(TAG, "Network Type Mobile");

			NetworkDev net1 = new NetworkDev(this, ConnectivityManager.TYPE_MOBILE);
			if(net1.isValid && net1.isConnected)
			{
				ipAddress = getMobileIp();
				isWiFi = false;
			}
			if(DEBUG) Log.i(TAG, "Network Mobile ipAddress:" + ipAddress);
		}
		
		return ipAddress;
	}
	
	/**
	 * Loads the first option row into regInfo, streamInfo, chInfo and the service flags, and
	 * returns false without changing any setting when the table is empty. The auth server host is
	 * resolved on an AsyncTask, but get() waits for it, so the caller blocks during the lookup; a
	 * failed lookup stores null.
	 */
	private boolean loadOptionTable()
	{
		String query = null;
		boolean result = false;
		String[] ptt_key_type, audio_codec_type, video_codec_type, video_bitrate_type;
		
		dbAdapter = new DbAdapter(this, table);
		dbAdapter.open();
		
		query = "select * from " + table;
		
		Cursor c = dbAdapter.fetchData(query);
		
		if(c.getCount() > 0)
		{
			c.moveToFirst();
		
			regInfo.myTelNo = c.getString(c.getColumnIndex("telno"));
			
			try {
				String address = new ProcessGetAddressIPFromUrl().execute(
						c.getString(c.getColumnIndex("auth_server_ip")), null, null).get();
				regInfo.setAuthServerIp(address);
			} catch (Exception e) {
				e.printStackTrace();
			}
			regInfo.setDisplayName(c.getString(c.getColumnIndex("display")));
			
			ptt_key_type = getResources().getStringArray(R.array.ptt_key_type);
			audio_codec_type = getResources().getStringArray(R.array.audio_codec_type);
			video_codec_type = getResources().getStringArray(R.array.video_codec_type);
			video_bitrate_type = getResources().getStringArray(R.array.video_bitrate_type);
			
			pttKeyMethod = Util.getItemPosition(ptt_key_type, c.getString(c.getColumnIndex("ptt_key")));
	    	// Positions are made 1-based to match onStack's switches, so position 0 becomes codec
	    	// 1; if a lookup gave -1 the value would be 0 and onStack's default branches would
	    	// keep G729, H263 and 512.
	    	streamInfo.audioCodec = Util.getItemPosition(audio_codec_type, c.getString(c.getColumnIndex("audio_codec"))) + 1;
	    	streamInfo.videoCodec = Util.getItemPosition(video_codec_type, c.getString(c.getColumnIndex("video_codec"))) + 1;
	    	streamInfo.videoBitrate = Util.getItemPosition(video_bitrate_type, c.getString(c.getColumnIndex("video_bitrate"))) + 1;
	    	streamInfo.isAriaSecurity = ((c.getInt(c.getColumnIndex("aria_security")) == 1)? true:false);
	    	
	    	isCallReject = ((c.getInt(c.getColumnIndex("call_reject")) == 1)? true:false);
	    	isLocationInfo = ((c.getInt(c.getColumnIndex("location_info")) == 1)? true:false);
	    	
	    	chInfo.defaultChannel = c.getString(c.getColumnIndex("default_channel")).trim();
	    	chInfo.isServicePaused = ((c.getInt(c.getColumnIndex("service_paused")) == 1)? true:false);
	    	chInfo.isFrontCamera = ((c.getInt(c.getColumnIndex("ch_front_camera")) == 1)? true:false);
	    	chInfo.isBluetoothMode = ((c.getInt(c.getColumnIndex("ch_bluetooth_mode")) == 1)? true:false);
	    	chInfo.isVideoRecvMode = ((c.getInt(c.getColumnIndex("ch_video_recv_mode")) == 1)? true:false);
	    	chInfo.isVideoSendMode = ((c.getInt(c.getColumnIndex("ch_video_send_mode")) == 1)? true:false);
	    	chInfo.isVideoLarge = ((c.getInt(c.getColumnIndex("ch_video_large")) == 1)? true:false);
	    	chInfo.isStopChannel = ((c.getInt(c.getColumnIndex("stop_channel")) == 1)? true:false);
	    	
	    	isProximityMode = ((c.getInt(c.getColumnIndex("proximity_mode")) == 1)? true:false);
	    	isChannelSoundEffect = ((c.getInt(c.getColumnIndex("channel_sound_effect")) == 1)? true:false);
	    	isPttkeySoundEffect = ((c.getInt(c.getColumnIndex("pttkey_sound_effect")) == 1)? true:false);
	    	lastNetInterName = c.getString(c.getColumnIndex("last_netinter_name"));
	    	result = true;
		}
		
		c.close();
		dbAdapter.close();
		
		return result;
	}
	
	/**
	 * Writes one text column in every row of optionset, since the update has no WHERE clause. A
	 * value such as O'Neil is stored as 'O''Neil', and a null value is written as the text null.
	 * SQL errors are logged and the adapter is closed in all cases.
	 */
	public void optionUpdate(Context context, String _field, String _value)
	{
		DbAdapter dbAdapter;
		// escape quotes so the value stays inside the SQL literal
		String _safeValue = (_value == null) ? null : _value.replace("'", "''");
		String _query = "update optionset set "+_field+"='"+_safeValue+"'";
		dbAdapter = new DbAdapter(context, "optionset");
		if(DEBUG) Log.i(TAG, "optionUpdate => " + _value);
		if(dbAdapter != null)
		{
			try
			{
				dbAdapter.open();
				dbAdapter.execute(_query);
			}
			catch(SQLException e)
			{
				if(DEBUG) Log.i(TAG, "SQL ERROR => " + e.toString());
			}
			finally
			{
				dbAdapter.close();
			}
		}
	}
	
	/**
	 * Integer variant of the same update, writing the number without quotes.
	 */
	public void optionUpdate(Context context, String _field, int _value)
	{
		DbAdapter dbAdapter;
		String _query = "update optionset set "+_field+"="+Integer.toString(_value).trim();
		dbAdapter = new DbAdapter(context, "optionset");
		
		if(dbAdapter != null)
		{
			try
			{
				dbAdapter.open();
				dbAdapter.execute(_query);
			
			}
			catch(SQLException e)
			{
				if(DEBUG) Log.i(TAG, "SQL ERROR => " + e.toString());
			}
			finally
			{
				dbAdapter.close();
			}
		}
	}
	
	/**
	 * Starts both native stacks once, only when a number and password are known. The PBX stack is
	 * created before the PTT stack, both on regInfo.myIp with their own local ports, then
	 * CallManager is reset and the keep-alive mechanism chosen by isExactAlarm starts. Example:
	 * videoBitrate 4 yields the string 256, and an unlisted value keeps 512.
	 */
	private void onStack()
	{
		if(!isStackOn)
		{
			if(!regInfo.myTelNo.isEmpty() && !regInfo.pbxRegPass.isEmpty())
			{
				if(isDebugInfo)
					broadcastDebugRegInfo("ON Stack");
				
				isStackOn = true;
				
				setSipIndicator(REG_STATUS_START);
				
				// RTP payload types
				int audioCodec = Session.CODEC_INFO_G729;
				int videoCodec = Session.CODEC_INFO_H263;
				String strBitrate = "512";
		        
				switch(streamInfo.audioCodec)
				{
					case 1:
						audioCodec = Session.CODEC_INFO_G729;
						break;
					case 2:
						audioCodec = Session.CODEC_INFO_PCMU;
						break;
					case 3:
						audioCodec = Session.CODEC_INFO_PCMA;
						break;
					case 4:
						audioCodec = Session.CODEC_INFO_ILBC;
						break;
					case 5:
						audioCodec = Session.CODEC_INFO_SPEEX;
						break;
					default:
						break;
				}
		        
				switch(streamInfo.videoCodec)
				{
					case 1:
						videoCodec = Session.CODEC_INFO_H263;
						break;
					case 2:
						videoCodec = Session.CODEC_INFO_H264;
						break;
					default:
						break;
				}
		        
				switch(streamInfo.videoBitrate)
				{				
					case 1:
						strBitrate = "1024";
						break;
					case 2:
						strBitrate = "768";
						break;
					case 3:
						strBitrate = "512";
						break;
					case 4:
						strBitrate = "256";
						break;
					case 5:
						strBitrate = "128";
						break;
					case 6:
						strBitrate = "64";
						break;
					default:
						break;
				}
		        
				InitSipStack(false, regInfo.myIp, regInfo.myPbxPort, regInfo.pbxServerIp, regInfo.pbxServerPort, regInfo.myTelNo, regInfo.pbxRegPass, regInfo.pbxExpire, 
						audioCodec, videoCodec, strBitrate);
				if(DEBUG) Log.i(TAG, "PBX SipStack Created!!" + regInfo.myIp + " " + regInfo.myPbxPort);
		        
				InitSipStack(true,  regInfo.myIp, regInfo.myPttPort, regInfo.pttServerIp, regInfo.pttServerPort, regInfo.myTelNo, regInfo.pttRegPass, regInfo.pttExpire, 
						audioCodec, videoCodec, strBitrate);
				if(DEBUG) Log.i(TAG, "PTT SipStack Created!!" + regInfo.myIp + " " + regInfo.myPttPort);
				
				Property.setFtpInfo(regInfo.pttServerIp);
				
				callManager.initStatus();
		        
				// Exact-alarm devices hold the Wi-Fi lock only on Wi-Fi and rely on alarms that
				// wake the device; the others hold the wake lock for the whole session and use the
				// Timer. offStack undoes whichever branch ran, using the same isExactAlarm value.
				if(isExactAlarm)
				{
					if(isWiFi)
					{
						wifiLock.acquire();
						if(DEBUG) Log.i(TAG, "WiFi Network Wake Lock");
					}
					
					registerReceiver(alarmReceiver, new IntentFilter("com.dortevo.alarmMessage"));
					setAlarmManager();
				}
				else 
				{
					wakeLock.acquire();
					setKeepAliveTimer(true);
				}
			}
			else
			{
				if(DEBUG) Log.i(TAG, "User ID/Password not found");
			}
		}
	}
	
	/**
	 * Reverses onStack: keep-alives stop first, calls end, the native stacks close, locks are
	 * released, both registration flags clear and the notifications return to the stopped state.
	 */
	public void offStack()
	{
		if(isStackOn)
		{
			isStackOn = false;
			
			if(isExactAlarm)
			{
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				am.cancel(alarmPI);
				
				// alarmReceiver is registered only in onStack's exact-alarm branch, which this
				// branch mirrors.
				unregisterReceiver(alarmReceiver);
			}
			else 
			{
				setKeepAliveTimer(false);
			}
			
			callManager.endCall();
			callManager.initStatus();
			
			CloseSipStack();
			if(wifiLock.isHeld())
				wifiLock.release();
			
			if(wakeLock.isHeld())
				wakeLock.release();
			
			isRegPtt = false;
			isRegPbx = false;
			
			setSipIndicator(REG_STATUS_STOP);
			setTrayBtnIndicator(false);
			
			if(isDebugInfo)
				broadcastDebugRegInfo("OFF Stack");
		}
	}
	
	/**
	 * InitSipStack is called with isPtt false for the PBX stack and true for the PTT stack, as the
	 * logs in onStack show; CloseSipStack is paired with it in offStack.
	 */
	private native void InitSipStack(boolean isPtt, String myIp, int myPort, String serverIp, int serverPort, String myTelNo, String myPassword, int expire, int audioCodec, int videoCodec, String videoBitrate);
	private native void CloseSipStack();
	
	public native void SetBitrate(String videoBitrate);
	
	public native void SendSms(String toTelNo, String fromTelNo, String content, String smsCallId, int isPttServer);
	public native void SendGroupRequest(String method, String groupId, String telNo, String adding_member_info);
	public native void SendKeepAlive(boolean isPttServer);
	public native void SendBye(boolean isPttServer, String callId);
	public native void SendCancel(boolean isPttServer, String callId);
	public native void SendInfo(boolean isPttServer, String callId, String infoType);
	public native String SendInvite(boolean isPttServer, String toTelNo, String displayName, String adding_member_info, int audioPort, int videoPort, String videoBitrate, String callType, int isHoldCall, String sdp, String calleeTelNo);
	public native void SendGroupMemberRequest(String requestType, String channelNo);
	public native void SmsDel(String smsId);
	
	public native void Send200Sdp(boolean isPttServer, String callId, int audioPort, int videoPort, boolean isPtt);
	public native void Send486(boolean isPttServer, String callId);
	public native void Send480(boolean isPttServer, String callId);
	
	public native boolean GetSmsInfo(Object smsStruct, String callId);
	public native boolean GetSessionInfo(boolean isPttServer, Object callStruct, String callId);
	public native boolean GetCallInfo(boolean isPttServer, Object callStruct, String callId);
	
	public void onPnpResponse(String myIp, String data)
	{
		ArrayList<String> tokList = Util.strToken(data, "|");
		if(tokList.size() == 6)
		{
			String telNo = Util.passDecoding(tokList.get(0));
			if(regInfo.myTelNo.equals(telNo) || regInfo.myTelNo.isEmpty())
			{
				if(regInfo.myTelNo.isEmpty())
					optionUpdate(this, "telno", telNo);
				
				if(isDebugInfo)
					broadcastDebugRegInfo("PNP Response Tel No : " + telNo);
				
				regInfo.setAuthInfo(telNo, Util.passDecoding(tokList.get(1)));
				regInfo.pbxServerIp =tokList.get(2);
				regInfo.pbxServerPort = Integer.parseInt(tokList.get(3));
				regInfo.pttServerIp = tokList.get(4);
				regInfo.pttServerPort = Integer.parseInt(tokList.get(5));
				regInfo.myIp = myIp;
				
				isPnpUserOk = true;
				preTriedAddr.clear();
				// Save LAST network information to resolve multihoming
				saveLastNetworkInterfaceName(myIp);
				onStack();
			}
			else if(!regInfo.myTelNo.equals(telNo))
			{
				if(invalidCountBT == 0)
				{
					callManager.showToastLong(getResources().getString(R.string.invalid_device));
					if(isDebugInfo)
						broadcastDebugRegInfo("PNP Response : Invalid Device");
				}
				
				if(++invalidCountBT == 5)
					invalidCountBT = 0;
				
				isPnpUserOk = false;
			}
		}
		else
		{
			// Any other token count leaves the PNP state unaccepted, so the next tick asks again.
			isPnpUserOk = false;
		}
	}
	
	public void onPnpReject()
	{
		// The server refused the device; the next tick sends another request.
		isPnpUserOk = false;
		
		if(unregCountBT == 0)
		{
			callManager.showToastLong(getResources().getString(R.string.unregistered_device));
			if(DEBUG) Log.i(TAG, "unregistered_device");
			if(isDebugInfo)
				broadcastDebugRegInfo("PNP Reject : Unregistered Device");
		}
		
		if(++unregCountBT == 5)
			unregCountBT = 0;
	}
	
	public void onSipMessage(boolean isPttServer, String callId, String message, int type)
	{		
		// Every message is echoed to the debug broadcast when debug info is on. Registration
		// results update the per-server flags, broadcast REGINFO codes and set the indicator;
		// other codes go to CallManager.
		if(isDebugInfo)
			broadcastDebugRegInfo(message);
		
		switch(type)
		{			
			// The 403 and 404 cases differ only in the code broadcast and the toast text.
			case MSG_RECV_REGISTER_FAIL_403:
				if(isPttServer)
				{
					isRegPtt = false;
					broadcastRegInfo(true, INFO_REG_FORBIDDEN);
					callManager.showToast("PTT Registration Fail. 403 Forbidden");
					if(DEBUG) Log.i(TAG, "PTT Registration Fail 403");
				}
				else
				{
					isRegPbx = false;
					broadcastRegInfo(false, INFO_REG_FORBIDDEN);
					callManager.showToast("PBX Registration Fail. 403 Forbidden");
					if(DEBUG) Log.i(TAG, "PBX Registration Fail 403");
				}
				
				// The indicator drops to stopped only when neither server is still registered.
				if(!isRegPtt && !isRegPbx)
				{
					setSipIndicator(REG_STATUS_STOP);
					setTrayBtnIndicator(false);
				}
				break;
			case MSG_RECV_REGISTER_FAIL_404:
				if(isPttServer)
				{
					isRegPtt = false;
					broadcastRegInfo(true, INFO_REG_NOTFOUND);
					callManager.showToast("PTT Registration Fail. 404 Not Found");
					if(DEBUG) Log.i(TAG, "PTT Registration Fail 404");
				}
				else
				{
					isRegPbx = false;
					broadcastRegInfo(false, INFO_REG_NOTFOUND);
					callManager.showToast("PBX Registration Fail. 404 Not Found");
					if(DEBUG) Log.i(TAG, "PBX Registration Fail 404");
				}
				
				if(!isRegPtt && !isRegPbx)
				{
					setSipIndicator(REG_STATUS_STOP);
					setTrayBtnIndicator(false);
				}
				break;
			case MSG_RECV_UNREGISTER_OK:
				if(isPttServer)
				{
					isRegPtt = false;
					broadcastRegInfo(true, INFO_UNREG_OK);
					if(DEBUG) Log.i(TAG, "PTT Unregistration");
				}
				else
				{
					isRegPbx = false;
					broadcastRegInfo(false, INFO_UNREG_OK);
					if(DEBUG) Log.i(TAG, "PBX Unregistration");
				}
				
				if(!isRegPtt && !isRegPbx)
				{
					setSipIndicator(REG_STATUS_STOP);
					setTrayBtnIndicator(false);
				}
				break;
			case MSG_RECV_REGISTEROK:
				if(isPttServer)
				{
					// Only the first OK after being unregistered acts; later OKs while registered
					// change nothing.
					if(!isRegPtt)
					{
						isRegPtt = true;
						tryTimes = 0;
						broadcastRegInfo(true, INFO_REG_OK);
						
						if(!isRegPbx)
							setSipIndicator(REG_STATUS_PTTONLY);
						
						if(DEBUG) Log.i(TAG, "PTT Registration OK!!");
						
						// After PTT registration: fetch the group list if there is none, try to
						// join a channel and close the PNP request object.
						if(callManager.channelList == null)
						{
							callManager.groupRequest(true);
						}
						
						enterChannel();
						
						if(pnpUser != null)
						{
							pnpUser.close();
							pnpUser = null;
						}
					}
				}
				else
				{
					if(!isRegPbx)
					{
						isRegPbx = true;
						tryTimes = 0;
						broadcastRegInfo(false, INFO_REG_OK);
						
						if(!isRegPtt)
							setSipIndicator(REG_STATUS_PBXONLY);
						
						if(DEBUG) Log.i(TAG, "PBX Registration OK!!");
					}
				}
				
				// Both registered: the full indicator replaces the single-server one set above.
				if(isRegPtt && isRegPbx)
				{
					setSipIndicator(REG_STATUS_ALL);
				}
				
				break;
				
			// A server-requested restart runs a full stop and resume; with isPnpUserOk cleared,
			// the next tick starts over from a PNP request.
			case MSG_RECV_PTTRESTART:
				callManager.showToastLong(getResources().getString(R.string.ask_restart_service));
				stopService();
				restartService();
				break;
				
			case MSG_RECV_PRIMARY_PTTINFORM_ON:
			case MSG_RECV_SECONDARY_PTTINFORM_ON:
			case MSG_RECV_PRIMARY_PTTINFORM_OFF:
			case MSG_RECV_SECONDARY_PTTINFORM_OFF:
				break;
			case MSG_RECV_INFORM_PRIMARY_PTT_OFF :
			case MSG_RECV_INFORM_SECONDARY_PTT_OFF :
			case MSG_RECV_INFORM_PRIMARY_PTT_ON :
			case MSG_RECV_INFORM_SECONDARY_PTT_ON :							
				break;
				
			default:
			{
				if(callManager != null)
				{
					if(isPttServer)
					{
						if(DEBUG) Log.i(TAG, "PTT : " + message);
						callManager.OnPttSipEvent(callId, message, type);
					}
					else
					{
						if(DEBUG) Log.i(TAG, "PBX : " + message + " " + type);
						callManager.OnPbxSipEvent(callId, message, type);
					}
				}
			}
			break;		
		}
	}
	
	/**
	 * Broadcasts com.dortevo.regMessage with ISPTT naming the server and REGINFO holding one of
	 * the INFO_* codes.
	 */
	private void broadcastRegInfo(boolean isPtt, int infoRegMsg)
	{
		Intent intent = new Intent();
		intent.setAction("com.dortevo.regMessage");
		intent.putExtra("ISPTT", isPtt);
		intent.putExtra("REGINFO", infoRegMsg);
		sendBroadcast(intent);
	}
	
	/**
	 * Engineering debug text, sent as eng_debug_info on com.dortevo.regInformation.
	 */
	private void broadcastDebugRegInfo(String infoRegMsg)
	{
		Intent intent = new Intent();
		intent.setAction("com.dortevo.regInformation");
		intent.putExtra("eng_debug_info", infoRegMsg);
		sendBroadcast(intent);
	}
	
	/**
	 * Last action given to setSipIndicator; setCradleIndicator and the Bluetooth handler reuse it
	 * to redraw the same state.
	 */
	private int regAction = REG_ACTION_STOP;
	
	/**
	 * Paused maps to STOP; otherwise both flags give ALL, PBX alone PBXONLY, PTT alone PTTONLY,
	 * and neither START, meaning the loop runs but nothing is registered yet.
	 */
	public int getRegStatus()
	{
		int regStatus;
		
		if(isServiceTimerPaused)
			regStatus = REG_STATUS_STOP;
		else if(isRegPtt && isRegPbx)
			regStatus = REG_STATUS_ALL;
		else if(isRegPbx)
			regStatus = REG_STATUS_PBXONLY;
		else if(isRegPtt)
			regStatus = REG_STATUS_PTTONLY;
		else
			regStatus = REG_STATUS_START;
		
		return regStatus;
	}
	
	/**
	 * Records the action, then either hands off to setCradleIndicator when the control module is
	 * linked, so the battery summary is shown, or picks an icon and text and posts the ongoing
	 * notification. It posts only while no channel is entered and either no channels exist or none
	 * is connected; the channel notification uses the same id, so posting would replace it.
	 */
	private void setSipIndicator(int act)
	{
		int icon=-1;
		String status = "";
		regAction = act;
		
		if(isBtControlConnected)
		{
			setCradleIndicator();
		}
		else
		{
			switch(regAction)
			{
				case REG_ACTION_STOP:
					if(isBtControlConnected)
						icon = R.drawable.service_icon_rb;
					else
						icon = R.drawable.service_icon_all_b;
					status = getResources().getString(R.string.need_sip_auth);
					isChannelInvited = false;
					break;
				case REG_ACTION_START:
					if(isBtControlConnected)
						icon = R.drawable.service_icon_rb;
					else
						icon = R.drawable.service_icon_all_b;
					status = getResources().getString(R.string.start_sip_auth);
					break;
				case REG_ACTION_PBX:
					if(isBtControlConnected)
						icon = R.drawable.service_icon_b;
					else
						icon = R.drawable.service_icon_nb;
					status = getResources().getString(R.string.pbx_register);
					break;
				case REG_ACTION_PTT:
					if(isBtControlConnected)
						icon = R.drawable.service_icon_r;
					else
						icon = R.drawable.service_icon_nr;
					status = getResources().getString(R.string.ptt_register);
					break;
				case REG_ACTION_ALL:
					if(isBtControlConnected)
						icon = R.drawable.service_icon_all_e;
					else
						icon = R.drawable.service_icon_all_ne;
					status = getResources().getString(R.string.complete_auth);
					break;
				default:
					break;
			}
			
			NotificationManager notifyManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

			Intent intent = new Intent(SipStackService.this, EveryTalk.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(SipStackService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			if(!isChannelInvited && (callManager.channelCount <= 0 || callManager.connectChannelPos < 0))
			{
				Notification notification;
				notification = new Notification.BigTextStyle(new Notification.Builder(this)
					.setContentTitle("EveryTalk")
					.setContentText(status)
					.setSmallIcon(icon)
					.setContentIntent(contentIntent)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon)))
					.setSummaryText(status)
					.bigText("SIP Service Status")
					.build();
				
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				
				notifyManager.notify(IndicatorId.everytalk_sip_notify_id, notification);			
			}
		}
	}
	
	/**
	 * Posts the same ongoing notification with the cradle battery text as summary. The action
	 * picks the base icon; after a channel is entered, PTT-only and full registration swap in the
	 * channel icons. Unlike setSipIndicator it posts in every case.
	 */
	private void setCradleIndicator()
	{
		int icon=-1;
		String status = "";
		String strStatus = getBtControlStatus();
		
		switch(regAction)
		{
			case REG_ACTION_STOP:
				if(isBtControlConnected)
					icon = R.drawable.service_icon_rb;
				else
					icon = R.drawable.service_icon_all_b;
				status = getResources().getString(R.string.need_sip_auth);
				break;
			case REG_ACTION_START:
				if(isBtControlConnected)
					icon = R.drawable.service_icon_rb;
				else
					icon = R.drawable.service_icon_all_b;
				status = getResources().getString(R.string.start_sip_auth);
				break;
			case REG_ACTION_PBX:
				if(isBtControlConnected)
					icon = R.drawable.service_icon_b;
				else
					icon = R.drawable.service_icon_nb;
				status = getResources().getString(R.string.pbx_register);
				break;
			case REG_ACTION_PTT:
				if(isBtControlConnected)
					icon = R.drawable.service_icon_r;
				else
					icon = R.drawable.service_icon_nr;
				status = getResources().getString(R.string.ptt_register);
				break;
			case REG_ACTION_ALL:
				if(isBtControlConnected)
					icon = R.drawable.service_icon_all_e;
				else
					icon = R.drawable.service_icon_all_ne;
				status = getResources().getString(R.string.complete_auth);
				break;
			default:
				break;
		}
		
		if(isChannelInvited)
		{
			switch(getRegStatus())
			{
			case REG_STATUS_STOP:
				break;
			case REG_STATUS_START:
				break;
			case REG_STATUS_PBXONLY:
				break;
			case REG_STATUS_PTTONLY:
				if(isBtControlConnected)
					icon = R.drawable.service_icon_pbx_off;
				else
					icon = R.drawable.service_icon_off;
				break;
			case REG_STATUS_ALL:
				if(isBtControlConnected)
					icon = R.drawable.service_icon_all_in;
				else
					icon = R.drawable.service_icon_pbx_on;
				break;
			}
		}
		
		NotificationManager notifyManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(SipStackService.this, EveryTalk.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(SipStackService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification;
		notification = new Notification.BigTextStyle(new Notification.Builder(this)
			.setContentTitle("EveryTalk")
			.setContentText(status)
			.setSmallIcon(icon)
			.setContentIntent(contentIntent)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon)))
			.setSummaryText(strStatus)
			.bigText("SIP Service Status")
			.build();
		
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		notifyManager.notify(IndicatorId.everytalk_sip_notify_id, notification);			
	}
	
	/**
	 * Each byte becomes 0x plus two upper-case hex digits and a space; Formatter treats negative
	 * bytes as unsigned, so {1, -51} gives 0x01 0xCD with a trailing space.
	 */
	private String bytesToHexString(byte[] bytes) 
	{
		String hexStr = "";
		for (int i = 0; i < bytes.length; i++) 
		{
			hexStr += String.format("0x%02X ", bytes[i]);
		}
		return hexStr;
	}
	
	/**
	 * First alarm 35 seconds from now, on the elapsed-time clock so it wakes the device. Below API
	 * 19 it repeats every 35 seconds; from 19 it fires once and alarmReceiver schedules the next.
	 */
	private void setAlarmManager()
	{
		long firstTime = SystemClock.elapsedRealtime() + 35000;
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		if(Build.VERSION.SDK_INT < 19)
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 35000, alarmPI);
		else
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, alarmPI);
	}
	
	/**
	 * Records whether a channel was entered and posts the matching notification. Entering while
	 * stopped returns after only recording the flag; leaving shows the full-registration icon. The
	 * summary shows the cradle status when the module is linked, else the completed text.
	 */
	public void setChannelIndicator(boolean enterCH)
	{
		isChannelInvited = enterCH;
				
		int icon=-1;
		if(enterCH)
		{
			switch(getRegStatus())
			{
				case REG_STATUS_STOP:
					return;
				case REG_STATUS_START:
					break;
				case REG_STATUS_PBXONLY:
					break;
				case REG_STATUS_PTTONLY:
					if(isBtControlConnected)
						icon = R.drawable.service_icon_pbx_off;
					else
						icon = R.drawable.service_icon_off;
					break;
				case REG_STATUS_ALL:
					if(isBtControlConnected)
						icon = R.drawable.service_icon_all_in;
					else
						icon = R.drawable.service_icon_pbx_on;
					break;
			}
		}
		else
		{
			if(isBtControlConnected)
				icon = R.drawable.service_icon_all_e;
			else
				icon = R.drawable.service_icon_all_ne;
		}
		
		String status = getResources().getString(R.string.complete_auth);
		String strStatus = "";
		NotificationManager notifyManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(SipStackService.this, EveryTalk.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(SipStackService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if(isBtControlConnected)
			strStatus = getBtControlStatus();
			
		if(strStatus.equals(""))
			strStatus = status;
		
		Notification notification = new Notification.BigTextStyle(new Notification.Builder(this)
			.setContentTitle("EveryTalk")
			.setContentText(status)
			.setSmallIcon(icon)
			.setContentIntent(contentIntent)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon)))
			.setSummaryText(strStatus)
			.bigText("SIP Service Status")
			.build();
		
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		notifyManager.notify(IndicatorId.everytalk_sip_notify_id, notification);			  
	}
	
	/**
	 * Separate ongoing notification under its own id; hiding cancels it, and showing makes a tap
	 * open ControlMenuBlank.
	 */
	public void setTrayBtnIndicator(boolean show)
	{
		NotificationManager notifyManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		
		if(!show)
		{
			notifyManager.cancel(-65532);
			return;
		}
		
		Intent intent = new Intent(SipStackService.this, ControlMenuBlank.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(SipStackService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification.Builder(this)
			.setContentTitle("EveryTalk")
			.setContentText(getResources().getString(R.string.txt_ch_ptt_hide))
			.setSmallIcon(R.drawable.pop_channel_icon_hide)
			.setContentIntent(contentIntent)
			.build();
		
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		notifyManager.notify(-65532, notification);
	}
	
	/**
	 * Maps the reading onto 0 to 10: at or below 0 gives 0, 200 or more gives 10, otherwise value
	 * / 20 + 1, so 95 gives 5. The no-reading sentinel is checked last and gives -1.
	 */
	private int getBtControlChargeLevel()
	{
        int chargeLevel;
        
        if(btChargerValue <= 0)
        	chargeLevel = 0;
        else if(btChargerValue >= 200)
        	chargeLevel = 10;
        else
        	chargeLevel = btChargerValue / 20 + 1;
        
        if(btChargerValue == -10000)
       		chargeLevel = -1;

        return chargeLevel;
	}
	
	/**
	 * Half the reading, clamped to 0..100, as a percentage: 95 shows Cradle ON, Battery 47%. The
	 * sentinel shows Cradle OFF.
	 */
	private String getBtControlStatus()
	{
		String strStatus = "Cradle ON, Battery ";
		
		if(getBtControlChargeLevel() == -1)
			strStatus = "Cradle OFF";
		else
		{
			int percent;
			
			percent = btChargerValue / 2;
			if(percent > 100)
				percent = 100;
				                	
			if(percent < 0)
				percent = 0;

			strStatus += Integer.toString(percent);
			strStatus += "%";
		}
		
		return strStatus;
	}
	
    /**
     * Keeps the headset proxy the Bluetooth poll needs; onDestroy closes it if it arrived.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener()
	{
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			if(profile == BluetoothProfile.HEADSET)
			{
				bluetoothHeadset = (BluetoothHeadset)proxy;
				if(DEBUG) Log.i(TAG, "Bluetooth Service Connected");
			}
		}

		@Override
		public void onServiceDisconnected(int profile)
		{
			if(profile == BluetoothProfile.HEADSET)
			{
				bluetoothHeadset = null;
				if(DEBUG) Log.i(TAG, "Bluetooth Service Disconnected");
			}
		}
	};
	
    /**
     * Marks Bluetooth audio as connected when SCO reports connected; other SCO states leave the
     * flag as it is.
     */
    private BroadcastReceiver scoStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
            {
            	bluetoothScoStatus = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            	if(bluetoothScoStatus == AudioManager.SCO_AUDIO_STATE_CONNECTED)
            	{
            		  isBtAudioConnected = true;
            		  if(DEBUG) Log.i(TAG, "Bluetooth SCO ON");
            	}
            }
        }
    };
    
    /**
     * Registers the media button receiver on every start; START_STICKY asks the system to recreate
     * the service if it is killed.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
		
		return START_STICKY;
	}
    
	@Override
    public IBinder onBind(Intent intent)
	{
		return binder;
    }
	
	/**
	 * Lets the call video overlay reposition itself after a rotation or other configuration
	 * change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		videoVoip.optimizePosition();
	}

	/**
	 * Stops CallManager, Bluetooth, the codecs and all four timers, tears the stack down through
	 * offStack, closes every overlay and unregisters the receivers, the phone state listener, the
	 * settings observer and the sensor listener.
	 */
	@Override
    public void onDestroy()
	{
		callManager.close();
		
		audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
		
		if(bluetoothControl != null)
			bluetoothControl.stop();
		
		if(bluetoothHeadset != null)
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
			
		Speex.close();
		EchoCanceller.ecDeinit();
		
		if(btTimer != null)
			btTimer.cancel();
		
		if(pnpUser != null)
			pnpUser.close();
		
		if(serviceTimer != null)
			serviceTimer.cancel();
	
		if(mobileHPRITimer != null)
			mobileHPRITimer.cancel();
		
		if(keepAliveTimer != null)
			keepAliveTimer.cancel();
		
		offStack();
		
		controlMenu.close();
		controlMenuPtt.close();
		groupView.close();
		memberView.close();
		videoVoip.close();
		videoPtt.close();
		audioPtt.close();
		blackView.close();
		
		unregisterReceiver(scoStateReceiver);
		unregisterReceiver(pttKeyReceiver);
		
		unregisterReceiver(BTReceiver);
		unregisterReceiver(PhoneStateReceiver);
		if(phoneStateListener != null && telManager != null)
			telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(changeLocalDetector);
		getContentResolver().unregisterContentObserver(settingsContentObserver);
		
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
		
		preTriedAddr.clear();
		
		if(DEBUG) Log.i(TAG, "SipStack Service Destroyed!!");
		super.onDestroy();
	}
	
	/**
	 * Local binder; getService is package-private, so only classes in this package can reach the
	 * service through it.
	 */
	public class SipStackServiceBinder extends Binder
	{
    	SipStackService getService()
        {
    		return SipStackService.this;
    	}
    }
	
	/**
	 * Looks up the two AudioManager methods once; on NoSuchMethodException they stay null.
	 */
	private static void initializeRemoteControlRegistrationMethods() 
    {
        try 
        {
            if (registerMediaButtonEventReceiver == null) 
            {
            	registerMediaButtonEventReceiver = AudioManager.class.getMethod(
                    "registerMediaButtonEventReceiver",
                    new Class[] { ComponentName.class } );
            }
            if (unregisterMediaButtonEventReceiver == null) 
            {
            	unregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
                    "unregisterMediaButtonEventReceiver",
                    new Class[] { ComponentName.class } );
            }
        } 
        catch (NoSuchMethodException nsme) 
        {
            //unsupported
        }
    }
    
    /**
     * Component of the media button receiver, registered in onStartCommand and unregistered in
     * onDestroy.
     */
    private ComponentName remoteControlResponder;

    private void registerRemoteControl() 
    {
        try 
        {
            if (registerMediaButtonEventReceiver == null) return;
            registerMediaButtonEventReceiver.invoke(audioManager,
                remoteControlResponder);
        } 
        catch (InvocationTargetException ite) 
        {
            // unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) 
            {
                throw (RuntimeException) cause;
            } 
            else if (cause instanceof Error) 
            {
                throw (Error) cause;
            } 
            else 
            {
                // unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } 
        catch (IllegalAccessException ie) 
        {
        	if(DEBUG) Log.i(TAG, "unexpected " + ie);
        }
    }

    private void unregisterRemoteControl() {
        try {
            if (unregisterMediaButtonEventReceiver == null) return;
            unregisterMediaButtonEventReceiver.invoke(audioManager,
                remoteControlResponder);
        } catch (InvocationTargetException ite) {
            // unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        }
    }
    
	public native void Send18x(boolean isPttServer, String callId);
    
    /**
     * Resolves a host name or address on a background thread and returns the dotted address, or
     * null when resolution fails; loadOptionTable waits on it with get().
     */
    private class ProcessGetAddressIPFromUrl extends AsyncTask<String, Void, String> {

    	   @Override
    	   protected String doInBackground(String... params) {
    	    String address = null;

    	    try {
    	     InetAddress giriAddress = InetAddress.getByName(params[0]);
    	     address = giriAddress.getHostAddress();

    	    } catch (Exception e) {
    	     e.printStackTrace();
    	    }

    	    return address; 
    	   }   
    }
    
    public static String extractAddressFromUrl(String url) {
  	  String urlToProcess = null;
  	  int pos;

  	  // Find protocol end:
  	  pos = url.indexOf("://");
  	  if (pos > 0) {
  	  urlToProcess = url.substring(pos + 3);
  	  } else {
  	  urlToProcess = url;
  	  }
  	  // Find port number start ( if specified ):
  	  pos = urlToProcess.indexOf(':');
  	  if (pos >= 0) {
  	  urlToProcess = urlToProcess.substring(0, pos);
  	  }
  	  // Find resource path ( if specified ):
  	  pos = urlToProcess.indexOf('/');
  	  if (pos >= 0) {
  	  urlToProcess = urlToProcess.substring(0, pos);
  	  }
  	  // Find query string ( if exists ):
  	  pos = urlToProcess.indexOf('?');
  	  if (pos >= 0) {
  	  urlToProcess = urlToProcess.substring(0, pos);
  	  }
  	  return urlToProcess;
  	}
    
    /**
     * Counts SMS history rows whose confirm column is 0.
     */
    private int getUnreadSMS()
    {
    	DbAdapter dbAdapter = new DbAdapter(this, "smshistory");	
    	dbAdapter.open();
    	String sql_query = "select * from smshistory where confirm=0";
    	Cursor c = dbAdapter.fetchData(sql_query);
    	int unreadCnt = c.getCount();
    	c.close();
    	dbAdapter.close();
    	
    	return unreadCnt;
    }
    
    /**
     * Broadcasts the unread SMS count for launchers that listen for BADGE_COUNT_UPDATE, naming
     * this package and its launcher activity; the stopped-packages flag is added above API 10.
     * Returns the same count.
     */
    public int updateIconBadgeCount() 
    {
    	Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName(this));
        
        int unreadCnt = getUnreadSMS();
        intent.putExtra("badge_count", unreadCnt);
        if(Build.VERSION.SDK_INT > 10)
        	intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
        
        return unreadCnt;
    }
    
    /**
     * First launcher activity of this package, or null when none resolves.
     */
    private String getLauncherClassName(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(getPackageName());

        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent,0);
        if (resolveInfoList!=null && resolveInfoList.size() > 0)
        {
            return resolveInfoList.get(0).activityInfo.name;
        }
        return null;
    }
    
    /**
     * On mobile only, finds the interface that owns the given IPv4 address and stores its name in
     * the option table when it differs from the cached one or no interface matched, in which case
     * an empty name is stored. A later getHostAddress then prefers that interface.
     */
    private void saveLastNetworkInterfaceName(String mobile_ip) {
    	String netName="";
    	if(!isWiFi)
    	{
	      try {
			Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements())
			{
				NetworkInterface inter = en.nextElement();
		        Enumeration<InetAddress> enumIpAddr = inter.getInetAddresses();
		        
		        while(enumIpAddr.hasMoreElements())
			    {
		        	InetAddress inetAddress = enumIpAddr.nextElement();
		            
		        	if(!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress instanceof Inet4Address)
		            {
		            	if(inetAddress.getHostAddress().equals(mobile_ip))
		            	{
		            		netName = inter.getName();
		            		break;
		            	}
		            }
			    }
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	    	
	      if(netName == null || lastNetInterName == null || netName.length() <= 0 || !lastNetInterName.equals(netName))
	      {
	    	  // network interface name changed, store the new one
	    	  try
	    	  {
	    		  dbAdapter = new DbAdapter(this, table);
		    	  dbAdapter.open();
		    	  
		    	  dbAdapter.updateRecord("last_netinter_name", netName, "1");
		    	  lastNetInterName = netName;
	    	  }
	    	  catch (Exception e)
	    	  {
	    		  e.printStackTrace();
	    	  }
	    	  finally
	    	  {
	    		  dbAdapter.close();
	    	  }
	      }
    	}
    }
}
