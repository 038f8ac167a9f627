/*
 * Sender loop that splits each compressed frame from rtpVideoRecord into UDP packets for the
 * address given to setDestination. It waits while paused and while sendCount has caught up with
 * makeCount. It then sends compressBuffer in near-equal chunks, each wrapped by
 * FFmpeg.envelopeFrame, and marks the frame sent by incrementing sendCount.
 */
package com.dortevo;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

class VideoRtpSend extends Thread {	
	private IpAddress destIpAddress;
	private int destPort;
	
	private volatile boolean isRunning = true;
	/**
	 * Starts true, so nothing is sent until setPaused(false).
	 */
	private volatile boolean isPaused = true;
	private RtpVideoRecord rtpVideoRecord;
	private byte[] sendBuffer = new byte[2000]; 
	
	public VideoRtpSend(RtpVideoRecord rtpVideoRecord) {
		this.rtpVideoRecord = rtpVideoRecord;
	}
	
	/**
	 * If the host cannot be resolved, the error is logged and the earlier address, null at first,
	 * is kept, while the port is still updated.
	 */
	public void setDestination(String destAddress, int destPort) {
		try {
			this.destIpAddress = new IpAddress(InetAddress.getByName(destAddress));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		this.destPort = destPort;
	}
	
	@Override
	public void run() {
		while(isRunning) {
			while(isPaused && isRunning) {
				try {
					sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			if(!isRunning)
				break;
			
			if(rtpVideoRecord.sendCount >= rtpVideoRecord.makeCount) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			int remainedSize = rtpVideoRecord.compressSize;
			int offSet = 0;
			
			// Calculate Divide Packet
			int mtuSize = 1000;
			// The chunk count is the size divided by 1000, rounded up, and the chunks are then
			// evened out: 2500 bytes gives 3 packets of 834, 834 and 832 bytes.
			int Packets = (remainedSize + mtuSize - 1) / mtuSize;
			int sizePacket = (remainedSize + Packets - 1) / Packets;
			
			while(remainedSize > 0 && isRunning){
				int sendSize = 0;
		
				if(remainedSize > sizePacket)
					sendSize = sizePacket;
				else
					sendSize = remainedSize;
			
				// The fifth argument is true for every chunk except the last. The CCTV call passes
				// false and 23 where the other call passes true and 12.
				if(rtpVideoRecord.isCCTV)
					FFmpeg.envelopeFrame(rtpVideoRecord.compressBuffer, offSet, sendSize, sendBuffer, remainedSize > sizePacket, false, 23, rtpVideoRecord.getIsFrontCamera(), true, rtpVideoRecord.videoCodec);
				else
					FFmpeg.envelopeFrame(rtpVideoRecord.compressBuffer, offSet, sendSize, sendBuffer, remainedSize > sizePacket, true, 12, rtpVideoRecord.getIsFrontCamera(), true, rtpVideoRecord.videoCodec);
				
				// 16-byte header precedes the payload
				UdpPacket mPacket = new UdpPacket(sendBuffer, 0, sendSize + 16, destIpAddress, destPort);
				
				try {
					// With no socket the chunk is skipped without a message, and a failed send is
					// only logged; either way the chunk counts as sent.
					if (rtpVideoRecord.udpSocket != null)
						rtpVideoRecord.udpSocket.send(mPacket);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				remainedSize -= sendSize;
				offSet += sendSize;
			}
			
			// sendCount rises once per frame, even when the chunk loop stopped early because
			// isRunning became false.
			rtpVideoRecord.sendCount++;
		}
		
		super.run();
		Log.i("EVERYTALK", "VideoRtpSend Thread End!!");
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
