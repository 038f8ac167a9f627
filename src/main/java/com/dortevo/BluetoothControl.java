/*
 * Keeps one serial RFCOMM link to a device and reports its progress and incoming bytes to a
 * Handler. connect() closes any earlier link and starts a ConnectThread, which blocks in
 * socket.connect(). On success that thread hands the socket to a ConnectedThread, which loops on
 * read() and posts each chunk as MESSAGE_READ. The two thread fields and state are guarded by this
 * object's monitor. A thread that finishes first checks that it is still the current one, so a
 * thread replaced by a later connect() or stop() exits without reporting anything.
 */
package com.dortevo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial (RFCOMM, SPP) link to a Bluetooth PTT cradle or button. Reports to the handler with the
 * SipStackService MESSAGE_* codes: state changes (arg1 = state), bytes read (obj = byte[],
 * arg1 = count), bytes written, the connected device name and toasts.
 */
public class BluetoothControl {
	private static final String TAG = "EVERYTALK";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	// state 0/1: not connected, 2: connecting, 3: connected
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;
	
	private final BluetoothAdapter adapter;
	private final Handler handler;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	/**
	 * Written only through setState, so every change also reaches the handler; holds one of the
	 * STATE_* values 0, 2 or 3.
	 */
	private int state;
	
	public BluetoothControl(Context context, Handler handler) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
		state = STATE_NONE;
	}
	
	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(SipStackService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}
	
	public synchronized int getState() {
		return state;
	}
	
	/**
	 * Any running attempt or open link is closed first, so at most one link exists. The new thread
	 * starts before the state is set, but it reports only under this same monitor, so CONNECTING
	 * always reaches the handler before any result of this attempt.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		
		connectThread = new ConnectThread(device, secure);
		connectThread.start();
		setState(STATE_CONNECTING);
	}
	
	/**
	 * Called by ConnectThread while it holds the monitor, after it has checked that it is still
	 * the current attempt. connectThread is dropped without cancel() because its socket now
	 * belongs to the ConnectedThread. The device name goes out before the CONNECTED change.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		connectThread = null;
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		
		Message msg = handler.obtainMessage(SipStackService.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(SipStackService.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);
		
		setState(STATE_CONNECTED);
	}
	
	/**
	 * Closing the sockets makes the blocked threads fail; each then finds its field already null
	 * and exits without a toast or a second state change.
	 */
	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Both callers are synchronized, so this runs under the monitor. Nulling the fields is what
	 * tells the old threads they were cancelled.
	 */
	private void cancelThreads() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}
	
	private void sendToast(String text) {
		Message msg = handler.obtainMessage(SipStackService.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(SipStackService.TOAST, text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Opens the socket off the caller's thread, since connect() blocks until the remote side
	 * accepts or fails.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;
		
		/**
		 * secure picks an authenticated, encrypted RFCOMM socket, otherwise an unauthenticated
		 * one. If creation throws, socket stays null and run() then goes straight to its catch
		 * branch.
		 */
		public ConnectThread(BluetoothDevice device, boolean secure) {
			this.device = device;
			BluetoothSocket tmp = null;
			try {
				if (secure)
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				else
					tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "Bluetooth socket create failed", e);
			}
			socket = tmp;
		}
		
		@Override
		public void run() {
			// discovery slows a connection down
			adapter.cancelDiscovery();
			
			try {
				socket.connect();
			} catch (Exception e) {
				Log.e(TAG, "Bluetooth connect failed " + e);
				cancel();
				// Only the attempt still registered may report; one replaced by connect() or
				// stop() returns silently and leaves the state its replacer set.
				synchronized (BluetoothControl.this) {
					if (connectThread != this)
						return;
					connectThread = null;
				}
				sendToast("Unable to connect device");
				setState(STATE_NONE);
				return;
			}
			
			// A connect that succeeds after this attempt was replaced closes its own socket
			// instead of opening a second link.
			synchronized (BluetoothControl.this) {
				if (connectThread != this) {
					cancel();
					return;
				}
				connected(socket, device);
			}
		}
		
		public void cancel() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Bluetooth socket close failed", e);
			}
		}
	}
	
	/**
	 * Owns the connected socket and reads from it until the stream fails, ends or is closed by
	 * cancel().
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream in;
		
		public ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			try {
				in = socket.getInputStream();
			} catch (IOException e) {
				Log.e(TAG, "Bluetooth streams failed", e);
			}
		}
		
		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			
			while (true) {
				try {
					bytes = in.read(buffer);
					// End of stream is treated like a lost connection, so both leave through the
					// same path.
					if (bytes < 0)
						throw new IOException("end of stream");
					// The buffer is reused by the next read, so each chunk is copied out. Example:
					// a 3-byte read posts MESSAGE_READ with arg1 3 and a new 3-byte array.
					handler.obtainMessage(SipStackService.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (IOException e) {
					Log.i(TAG, "Bluetooth connection lost " + e);
					// A thread cancelled by stop() or connect() finds its field null or replaced
					// and exits quietly; only a link lost on its own reports a toast and NONE.
					synchronized (BluetoothControl.this) {
						if (connectedThread != this)
							return;
						connectedThread = null;
					}
					cancel();
					sendToast("Device connection was lost");
					setState(STATE_NONE);
					return;
				}
			}
		}
		
		public void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Bluetooth socket close failed", e);
			}
		}
	}
}
