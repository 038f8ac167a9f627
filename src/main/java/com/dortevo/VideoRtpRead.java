/*
 * Receiver loop that rebuilds compressed video frames from UDP packets on rtpVideoPlay's socket
 * and decodes each one into the ring of eight slots that VideoRtpDraw shows. Each pass of the
 * outer loop gathers one frame by appending packet payloads, taken past a 16-byte header, to
 * receivedBuffer until a packet with the marker bit arrives. A complete frame is decrypted when
 * its codec is one of the encrypted types, then copied into compressBuffer at recvIndex and
 * decoded into rgbIntBuffer at the same index. Incrementing recvCount publishes it. The thread
 * does nothing until setPaused(false).
 */
package com.dortevo;

import android.util.Log;

import java.io.IOException;

class VideoRtpRead extends Thread {
	
	/**
	 * Upper bound on one assembled frame; a frame that would exceed it is dropped.
	 */
	private final int sizeBuffer = 152064;
	private volatile boolean isRunning = true;
	private volatile boolean isPaused = true;
	private RtpVideoPlay rtpVideoPlay;
	private byte[] receivedBuffer = new byte[sizeBuffer]; 

	public VideoRtpRead(RtpVideoPlay rtpVideoPlay) {
		this.rtpVideoPlay = rtpVideoPlay;
	}
	
