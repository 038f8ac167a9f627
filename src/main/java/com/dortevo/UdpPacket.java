package com.dortevo;

import java.net.DatagramPacket;

/**
 * One datagram over the caller's own byte array. A receive writes into that array and sets the
 * length; a send goes to the address and port given here.
 */
public class UdpPacket {
	DatagramPacket packet;
	IpAddress address = null;
	int port = 0;
	
	// receive
	public UdpPacket(byte[] data, int length) {
		packet = new DatagramPacket(data, length);
	}
	
	// send
	public UdpPacket(byte[] data, int length, IpAddress address, int port) {
		this(data, 0, length, address, port);
	}
	
	public UdpPacket(byte[] data, int offset, int length, IpAddress address, int port) {
		packet = new DatagramPacket(data, offset, length);
		this.address = address;
		this.port = port;
	}
	
	public byte[] getData() {
		return packet.getData();
	}
	
	public int getLength() {
		return packet.getLength();
	}
}
