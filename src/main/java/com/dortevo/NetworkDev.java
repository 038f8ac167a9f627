/*
 * Takes a one-time snapshot of whether one network type is available and connected; the flags do
 * not update afterwards. getIp reports the local address regardless of that type.
 */
package com.dortevo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkDev {
	
	public Boolean isConnected = false;
	public Boolean isValid = false;

	public NetworkDev(Context context, int networkType) {
		/*
		 *  네트워크 연결 여부 체크 
		 */
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		
		NetworkInfo info = connectivity.getNetworkInfo(networkType);
		
		// A null NetworkInfo, as for an unsupported type, leaves both flags false.
		if (info != null) {
			this.isValid = info.isAvailable();	// 꺼져 있음  
			this.isConnected = info.isConnected();	// 꺼저 있거나 연결 끊김.
			
		} else {
			this.isValid = false;
			this.isConnected = false;
		}
	}

	public Boolean isValid() {
		return this.isValid;
	}
	
	public Boolean isConnected() {
		return this.isConnected;
	}

	public String getIp() {
        String addr = Util.getLocalIp();
		return addr;
	}
}
