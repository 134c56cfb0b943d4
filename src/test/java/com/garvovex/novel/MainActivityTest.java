/*
 * Robolectric tests for the book list screen. Launching MainActivity parses a catalog into chapter
 * rows, records the chapter count in the "lastread" preferences, labels each row with its
 * last-read time, and may go straight to the reader. Tests stage read times and saved positions by
 * writing that preferences file directly before launching or resuming. FaultyCatalog overrides
 * getBookCatalog to feed broken JSON. The about-dialog check is shared with the reader screen's
 * tests.
 */
package com.garvovex.novel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvovex.novel.jipintianwang.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * This is the file both activities read and write. Robolectric gives each test a fresh
	 * application, so it starts empty in every test.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("lastread", Context.MODE_PRIVATE);
	}

	static ActivityController<MainActivity> launch(Intent intent) {
		// setup() drives the activity through create, start, post-create, resume and visible, so
		// lists and menus exist on return.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String row(MainActivity activity, int position, int id) {
		// Idling first lets pending layout run so the ListView has child rows. The position is a
		// child index, which equals the adapter position only while every row fits on screen
		// unscrolled.
		idle();
		ListView list = activity.findViewById(R.id.book_list);
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void opensTheBook() {
		MainActivity activity = launch(null).get();
		assertEquals("海边的灯塔", ((TextView) activity.findViewById(R.id.book_title)).getText().toString());
		assertEquals("晓舟", ((TextView) activity.findViewById(R.id.book_author)).getText().toString());
		assertEquals(3, ((ListView) activity.findViewById(R.id.book_list)).getCount());
		assertEquals("第一章 归乡", row(activity, 0, R.id.name));
		assertEquals("第三章 夜航", row(activity, 2, R.id.name));
		assertEquals("未读", row(activity, 2, R.id.readtime));
		// The count is written from the parsed catalog: three chapters give total 3.
		assertEquals(3, prefs().getInt("total", 0));
	}

	public static class FaultyCatalog extends MainActivity {
		@Override
		String getBookCatalog() {
			// The second entry has no "path", so parsing fails on it.
			return "{\"title\":\"t\",\"author\":\"a\",\"catalog\":[{\"name\":\"one\",\"path\":\"1.txt\"},{\"name\":\"two\"}]}";
		}
	}

	@Test
	public void aJsonFaultKeepsTheChaptersBeforeItAndWritesNoTotal() {
		MainActivity activity = Robolectric.buildActivity(FaultyCatalog.class).setup().get();
		// Only the entry before the fault survives, and the missing "total" shows the count is
		// written only when the whole catalog parses.
		assertEquals(1, activity.book.chapterList.size());
		assertEquals("one", activity.book.chapterList.get(0).name);
		assertFalse(prefs().contains("total"));
	}

	@Test
	public void readTimesAreRecomputedOnResume() {
		ActivityController<MainActivity> controller = launch(null);
		// This read time is stamped after the first resume, so the row changes only if resuming
		// recomputes the labels.
		prefs().edit().putLong("1.txt", System.currentTimeMillis()).commit();
		controller.pause().resume();
		assertEquals("上次阅读：刚刚", row(controller.get(), 0, R.id.readtime));
	}

	@Test
	public void readTimeLabels() {
		MainActivity.ChapterAdapter adapter = launch(null).get().chapterAdapter;
		long now = System.currentTimeMillis();
		long threeDaysAgo = now - 3 * 24 * 3600 * 1000L;
		// Each offset sits one second short of a boundary: 59 s still reads as just now, 119 s
		// floors to 1 minute, 7199 s floors to 1 hour, and three days falls back to a month-day
		// date.
		prefs().edit().putLong("a", now - 59 * 1000L).putLong("b", now - 119 * 1000L)
				.putLong("c", now - 7199 * 1000L).putLong("d", threeDaysAgo).commit();
		// A key never written gives the unread label.
		assertEquals("未读", adapter.getReadTime("never"));
		assertEquals("上次阅读：刚刚", adapter.getReadTime("a"));
		assertEquals("上次阅读：1分钟前", adapter.getReadTime("b"));
		assertEquals("上次阅读：1小时前", adapter.getReadTime("c"));
		Date date = new Date(threeDaysAgo);
		assertEquals(String.format("上次阅读：%tm-%td", date, date), adapter.getReadTime("d"));
	}

	@Test
	public void tappingARowStampsItAndOpensTheChapter() {
		MainActivity activity = launch(null).get();
		ListView list = activity.findViewById(R.id.book_list);
		// Index 1 is the second chapter. The click stamps its path with the current time and then
		// starts the reader.
		shadowOf(list).performItemClick(1);
		assertTrue(prefs().getLong("2.txt", 0) > 0);
		assertEquals("上次阅读：刚刚", row(activity, 1, R.id.readtime));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewBook.class.getName(), started.getComponent().getClassName());
		// The reader receives the chapter index, name and path from the list.
		assertEquals(1, started.getIntExtra("chapter", -1));
		assertEquals("第二章 旧灯", started.getStringExtra("chaptername"));
		assertEquals("2.txt", started.getStringExtra("path"));
	}

	/**
	 * Writes the four keys the list checks before opening the reader on launch.
	 */
	static void savePosition(int chapter, int curpage, String path, String chaptername) {
		prefs().edit().putInt("chapter", chapter).putInt("curpage", curpage).putString("path", path)
				.putString("chaptername", chaptername).commit();
	}

	@Test
	public void staysOnTheListWithoutACompletePositionOrWhenBack() {
		// In order: nothing saved, page 0, empty chapter name, and a complete position but with
		// isback set. None of these starts the reader.
		assertNull(shadowOf(launch(null).get()).getNextStartedActivity());
		savePosition(0, 0, "1.txt", "第一章 归乡");
		assertNull(shadowOf(launch(null).get()).getNextStartedActivity());
		savePosition(0, 1, "1.txt", "");
		assertNull(shadowOf(launch(null).get()).getNextStartedActivity());
		savePosition(0, 1, "1.txt", "第一章 归乡");
		Intent back = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isback", true);
		assertNull(shadowOf(launch(back).get()).getNextStartedActivity());
	}

	@Test
	public void backKeyAsksBeforeExit() {
		MainActivity activity = launch(null).get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_alert_info), shadowOf(dialog).getMessage().toString());
		// The negative button only dismisses; idling lets the dismissal finish before it is
		// checked.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// changeTimeRepeat with count 1 marks an auto-repeat, and the unchanged latest dialog
		// shows repeats are ignored.
		KeyEvent repeat = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, repeat);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_alert_yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	static void assertAbout(android.app.Activity activity) {
		// Item id 5 is the about entry on both screens.
		assertEquals(activity.getString(R.string.about), shadowOf(activity).getOptionsMenu().findItem(5).getTitle().toString());
		shadowOf(activity).clickMenuItem(5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.about_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.about_info), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aboutDialog() {
		assertAbout(launch(null).get());
		assertAbout(ViewBookTest.open(0).get());
	}
}
