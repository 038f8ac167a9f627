/*
 * Runs a receive loop on the shared socket, reading each datagram into a fresh 1024-byte buffer
 * and passing its text to PnpUser.onRead until setRun(false) is called.
 */
package com.dortevo;

import java.io.IOException;

class PnpUserThread extends Thread {	
	/**
	 * The field is volatile so that setRun(false), called from another thread in close(), is seen
	 * by the loop.
	 */
	private volatile boolean isRunning = false;
	private UdpSocket udpSocket;
	private PnpUser pnpUser;
	
	public PnpUserThread(PnpUser pnpUser, UdpSocket sock) {
		this.pnpUser = pnpUser;
		udpSocket = sock;
	}
	
	@Override
	public void run() {
		UdpPacket up;
		String message;
		while (isRunning) {
			up = new UdpPacket( new byte[1024], 1024);
			try {
				udpSocket.receive( up);
			} catch (IOException e) {
				// A failed receive skips straight to the next isRunning check.
				e.printStackTrace();
				continue;
			}
			message = new String(up.getData());
			
			try{
				pnpUser.onRead(message);
			}catch ( Exception e) {
				// Exceptions from onRead are only printed, so one bad message does not end the
				// loop.
				e.printStackTrace();
			}
		}
		super.run();
	}
 

	public void setRun(boolean isRun) {
		this.isRunning = isRun;
	}
}
