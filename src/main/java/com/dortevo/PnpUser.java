/*
 * Sends a plug-and-play user request over UDP, from a socket bound to myIp and myPort, to the
 * server address. The request carries a Mac header line. A PnpUserThread started by the
 * constructor receives the replies and hands each one to onRead. onRead passes the line after the
 * response status to sipService.onPnpResponse, or calls onPnpReject on a reject. close() stops and
 * joins the thread before closing the socket.
 */
package com.dortevo;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;

public class PnpUser {
	
	private final String CRLF    = "\r\n";
	private String myIp;
	private String serverIp;
	private int serverPort;
	private SipStackService sipService;
	private PnpUserThread pnpUserThread;
	private UdpSocket udpSocket = null;
	
	
	public PnpUser(SipStackService sipService, String myIp, int myPort, String serverIp, int serverPort) {
		this.sipService = sipService;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.myIp = myIp;
		
		IpAddress ipAddr = new IpAddress(myIp);
		try{
			udpSocket = new UdpSocket( myPort, ipAddr);
			udpSocket.setSoTimeout(500);
		}catch ( SocketException e) {
			e.printStackTrace();
			// If setSoTimeout failed, the socket exists and is closed here; either way udpSocket
			// ends up null, so no thread starts and send_PnpUserRequest only logs an error.
			if ( udpSocket != null) {
				udpSocket.close();
				udpSocket = null;
			}
		}

		if ( udpSocket != null) {
			pnpUserThread = new PnpUserThread( this, udpSocket);
			pnpUserThread.setRun(true);
			pnpUserThread.start();
		}
	}
	
	public void close() {
		if (pnpUserThread != null) {
			pnpUserThread.setRun(false);
			boolean retry = true;
			// join is retried after each interruption, so close returns only after the thread has
			// ended, and only then is the socket closed.
			while ( retry) {
				try {
					pnpUserThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if ( udpSocket != null) {
			udpSocket.close();
		}
	}
	
	public void send_PnpUserRequest(String macId) {
		if ( udpSocket == null) {
			Log.e("EVERYTALK", "send_PnpUserRequest: socket not available");
			return;
		}
		// The request is a status line followed by a Mac line, each ending in CRLF.
		String sendMsg = "SIP/2.0 PNP User Request" + CRLF;
		sendMsg += "Mac: " + macId +  CRLF;
		byte[] sendBuf = sendMsg.getBytes();
		
		IpAddress ip = new IpAddress(serverIp);
		UdpPacket up = new UdpPacket( sendBuf, sendBuf.length, ip, serverPort);
		try {
			udpSocket.send( up);
			Log.i("EVERYTALK","send_PnpUserRequest " + macId);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	public void onRead(String message) {
		if ( message.indexOf("SIP/2.0 PNP User Response") >= 0) {
			
			// For example, "SIP/2.0 PNP User Response\r\nabc\r\n" gives "abc\r\n" after the first
			// CRLF, then at = 3 and data = "abc"; an empty second line or a missing second CRLF
			// sends nothing to the service.
			int at = message.indexOf(CRLF);
			if ( at >= 0) {
				String data =  message.substring(at + 2);
				at = data.indexOf(CRLF );
				if ( at > 0) {
					data = data.substring(0, at);
					sipService.onPnpResponse(myIp, data);
				}
			}
		} else if ( message.indexOf("SIP/2.0 PNP User Reject") >= 0) {
        	sipService.onPnpReject();
        }else{
        	Log.i("EVERYTALK", message);
        }	
	}
}
