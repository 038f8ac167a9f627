/*
 * Moves files to and from a fixed "mmsfiles" directory over SFTP using JSch. init opens the
 * session and SFTP channel that upload, download and mkMMSFilesDir all use. Each transfer ends by
 * disconnecting, so init must succeed again before the next one. Progress from every transfer goes
 * to Property through the shared monitor.
 */
package com.dortevo;

import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class SftpClient {
	private com.jcraft.jsch.Session session = null;
	private Channel channel = null;
	private ChannelSftp channelSftp = null;

	/**
	 * Its running total is never reset, so a later transfer through the same client starts
	 * counting from the earlier total.
	 */
	SystemOutProgressMonitor monitor = new SystemOutProgressMonitor();

	/**
	 * Returns false after disconnecting on any JSchException; the 20000 ms timeout bounds the
	 * connect. The dir argument of upload and download is not read.
	 */
	public boolean init(String host, String userName, String password, int port) {
		JSch jsch = new JSch();

		try {
			session = jsch.getSession(userName, host, port);
			session.setPassword(password);

			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");

			session.setConfig(config);
			session.setTimeout(20000);
			session.connect();

			channel = session.openChannel("sftp");
			channel.connect();
		} catch(JSchException e) {
			e.printStackTrace();
			if (session != null) session.disconnect();
			return false;
		}

		channelSftp = (ChannelSftp)channel;

		return true;
	}

	public boolean upload(String dir, File file) {
		boolean isCompleted = false;
		FileInputStream in = null;

		try {
			in = new FileInputStream(file);
			// cd is relative to the current remote directory; if it fails, mkMMSFilesDir creates
			// the directory and cd is retried.
			channelSftp.cd("mmsfiles");
		} catch (SftpException e) {
			e.printStackTrace();
			if(this.mkMMSFilesDir()) {
				try {
					channelSftp.cd("mmsfiles");
				} catch (SftpException e2) {
					e2.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			// A missing local file ends the session and returns false before anything is sent.
			e1.printStackTrace();
			disconnection();
			return isCompleted;
		}
		try {
			Log.i("EVERYTALK","MMS atach file send start.");
			// OVERWRITE replaces any remote file of the same name; a failed put leaves the result
			// false, but the session is still closed.
			channelSftp.put(in, file.getName(), monitor, ChannelSftp.OVERWRITE);
			isCompleted = true;
			Log.i("EVERYTALK","MMS atach file send end.");
		} catch (SftpException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		disconnection();

		return isCompleted;
	}

	@SuppressWarnings("rawtypes")
	public boolean mkMMSFilesDir() {
		boolean isCompleted = false;
		boolean isMakeMMSDir = true;

		try {
			Vector filelist = channelSftp.ls("/" + Property.getFtpIp());
			for(int i=0; i<filelist.size();i++){
			    if (filelist.get(i).toString().indexOf("mmsfiles") != -1) {
			    	isMakeMMSDir = false;
			    }
			}
			if (isMakeMMSDir) {
				channelSftp.mkdir("mmsfiles");
			}
			isCompleted = true;
		} catch (SftpException e) {
			e.printStackTrace();
		}

		return isCompleted;
	}

	public boolean download(String dir, String downloadFileName, String path) {
		boolean isCompleted = false;
		InputStream in = null;

		Log.i("EVERYTALK","MMS atach file receive start.");
		try {
			// A failed cd is only logged, so the get below runs in the current remote directory.
			channelSftp.cd("mmsfiles");
		} catch (SftpException e) {
			e.printStackTrace();
		}

		try {
			in = channelSftp.get(downloadFileName, monitor);
		} catch (SftpException e) {
			e.printStackTrace();
			disconnection();
			return isCompleted;
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(path));

			// Copies in 16 KB chunks until read returns -1; a failure to close the output file
			// turns the result back to false.
			byte[] buffer = new byte[16 * 1024];
			while (true) {
				int bytesRead = in.read(buffer);

				if(bytesRead == -1) break;
				out.write(buffer, 0, bytesRead);
			}
			isCompleted = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				isCompleted = false;
				e.printStackTrace();
			}
			try {
				in.close();
				Log.i("EVERYTALK","MMS atach file receive end.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		disconnection();

		return isCompleted;
	}

	/**
	 * Requires a successful init, since both fields are set only there.
	 */
	public void disconnection() {
		channelSftp.quit();
		session.disconnect();
	}

	public static class SystemOutProgressMonitor implements SftpProgressMonitor {
		private long c = 0;

		/**
		 * Returning true tells JSch to continue the transfer; the byte total is cast to int when
		 * published.
		 */
		public boolean count(long bytes) {
			c+=bytes;
			Property.setMmsProgress((int)c);
			return true;
		}

		public void end() {
		}

		@Override
		public void init(int arg0, String arg1, String arg2, long arg3) {
			Property.setMmsProgress((int)c);
			Property.setMmsFileLength((int)arg3);
		}
	}
}
