/*
 * Displays received video: a SurfaceView that owns the buffers and indexes shared by a reader
 * thread and a drawing thread, both of which the constructor creates with this view and starts.
 * Its surface callbacks do nothing.
 */
package com.dortevo;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RtpVideoPlay extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Eight compressed-frame slots, with a matching array of eight sizes.
	 */
	public byte[][] compressBuffer = new byte[8][152064];
	public int [] compressSize  = new int [8];
	public int   recvIndex  = 0;
	public int   recvCount  = 0;
	public int   playIndex  = 0;
	public int   playCount  = 0;
	public int   infoCodec;
	public boolean isCIF = true;
	public boolean isPortrait = true;

	public Session session;
	public UdpSocket udpSocket;
	public VideoRtpRead videoRtpRead;
	public VideoRtpDraw videoRtpDraw;

	public int[][] rgbIntBuffer = new int[8][101376];

	public RtpVideoPlay(Context context, Session session, UdpSocket sock)
	{
		super(context);

		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		this.session = session;
		this.udpSocket = sock;

		videoRtpRead = new VideoRtpRead(this);
		videoRtpDraw = new VideoRtpDraw(holder, this);

		videoRtpRead.start();
		videoRtpDraw.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
}
