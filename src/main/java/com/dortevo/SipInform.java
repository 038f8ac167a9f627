/*
 * Exchanges push-to-talk key messages with a server over a UDP socket. run loops on its own
 * thread, reading packets into a 300-byte buffer and classifying each as a YES/NO response or a
 * pipe-separated key code. It passes the code and sender number to the session's pttKeyEvent, and
 * the raw text to setLocation when location fields are present. sendInform builds the outbound
 * text, stamps the session's hold time for hold modes and sends it to the configured server. The
 * running flag is checked only between packets.
 */
package com.dortevo;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class SipInform implements Runnable{
	// PTT key 정보 송수신 모듈
	public final static int INFO_SEND_HOLD = 1;
	public final static int INFO_SEND_RELEASE = 2;
	public final static int INFO_SEND_HOLD_RESPONSE = 3;
	public final static int INFO_SEND_RELEASE_RESPONSE = 4;
	public final static int INFO_SEND_INTERCEPT = 5;
	public final static int INFO_SEND_HOLD_VIDEO = 8;//동영상
	public final static int INFO_SEND_LOCATION = 9;

	/**
	 * Codes 3 and 4 come from YES/NO text, not from a numeric field.
	 */
	public final static int INFO_RECV_HOLD = 1;
	public final static int INFO_RECV_RELEASE = 2;
	public final static int INFO_RECV_RESPONSE_YES = 3;
	public final static int INFO_RECV_RESPONSE_NO = 4;
	public final static int INFO_RECV_HOLD_VIDEO = 8;//동영상
	public final static int INFO_RECV_LOCATION = 9;

	private UdpSocket infoSocket;
	private String serverIp;
	private int serverPort;
	private volatile boolean isRunning = true;
	private Session session;
	/**
	 * Kept across iterations; every branch that reaches dispatch assigns it first.
	 */
	private int msgCode;
	private String msgResult;
	private int sendMode;
	
	public SipInform(Session session, UdpSocket sock, String serverIp, int serverPort) {
		this.session = session;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.infoSocket = sock;
	}
	
	@Override
	public void run() {
		
		while(isRunning){
			// A fresh buffer per packet, so a short message never carries bytes left from the
			// previous one.
			byte[] buffer = new byte[300];
			UdpPacket up = new UdpPacket(buffer, buffer.length);

			try {
				if(infoSocket != null)
					infoSocket.receive(up);
			} catch(IOException ex){
				// A failed receive leaves all state untouched and waits for the next packet.
				continue;
			}
			
			boolean isLocationInfo = false;
			if(session.getIsSessionClosing() == false) { // 제품 종료시 예외 상황 방지용 코드
				String recvData = new String(up.getData());
				// 수신정보 분석
				String telNo = "";
				// YES is tested first, so a packet containing both YES and NO counts as a yes
				// response.
				if(recvData.indexOf("YES") >= 0) {
					msgCode = INFO_RECV_RESPONSE_YES;
					msgResult = "YES";
				} else if(recvData.indexOf("NO") >= 0) {
					msgCode = INFO_RECV_RESPONSE_NO;
					msgResult = "NO";
				} else {
					// With the layout sendInform writes, token 2 is the sender number, token 3 the
					// key code and token 4 the first location field.
					telNo = session.strToken(recvData, "|", 2).trim();
					msgResult = session.strToken(recvData, "|", 3).trim();
					if(msgResult.equals("1")) { // hold(눌림)
						msgCode = INFO_RECV_HOLD;
						String secStr = session.strToken(recvData, "|", 4).trim();
						if(secStr.isEmpty() == false){
							isLocationInfo = true;
						}
					} else if(msgResult.equals("2")) { // 떼임
						msgCode = INFO_RECV_RELEASE;
					} else if(msgResult.equals("8")) { // 화상통화중 버튼눌림
						msgCode = INFO_RECV_HOLD_VIDEO;
						String secStr = session.strToken(recvData, "|", 4).trim();
						if(secStr.isEmpty() == false){
							isLocationInfo = true;
						}
					} else if(msgResult.equals("9")) { // 위치정보수신
						msgCode = INFO_RECV_LOCATION;
						isLocationInfo = true;
					} else {// 모두 아닌경우 info 수신처리 하지 않음
						// Unknown codes skip both the key event and the location update.
						continue; // --> while 루프의 처음으로 이동
					}
				}
				if(msgCode > 0){
					// Rechecked because the session may begin closing while the packet is parsed.
					if(!session.getIsSessionClosing())
						session.pttKeyEvent(msgCode, telNo);
				}
				// 위치 정보 등록
				if(isLocationInfo){
					// The whole raw text is passed on, so the session does its own field parsing.
					session.setLocation(recvData);
				}
			}
		}
	}
	
	public void sendInform(int sendMode, String groupNum, String phoneNum, Location loc){
		String sendData;
		
		// 전송 데이터 작성		
		sendData = "SIP/2.0 PTT KEY|" + groupNum + "|";
		
		switch(sendMode) {
		case 1:
		// hold
		if(loc == null)
			sendData = sendData + phoneNum + "|1|";
		else	
			sendData = sendData + phoneNum + "|1|" + getLocationInfo(loc);
		break;
		case 2:
		// release
		sendData = sendData + phoneNum + "|2|";
		break;
		case 3:
		// hold response
		sendData = "PTT KEY RESPONSE|" + groupNum + "|" + phoneNum + "|0|";
		break;
		case 4:
		// release response
		sendData = "PTT KEY-FREE RESPONSE|" + groupNum + "|" + phoneNum + "|0|";
		break;
		case 5:
		// hold intercept
		sendData = sendData + phoneNum + "|5|";
		break;		
		case 8:
		// hold video
		if(loc == null)
			sendData = sendData + phoneNum + "|8|";
		else
			sendData = sendData + phoneNum + "|8|" + getLocationInfo(loc);
		break;
		case 9:
		// location
		sendData = sendData + phoneNum + "|9|"+ getLocationInfo(loc);
		break;	
		}
		
		// Set before sending, so getSendMode reports this mode even if the send fails.
		this.sendMode = sendMode;
		// 전송처리
		byte[] buf = sendData.getBytes();
		IpAddress ip = new IpAddress(this.serverIp);
		
		UdpPacket dp = new UdpPacket(buf, buf.length, ip, this.serverPort);
		// hold 전송 시각 기록
		if((sendMode == 1 || sendMode==8)){
			// elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
			session.holdTimeTick = SystemClock.elapsedRealtime();
		}
		Log.i("EVERYTALK", "PTT Key Info Send : "+sendData+session.holdTimeTick);
		try {
			if(infoSocket != null)
				infoSocket.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setRunning(boolean pttKeyReceiver_isRunning) {
		this.isRunning = pttKeyReceiver_isRunning;
	}
	
	public int getSendMode(){
		return this.sendMode;
	}

	private String getLocationInfo(Location loc){
		String locInfo = "";
        if(loc == null){
        	locInfo = "";
        }else {
        	// Eight fields, each followed by a pipe; getTime is in epoch milliseconds.
        	locInfo = loc.getProvider() + "|" + loc.getLatitude() + "|" + loc.getLongitude() + "|" + 
        			loc.getAltitude() + "|" + loc.getAccuracy() + "|" + loc.getBearing() + "|" + loc.getSpeed() +
        			"|" + loc.getTime() + "|";
        }
        return locInfo;
	}
}
