package com.dortevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sip.message.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServers;

/** SmsNew sends to contacts, PTT groups and channels picked in SelectContact; a gallery picture goes to the SFTP server first. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {
	private StandInServers servers;
	private OtherPhone peer;

	@Before
	public void setUp() throws Exception {
		servers = new StandInServers(new File("stubs/data"));
		Device.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SipStackService service = Device.startService();
		servers.start();
		peer = new OtherPhone();
		Device.waitFor("registration and the channel", 20000, () -> service.isRegPtt && peer.registered && service.callManager.session != null);
	}

	@After
	public void tearDown() {
		Device.tearDown();
		if (peer != null)
			peer.shut();
		servers.stop();
	}

	@Test
	public void newMessageToAContactAGroupAndAChannel() throws Exception {
		Device.exec("insert into callcontact (name, base_no, mode) values (?, ?, ?)", "Lee", "1002", "N");
		SmsChat chat = Device.open(SmsChat.class, new Intent(Device.app(), SmsChat.class));
		chat.findViewById(R.id.sms_chat_new_btn).performClick();
		ActivityController<SmsNew> smsNew = Device.next(SmsNew.class);

		smsNew.get().findViewById(R.id.sms_new_receiver_load).performClick();
		assertEquals(List.of("1002"), pick(smsNew, 0));
		smsNew.get().findViewById(R.id.sms_new_pttgroup_load).performClick(); // group list, then channel list, then the picker
		await("the group picker", () -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		assertEquals(List.of("3000", "1100"), pick(smsNew, 0, 4)); // groups 3000, 3100, 3200, then channels 1000, 1100
		Device.type(smsNew.get(), R.id.sms_new_letter, "hello");
		smsNew.get().findViewById(R.id.sms_new_send_btn).performClick();

		// 1002 gets its own message and those the server relays to the members of group 3000 and channel 1100
		await("the messages at 1002 and SmsNew closed", () -> peer.got.size() == 3 && smsNew.get().isFinishing());
		for (Request m : peer.got)
			assertEquals("1001: hello\r\n<&attach://empty&>", OtherPhone.text(m));
		assertEquals(List.of("1002|hello|", "1100|hello|", "3000|hello|"), sent());
	}

	/**
	 * The UI thread is busy while the sender posts one send per receiver (500 ms apart): the main looper is not run
	 * until all are posted and SmsNew has closed, yet each receiver gets the message once.
	 */
	@Test
	public void eachReceiverGetsItsOwnMessage() throws Exception {
		SmsChat chat = Device.open(SmsChat.class, new Intent(Device.app(), SmsChat.class));
		chat.findViewById(R.id.sms_chat_new_btn).performClick();
		SmsNew smsNew = Device.next(SmsNew.class).get();
		for (String no : new String[] {"1002", "1003"}) {
			Device.type(smsNew, R.id.sms_new_receiver, no);
			smsNew.findViewById(R.id.sms_new_receiver_load).performClick();
		}
		Device.type(smsNew, R.id.sms_new_letter, "hi");
		smsNew.findViewById(R.id.sms_new_send_btn).performClick();
		for (long end = System.currentTimeMillis() + 5000; !smsNew.isFinishing(); Thread.sleep(50)) // main looper not run
			assertTrue("SmsNew closed after the sends were posted", System.currentTimeMillis() < end);
		Device.idle(); // the posted sends run now
		assertEquals(List.of("1002|hi|", "1003|hi|"), sent());
		await("the MESSAGE at 1002", () -> peer.got.size() == 1);
		assertEquals("1001: hi\r\n<&attach://empty&>", OtherPhone.text(peer.got.peek()));
	}

	/**
	 * A picture from the gallery (the options menu's attach item): one over the size limit is refused, the other is
	 * previewed, uploaded, then named in the MESSAGE; the sent message forwards with its picture from SmsText.
	 */
	@Test
	public void galleryPictureGoesToTheSftpServerFirstAndForwards() throws Exception {
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.png");
		File large = new File(photo.getParentFile(), "large.png");
		photo.getParentFile().mkdirs();
		byte[] bytes = "picture bytes".getBytes(StandardCharsets.UTF_8);
		Files.write(photo.toPath(), bytes);
		try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
			file.setLength(10 * 1024 * 1024 + 1);
		}
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery(photo, large));
		SmsChat chat = Device.open(SmsChat.class, new Intent(Device.app(), SmsChat.class));
		chat.findViewById(R.id.sms_chat_new_btn).performClick();
		SmsNew smsNew = Device.next(SmsNew.class).get();
		LinearLayout attached = (LinearLayout) smsNew.findViewById(R.id.sms_new_attach_list_layer);
		pickFromGallery(smsNew, 1);
		assertEquals(Device.app().getString(R.string.mms_attach_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, attached.getChildCount());
		pickFromGallery(smsNew, 0);
		assertEquals(1, attached.getChildCount());

		Device.type(smsNew, R.id.sms_new_receiver, "1002");
		smsNew.findViewById(R.id.sms_new_receiver_load).performClick();
		Device.type(smsNew, R.id.sms_new_letter, "photo");
		smsNew.findViewById(R.id.sms_new_send_btn).performClick();
		await("the MESSAGE at 1002", () -> peer.got.size() == 1);
		assertArrayEquals(bytes, Files.readAllBytes(new File(servers.sftpHome, "mmsfiles/photo.png").toPath()));
		assertEquals("1001: photo\r\n<&attach://photo.png&>", OtherPhone.text(peer.got.peek()));
		assertEquals(List.of("1002|photo|" + photo.getPath()), sent());

		chat = Device.open(SmsChat.class, new Intent(Device.app(), SmsChat.class).putExtra(Util.TELNUM_PARAMETER, "1002"));
		((ListView) chat.findViewById(R.id.sms_chat_list)).performItemClick(null, 0, 0);
		Device.next(SmsText.class).get().findViewById(R.id.sms_view_text_send_btn).performClick();
		SmsNew forward = Device.next(SmsNew.class).get();
		assertEquals("photo", Device.text(forward, R.id.sms_new_letter));
		assertEquals(1, ((LinearLayout) forward.findViewById(R.id.sms_new_attach_list_layer)).getChildCount());
	}

	/** The user picks the attach item of the options menu, then the given row of the gallery. */
	private static void pickFromGallery(SmsNew smsNew, int row) {
		Device.menu(smsNew, IntentParam.INTENT_CALL_MEDIA_GALLERY);
		ShadowActivity.IntentForResult pick = shadowOf(smsNew).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(smsNew).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row)));
		Device.idle();
	}

	/** The gallery's MediaStore: row N is the Nth picture file the test made, with its path and size. */
	private static class Gallery extends ContentProvider {
		private final File[] pictures;

		Gallery(File... pictures) {
			this.pictures = pictures;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			File picture = pictures[(int) ContentUris.parseId(uri)];
			MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE});
			row.addRow(new Object[] {picture.getPath(), picture.length()});
			return row;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Shows the picker the app started, ticks rows and hands the picker's answer back: the numbers of those rows. */
	private static List<String> pick(ActivityController<SmsNew> smsNew, int... rows) {
		SelectContact select = Device.next(SelectContact.class).get();
		ListView list = (ListView) select.findViewById(R.id.selectcontact_contactlist);
		for (int row : rows)
			((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.contact_delete_select)).setChecked(true);
		select.findViewById(R.id.selectcontact_ok_btn).performClick();
		Device.back(smsNew, select);
		return shadowOf(select).getResultIntent().getStringArrayListExtra("return");
	}

	/** Like Device.waitFor, with the main looper's clock running (the screens post delayed steps). */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		Device.waitFor(what, 20000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	/** The sent rows of smshistory: telno|details|addfile. */
	private static List<String> sent() {
		return Device.query("select telno, details, addfile from smshistory where type=1 order by telno");
	}
}
