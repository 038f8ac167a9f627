/*
 * Runs the EveryTalk app under Robolectric against locally started servers for a set time and
 * prints what appears on screen. Device sets up and tears down the test environment around the
 * run. While the time lasts, the loop drains pending work with Device.idle, gathers the visible
 * texts, and prints them whenever they change. At the end it draws the window into a 360x640 PNG.
 */
package com.dortevo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import stub.server.StandInServers;

/**
 * The README's start: the stand-in servers, then EveryTalk under Robolectric on the test device, for
 * -Dseconds=N seconds (default 60). Prints the app's log and the screen's texts, saves target/everytalk.png.
 * Not part of the normal test run: mvn test -Dtest=StartEveryTalk -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartEveryTalk {
	@Test
	public void run() throws Exception {
		// Sends the app's android.util.Log output to the console, so it is printed alongside the
		// SCREEN lines.
		ShadowLog.stream = System.out;
		StandInServers servers = new StandInServers(new File("stubs/data"));
		try {
			Device.setUp();
			// The activity is only created at this point. The service is started next, then the
			// servers, and only then does the activity go through start, postCreate and resume.
			ActivityController<EveryTalk> controller = Robolectric.buildActivity(EveryTalk.class, new Intent()).create();
			Device.startService();
			servers.start();
			EveryTalk everyTalk = controller.start().postCreate(null).resume().visible().get();
			// The 1000L keeps the product in long arithmetic. With no -Dseconds property,
			// getInteger returns 60 and the loop runs for 60000 ms.
			long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
			String shown = "";
			while (System.currentTimeMillis() < end) {
				Device.idle();
				List<String> texts = new ArrayList<String>();
				collectTexts(everyTalk.getWindow().getDecorView(), texts);
				// Comparing the joined text against the last printed one makes each distinct
				// screen print once. At 200 ms per pass, a 60 s run checks about 300 times.
				if (!texts.toString().equals(shown)) {
					shown = texts.toString();
					System.out.println("SCREEN: " + shown);
				}
				Thread.sleep(200);
			}
			View root = everyTalk.getWindow().getDecorView();
			// Measuring and laying out with EXACTLY 360x640 matches the w360dp-h640dp-mdpi
			// qualifier, where one dp is one pixel, so the view fills the bitmap exactly.
			root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 360, 640);
			Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/everytalk.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("SCREEN PICTURE: target/everytalk.png");
		} finally {
			// Runs whether the loop or the drawing throws, so the device is torn down and the
			// servers are stopped in every case.
			Device.tearDown();
			servers.stop();
		}
	}

	/**
	 * Walks the view tree depth-first and collects text in tree order. It keeps only TextViews,
	 * which includes buttons, that are shown and have non-empty text, and it recurses into every
	 * child of each ViewGroup.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
