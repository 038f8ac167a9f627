package com.dortevo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address of a UDP peer or of a local bind. A host name or IP string is resolved on first use, so
 * the String constructor throws nothing; getInetAddress() returns null when it cannot be resolved.
 */
public class IpAddress {
	private String host;
	private InetAddress inetAddress = null;
	
	public IpAddress(String host) {
		this.host = host;
	}
	
	public IpAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
		this.host = inetAddress.getHostAddress();
	}
	
	public InetAddress getInetAddress() {
		if (inetAddress == null) {
			try {
				inetAddress = InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return inetAddress;
	}
	
	@Override
	public String toString() {
		return host;
	}
}
