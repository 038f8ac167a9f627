/*
 * Runs a background thread that sends short text datagrams to the PTT server IP from
 * sipService.regInfo over the session's existing sockets. Each round sends a video-port message
 * when the session is video, an RTCP message to destAudioPort+1 when it is PTT, and always an
 * audio-port message to destAudioPort. The first three rounds run about a second apart; after
 * that, rounds start at least 50 seconds apart. Another thread stops it with setRunning(false),
 * which the loop checks on each pass.
 */
package com.dortevo;

import android.util.Log;

import java.io.IOException;
import java.util.Calendar;

class KeepAlive extends Thread {
	private SipStackService sipService;
	private Session session;
	private IpAddress ip;
	private String sendMsg;
	private byte[] sendBuf;
	private UdpPacket sendUp;
	/**
	 * Read at the top of every pass, so clearing it ends the loop once the current pass finishes.
	 */
	private volatile boolean isRunning = true;
	
	public KeepAlive(SipStackService service, Session session)
	{
		this.sipService = service;
		this.session = session;
	}
	
	public void run()
	{
		ip = new IpAddress(sipService.regInfo.pttServerIp);
		// timeBefore marks when the last round started, and tryTimes counts the quick rounds up to
		// 3.
		long timeBefore = 0;
		int tryTimes = 0;
		
		while(isRunning)
		{
			Calendar cal = Calendar.getInstance();
			long timeNow = cal.getTimeInMillis();
			
			// Once three quick rounds are done, the thread polls every 500 ms until 50 seconds
			// have passed since the last round. Example: rounds start near 0, 1 and 2 s; the next
			// starts when the clock is 50 s past the 2 s round, near 52 s, and later rounds follow
			// about every 50 s.
			if(tryTimes == 3 && (timeNow-timeBefore) < 50 * 1000)
			{
				try
				{
					KeepAlive.sleep(500);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				
				continue;
			}
			else
				timeBefore = timeNow;
			
			if(session.getIsVideo() == true)
			{
				sendMsg = "PTT VRTP Port Change|" + sipService.regInfo.myTelNo + "|0|";
				sendBuf = sendMsg.getBytes();

				// Each message goes to the server IP at the session's destination port for that
				// stream, sent from that stream's socket.
				sendUp = new UdpPacket(sendBuf, sendBuf.length, ip, session.sessionInfo.destVideoPort);
				
				try
				{
					// A null socket skips its message, and a send IOException is only printed, so
					// the loop carries on.
					if(session.rtpVideoSocket != null)
						session.rtpVideoSocket.send(sendUp);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if(session.getIsPtt() == true)
			{
				sendMsg = "PTT RTCP Port Change|" + session.groupNo + "|" + sipService.regInfo.myTelNo + "|0|";
				sendBuf = sendMsg.getBytes();

				// The RTCP message goes to the port one above the audio destination port and also
				// carries session.groupNo.
				sendUp = new UdpPacket(sendBuf, sendBuf.length, ip, session.sessionInfo.destAudioPort+1);
				
				try
				{
					if(session.rtcpInformSocket != null)
						session.rtcpInformSocket.send(sendUp);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			
			sendMsg = "PTT ARTP Port Change|" + sipService.regInfo.myTelNo + "|0|";
			sendBuf = sendMsg.getBytes();

			sendUp = new UdpPacket(sendBuf, sendBuf.length, ip, session.sessionInfo.destAudioPort);
			
			try
			{
				if(session.rtpAudioSocket != null)
					session.rtpAudioSocket.send(sendUp);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}	// end of send 
			
			// Only the first three rounds sleep here; later rounds are paced by the 500 ms poll
			// above.
			if(tryTimes < 3)
			{
				try
				{
					KeepAlive.sleep(1000);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				
				tryTimes++;
			}
		}	// end of while
		
		Log.i("EVERYTALK", "KeepAlive Thread End!!");
		
		super.run();
	}

	
	/**
	 * Cleared from another thread to end the loop; the field is volatile, so the loop sees the
	 * change.
	 */
	public void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}
	
	public boolean getRunning()
	{
		return this.isRunning;
	}
}
