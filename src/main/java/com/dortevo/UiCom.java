package com.dortevo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * UI common helpers: external storage path, screen width, attachment viewers and the start of an
 * SFTP transfer.
 */
public class UiCom {
	
	/**
	 * The external storage path, or Environment.MEDIA_UNMOUNTED ("unmounted") when it is not
	 * mounted.
	 */
	public static String getExternalDir() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		return Environment.MEDIA_UNMOUNTED;
	}
	
	public static int getDisplayWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	// 확장자로 이미지 판별, 그 외는 동영상으로 취급
	public static boolean isImage(String path) {
		String name = path.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
				|| name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
	}
	
	public static void showImage(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		activity.startActivity(intent);
	}
	
	public static void playVideo(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
		activity.startActivity(intent);
	}
	
	/**
	 * Credentials are taken from Property by the TsftpManage constructor, so they must be set
	 * before this call.
	 */
	public static TsftpManage createSftp() {
		return new TsftpManage();
	}
	
	/**
	 * Sets up the transfer and runs it on its own thread. TsftpManage clears
	 * Property.setMediaUpdate(false) when it ends.
	 */
	public static void sftpOn(TsftpManage sftpManager, String host, boolean isSend, String localPath, String remoteName) {
		sftpManager.info.setHost(host);
		sftpManager.info.changeSendFlag(isSend);
		sftpManager.info.setFileName(localPath);
		sftpManager.info.setRemoteFileName(remoteName);
		new Thread(sftpManager).start();
	}
}
