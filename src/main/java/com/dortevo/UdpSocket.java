package com.dortevo;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP socket bound to a local address and port. With a timeout set, receive throws
 * SocketTimeoutException (an IOException) when nothing arrives in time.
 */
public class UdpSocket {
	private DatagramSocket socket;
	
	public UdpSocket(int port, IpAddress bindAddr) throws SocketException {
		InetAddress addr = bindAddr.getInetAddress();
		if (addr == null)
			throw new SocketException("Unknown bind address " + bindAddr);
		socket = new DatagramSocket(port, addr);
	}
	
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
	
	public void send(UdpPacket p) throws IOException {
		InetAddress addr = p.address.getInetAddress();
		if (addr == null)
			throw new UnknownHostException(String.valueOf(p.address));
		p.packet.setAddress(addr);
		p.packet.setPort(p.port);
		socket.send(p.packet);
	}
	
	public void receive(UdpPacket p) throws IOException {
		socket.receive(p.packet);
	}
	
	public void close() {
		socket.close();
	}
}
