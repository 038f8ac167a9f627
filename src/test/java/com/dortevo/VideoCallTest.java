/*
 * Tests video calls placed and received through the PBX of the servers started by Calls, using the
 * camera and surface support of Robolectric. Each test registers two cameras whose parameters it
 * keeps. film feeds synthetic NV21 frames into the app's recorder until a condition on its
 * counters holds. ShadowVideoSurface gives every SurfaceView a fixed 352x288 canvas and fires the
 * holder callbacks on attach and detach, which is what the video drawing needs to run. Calls
 * tracks the call-state codes in callInfo, and the tests wait on and compare those codes.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Video calls out and in through the stand-in PBX, on the VideoVoip overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoCallTest.ShadowVideoSurface.class)
public class VideoCallTest {
	/**
	 * Shared helper that owns the service and servers for one test. It is started in setUp and
	 * stopped in tearDown.
	 */
	private final Calls calls = new Calls();
	/**
	 * Indexed by camera id: 0 is back, 1 is front. Kept so the assertions can read the preview
	 * size and zoom that the app set on these parameters.
	 */
	private final Camera.Parameters[] cameras = new Camera.Parameters[2];
	/**
	 * Added to every luma byte of a synthetic frame and raised by 8 per frame, so consecutive
	 * frames differ.
	 */
	private int frames;

	@Before
	public void setUp() throws Exception {
		calls.start();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	@After
	public void tearDown() {
		calls.stop();
	}

	/** Dialled on SipPhone to phone 2000, which echoes, in each video codec of the options; camera switch, view swap, zoom. */
	@Test
	public void videoCallOutSendsAndShowsVideoInEachCodec() throws Exception {
		// 102 of 255 is 0.4, the window brightness each round expects to see again after the call
		// ends.
		Settings.System.putInt(Device.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		// Pairs each option name with the codec number that the session and the player must
		// report. H.264 comes first because only that round runs the extra controls.
		String[][] codecs = {{"H.264", "100"}, {"H.263", "34"}};
		for (String[] codec : codecs) {
			Device.exec("update optionset set video_codec=?", codec[0]);
			// Every codec after the first restarts the stack after the option is written. The
			// first codec runs on the stack that setUp started.
			if (codec != codecs[0])
				calls.restartStack();
			calls.callInfo.clear();
			ActivityController<VideoCall> call = Calls.dial("2000", VideoCall.class);
			calls.waitFor(17);
			assertEquals(Integer.parseInt(codec[1]), calls.service.callManager.session.sessionInfo.videoCodec);
			VideoVoip voip = calls.service.videoVoip;
			Device.waitFor("video overlay", 5000, voip::getIsShowVideoLayout);
			RtpVideoRecord record = (RtpVideoRecord) voip.myView.getChildAt(0);
			RtpVideoPlay play = (RtpVideoPlay) voip.othersView.getChildAt(0);
			assertEquals("front camera", 1, ShadowCamera.getLastOpenedCameraId());
			// Of the offered sizes 512x288, 352x288 and 640x480, the front camera must be set to
			// the 352x288 CIF size.
			assertEquals("CIF preview", "352x288", cameras[1].get("preview-size"));
			film(record, () -> play.recvCount > 3 && play.playCount > 0);
			assertEquals(Integer.parseInt(codec[1]), play.infoCodec);
			// Passes if any decoded picture buffer has a non-zero pixel at index 50000, which lies
			// inside a 352x288 picture of 101376 pixels.
			assertTrue("a picture", Arrays.stream(play.rgbIntBuffer).anyMatch(picture -> picture[50000] != 0));
			if (codec == codecs[0]) {
				Calls.touch(call.get(), R.id.videocall_camera_change);
				assertEquals("back camera", 0, ShadowCamera.getLastOpenedCameraId());
				// Snapshots the received count after the switch to the back camera, so the wait
				// below needs at least 4 more packets from the new camera.
				int shown = play.recvCount;
				film(record, () -> play.recvCount > shown + 3);
				Calls.touch(call.get(), R.id.videocall_display_exchange);
				// The display swap exchanges the two overlay containers' views: the player moves
				// into myView and the recorder into othersView.
				assertSame(play, voip.myView.getChildAt(0));
				assertSame(record, voip.othersView.getChildAt(0));
				pinch(voip.videoLayout);
				// Checked on cameras[0], the back camera that is active after the switch. The
				// two-finger spread from 100 to 200 px must set its zoom to 10.
				assertEquals(10, cameras[0].getZoom());
			}
			Calls.touch(call.get(), R.id.videocall_finish);
			calls.waitFor(18);
			// After the call ends, the player's drawing thread must have finished rather than
			// still be running.
			assertFalse("drawing joined", play.videoRtpDraw.isAlive());
			assertEquals("brightness back", 0.4f, call.get().getWindow().getAttributes().screenBrightness, 0.01f);
			// Takes the activity through its remaining lifecycle before the next codec round dials
			// again.
			call.pause().stop().destroy();
		}
		assertEquals("2 1, 2 1", Calls.history("2000"));
	}

	/** Phone 2000 calls with video: answered, ended by 2000; then a CCTV call, answered by itself, on a back camera only. */
	@Test
	public void videoCallInIsAnsweredOrTakenByItselfForCctv() throws Exception {
		// The first ring uses the voip type, and touching the audio-path button answers it.
		ActivityController<VideoCall> call = calls.ring(VideoCall.class, "voip");
		Calls.touch(call.get(), R.id.videocall_audiopath);
		calls.waitFor(17);
		RtpVideoPlay play = (RtpVideoPlay) calls.service.videoVoip.othersView.getChildAt(0);
		film((RtpVideoRecord) calls.service.videoVoip.myView.getChildAt(0), () -> play.recvCount > 3);
		calls.servers.pbx.hangup("2000");
		calls.waitFor(18);
		call.pause().stop().destroy();

		// Clearing and re-adding only camera 0 leaves a device with a back camera alone for the
		// CCTV call.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		call = calls.ring(VideoCall.class, "cctv");
		// No button is touched: the wait passes only if the cctv call reaches code 17 by itself
		// within 15 s.
		Device.waitFor("answered by itself", 15000, () -> calls.callInfo.contains(17));
		RtpVideoRecord record = (RtpVideoRecord) calls.service.videoVoip.myView.getChildAt(0);
		assertTrue(record.isCCTV);
		// For CCTV the back camera must get the 640x480 VGA size, unlike the CIF size used for an
		// ordinary video call.
		assertEquals("VGA preview", "640x480", cameras[0].get("preview-size"));
		film(record, () -> record.sendCount > 3);
		calls.servers.pbx.hangup("2000");
		calls.waitFor(18);
		call.pause().stop().destroy();
		assertEquals("2 2, 2 2", Calls.history("2000"));
	}

	/** Home and back while the screen of a video call out shows that 2000 ended it: the screen binds the service again, yet dials no second call. */
	@Test
	public void returningToAnEndedVideoCallDoesNotDialAgain() throws Exception {
		ActivityController<VideoCall> call = Calls.dial("2000", VideoCall.class);
		calls.waitFor(17);
		calls.servers.pbx.hangup("2000");
		calls.waitFor(18);
		// Cleared after the end so that any code appearing during the restart below reveals a
		// second call.
		calls.callInfo.clear();
		// Simulates leaving for home and coming back: pause and stop, then restart, start and
		// resume on the same activity.
		call.pause().stop().restart().start().resume();
		// Gives the restarted screen about 5 s, 50 passes of 100 ms each with the main looper
		// idled, to dial if it were going to.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			Device.idle();
		}
		assertEquals("no second call", Arrays.asList(), calls.callInfo);
		call.pause().stop().destroy();
	}

	/** A camera offering a 16:9 and a CIF preview of the same height, and VGA; it can zoom. */
	private void addCamera(int id, int facing) {
		// ShadowCamera only lets an id be opened after addCameraInfo has registered it with a
		// facing.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		cameras[id] = camera.getParameters();
		// Offers 512x288 and 352x288, which share a height, plus 640x480, so the tests can tell
		// which size the app picks for each call type.
		cameras[id].set("preview-size-values", "512x288,352x288,640x480");
		cameras[id].set("whitebalance-values", "auto");
		cameras[id].set("zoom-supported", "true");
		cameras[id].set("max-zoom", "30");
		// The camera is released so the app can open the same id itself.
		camera.release();
	}

	/** The camera delivers NV21 frames (a moving gradient) until the condition holds. */
	private void film(RtpVideoRecord record, BooleanSupplier until) throws Exception {
		// Each poll delivers one frame and then tests the condition, so frames keep arriving every
		// poll until it holds or 10 s pass.
		Device.waitFor("video through the far end", 10000, () -> {
			// Reads the recorder's private camera field, so the frame matches whatever camera and
			// preview size the app has currently chosen.
			Camera camera = ReflectionHelpers.getField(record, "camera");
			Camera.Size size = camera.getParameters().getPreviewSize();
			// An NV21 frame is width*height luma bytes followed by half as many chroma bytes. For
			// 352x288 that is 101376 + 50688 = 152064 bytes.
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			for (int i = 0; i < frame.length; i++)
				frame[i] = (byte) (i < size.width * size.height ? i % size.width + i / size.width + frames : 128);
			frames += 8;
			shadowOf(camera).invokePreviewCallback(frame);
			return until.getAsBoolean();
		});
	}

	/** Two fingers 100 px apart on the overlay spread to 200 px. */
	private static void pinch(View overlay) {
		// Two passes: apart=100 sends the second pointer going down 100 px from the first at x=0,
		// and apart=200 moves it to 200 px.
		for (int apart = 100; apart <= 200; apart += 100) {
			MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
			MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			p[1].id = 1;
			c[1].x = apart;
			// The pointer-down action carries pointer index 1 in its index bits, 5 | 1 << 8 = 261.
			// The second event is a plain move carrying both pointers.
			int action = apart == 100 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/** What Robolectric leaves out of a SurfaceView: a surface to draw on while the view is in a window. */
	@Implements(SurfaceView.class)
	public static class ShadowVideoSurface extends ShadowSurfaceView {
		/**
		 * Shared canvas target for every lockCanvas call, sized to match the 352x288 reported in
		 * surfaceChanged.
		 */
		private final Bitmap screen = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
		/**
		 * The holder comes with a surface object, and lockCanvas always returns a new Canvas
		 * drawing into the same bitmap.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private final Surface surface = new Surface(new SurfaceTexture(false));

			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		@Implementation
		protected void onAttachedToWindow() {
			// Only callbacks added before the view is attached are told that the surface was
			// created and changed to 352x288 in RGBX_8888.
			for (SurfaceHolder.Callback c : holder.getCallbacks()) {
				c.surfaceCreated(holder);
				c.surfaceChanged(holder, PixelFormat.RGBX_8888, 352, 288);
			}
		}

		@Implementation
		protected void onDetachedFromWindow() {
			// Tells every registered callback that the surface is destroyed, so drawing that
			// depends on the surface can stop once the view leaves its window.
			for (SurfaceHolder.Callback c : holder.getCallbacks())
				c.surfaceDestroyed(holder);
		}
	}
}