	@Override
	public void run() {
		while(isRunning) {
			if(isPaused) {
				try {
					sleep(20);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
							
		        // Per-frame state is reset on every outer pass, so each frame starts at offset 0.
		        boolean receivedCDone = false;
		        boolean isCIF = true;
		        int offSet = 0;
		        int infoCodec = 0;
		        	
		    	while(isRunning){
		    		if(isPaused){
		    			receivedCDone = true;
		    			break;
		    		}
		    			
		    		if( rtpVideoPlay.session.getIsSessionClosing() ) {
		    			receivedCDone = true;
		    			break;
		    		}
		    		
		    		UdpPacket mPacket = new UdpPacket(new byte[2000], 2000);
		    		
		    		try {
		    			// With no socket yet, the loop polls every 20 ms. Receive errors are
		    			// logged and the next packet is awaited, and any partial frame is kept.
		    			if (rtpVideoPlay.udpSocket == null) {
		    				sleep(20);
		    				continue;
		    			}
		    			rtpVideoPlay.udpSocket.receive(mPacket);
		    		} catch (IOException | InterruptedException e) {
		    			e.printStackTrace();
		    			continue;
		    		}
		    		
		    		// Payload type: 34 / 100 plain, 84 / 85 encrypted
		    		infoCodec = mPacket.getData()[1] & (byte)0x7F;
    				// Other payload types are skipped packet by packet. The last accepted type is
    				// stored on rtpVideoPlay and chooses the decoder below.
    				if(infoCodec == Session.CODEC_INFO_H263_ARIA || infoCodec == Session.CODEC_INFO_H264_ARIA ||
    						infoCodec == Session.CODEC_INFO_H263 || infoCodec == Session.CODEC_INFO_H264){
    					rtpVideoPlay.infoCodec = infoCodec;
    				}else{
    					Log.i("EVERYTALK", "Strange Codec Packets");
    					continue;
    				}
		    		
		    		// The top bit of byte 1 is the marker bit; when set, it closes the frame.
		    		int isMarker = (mPacket.getData()[1] & 0x80) >> 7;
		        	int realReceivedSize = mPacket.getLength() - 16;
		        		
		        	// A 66-byte packet carries 66 − 16 = 50 payload bytes, so packets of 66 bytes
		        	// or fewer are skipped, as the log text says.
		        	if(realReceivedSize <= 50){	// Non RTP Packets
		        		Log.i("EVERYTALK", "Non RTP Packets : Size <= 66");
		        		continue;
	    			}
		        		
		        	// A packet that would overflow the buffer abandons the whole frame rather than
		        	// truncating it.
		        	if(offSet + realReceivedSize > sizeBuffer) {
		        		receivedCDone = true;
		        		break;
		        	}
		        		
		        	System.arraycopy(mPacket.getData(), 16, receivedBuffer, offSet, realReceivedSize);
		        		
		        	offSet += realReceivedSize;
		        	if(isMarker == 0)
		        		continue;
		        		
		        	// These flags are read from byte 13 of the marker packet: both 0x60 bits set
		        	// means CIF, and 0x04 sets the portrait flag that VideoRtpDraw uses to rotate.
		        	if( ((mPacket.getData()[13]) & 0x60) == 0x60 )
		        		isCIF = true;
		        	else {
		        		isCIF = false;
		        	}
	            		
		        	if( ((mPacket.getData()[13]) & 0x04) == 0x04 ){
	            		rtpVideoPlay.isPortrait = true;
		        	}else
		        		rtpVideoPlay.isPortrait = false;
	            			
		        	break;
		    	}
		    		
		    	// receivedCDone marks a frame abandoned by a pause, a session close or an
		    	// overflow; such a frame is neither decoded nor counted.
		    	boolean toRecv = !receivedCDone;
		    		
		    	if(!isCIF){   
		    		// A frame not flagged CIF is dropped if it exceeds a quarter of the buffer,
		    		// 38016 bytes.
		    		if(offSet > sizeBuffer/4)
		    			toRecv = false;
		    	}else {
		    		if(offSet > sizeBuffer)
		    			toRecv = false;
		    	}  
		    		
		    	// Receive Done
		    	if(toRecv){
		    		
		    		if(infoCodec == Session.CODEC_INFO_H263_ARIA || infoCodec == Session.CODEC_INFO_H264_ARIA){
		    			// The length is rounded up to a multiple of 16 before Aria.decrypt, for
		    			// example 1000 to 1008. The extra bytes are whatever receivedBuffer holds
		    			// past the frame, and the rounded length is stored as the frame size.
		    			int nMod = offSet % 16;
		    			if(nMod > 0){
		    				offSet += (16-nMod);
		    			}
		    			byte[] outBuffer = new byte[offSet]; // dortevo video data(decrypted) 
		    			byte[] inBuffer = new byte[offSet];  // dortevo video data(encrypted)
		    			
		    			System.arraycopy(receivedBuffer, 0, inBuffer, 0, offSet);
		    			Aria.decrypt(inBuffer, outBuffer, offSet);
		    			
		    			System.arraycopy(outBuffer, 0, rtpVideoPlay.compressBuffer[rtpVideoPlay.recvIndex], 0, offSet);
		    			rtpVideoPlay.compressSize[rtpVideoPlay.recvIndex] = offSet;
		    		}else{
		    			rtpVideoPlay.compressSize[rtpVideoPlay.recvIndex] = offSet;
		    			System.arraycopy(receivedBuffer, 0, rtpVideoPlay.compressBuffer[rtpVideoPlay.recvIndex], 0, offSet);
		    		}
		    		
		    		// The decoder is chosen from rtpVideoPlay.infoCodec: 1 for the two H263 types,
		    		// 2 for the others.
		    		if( rtpVideoPlay.infoCodec == Session.CODEC_INFO_H263_ARIA || rtpVideoPlay.infoCodec == Session.CODEC_INFO_H263 ){
		    			FFmpeg.decompressFrame(1, rtpVideoPlay.compressBuffer[rtpVideoPlay.recvIndex], rtpVideoPlay.compressSize[rtpVideoPlay.recvIndex], 
		    					rtpVideoPlay.rgbIntBuffer[rtpVideoPlay.recvIndex], 12);
		    		}else{
		    			FFmpeg.decompressFrame(2, rtpVideoPlay.compressBuffer[rtpVideoPlay.recvIndex], rtpVideoPlay.compressSize[rtpVideoPlay.recvIndex], 
		    					rtpVideoPlay.rgbIntBuffer[rtpVideoPlay.recvIndex], 12);
		    		}
		    		
	     			// decompressFrame above is asked for size code 12 (CIF), so every decoded picture is
	     			// 352x288 and is drawn as CIF, whatever size the sender flagged.
	     			rtpVideoPlay.isCIF = true;
	     			// recvCount rises only after decoding, so VideoRtpDraw, which draws while
	     			// playCount is behind it, never sees an unfilled slot. recvIndex wraps over 8
	     			// slots.
	     			rtpVideoPlay.recvCount++;
	     			rtpVideoPlay.recvIndex = rtpVideoPlay.recvCount % 8;
		    	}
		}
		
		super.run();
		Log.i("EVERYTALK", "VideoRtpRead Thread End!!");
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
