/*
 * Robolectric tests for ViewBook, which shows one chapter split into pages inside a ViewFlipper,
 * each page a ScrollView around a TextView, with a page label such as "第1/2页". Most tests enter it
 * as a user would, through open(), so the intent holds exactly what the list sent. Others build
 * the intent by hand to restore a given page and scroll offset. Page turns and pausing save the
 * position to the shared "lastread" preferences, and the list reads it back to build a resume
 * intent.
 */
package com.garvovex.novel;

import static com.garvovex.novel.MainActivityTest.idle;
import static com.garvovex.novel.MainActivityTest.launch;
import static com.garvovex.novel.MainActivityTest.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garvovex.novel.jipintianwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewBookTest {

	/** Taps a chapter on the list and opens the reader with the intent that the list sent. */
	static ActivityController<ViewBook> open(int position) {
		MainActivity list = launch(null).get();
		shadowOf((ListView) list.findViewById(R.id.book_list)).performItemClick(position);
		// getNextStartedActivity returns the intent the row click recorded; building ViewBook from
		// it stands in for the system starting it.
		return Robolectric.buildActivity(ViewBook.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	static String text(ViewBook book, int id) {
		return ((TextView) book.findViewById(id)).getText().toString();
	}

	@Test
	public void readsAChapterInPages() {
		ViewBook book = open(0).get();
		ViewFlipper flipper = book.findViewById(R.id.viewbookflip);
		assertEquals(2, flipper.getChildCount());
		assertEquals("第一章 归乡", text(book, R.id.chapter_title));
		assertEquals("第1/2页", text(book, R.id.yema));
		assertTrue(((ScrollView) flipper.getChildAt(0)).getChildAt(0) instanceof TextView);
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void restoresTheGivenPageAndScroll() {
		Intent intent = new Intent().putExtra("chapter", 1).putExtra("curpage", 2).putExtra("path", "2.txt")
				.putExtra("chaptername", "第二章 旧灯").putExtra("scrollY", 30);
		ViewBook book = Robolectric.buildActivity(ViewBook.class, intent).setup().get();
		// Scroll offset is read only after idling the main looper, so restoring it can depend on
		// posted work.
		idle();
		ViewFlipper flipper = book.findViewById(R.id.viewbookflip);
		// curpage counts from 1: curpage 2 shows flipper child 1.
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("第2/2页", text(book, R.id.yema));
		assertEquals(30, flipper.getCurrentView().getScrollY());
	}

	@Test
	public void turnsPagesAcrossChapters() {
		ViewBook book = open(0).get();
		book.findViewById(R.id.next_page).performClick();
		assertEquals("第2/2页", text(book, R.id.yema));
		book.findViewById(R.id.next_page).performClick();
		// A second press from the last page crosses into the next chapter at page 1 and stamps
		// that chapter's read time.
		assertEquals("第二章 旧灯", text(book, R.id.chapter_title));
		assertEquals("第1/2页", text(book, R.id.yema));
		assertTrue(prefs().getLong("2.txt", 0) > 0);
		// Going back from page 1 lands on the previous chapter's last page, not its first.
		book.findViewById(R.id.prev_page).performClick();
		assertEquals("第一章 归乡", text(book, R.id.chapter_title));
		assertEquals("第2/2页", text(book, R.id.yema));
		assertEquals(1, ((ViewFlipper) book.findViewById(R.id.viewbookflip)).getDisplayedChild());
	}

	@Test
	public void toastsAtBothEndsOfTheBook() {
		ViewBook book = open(0).get();
		// On the first page of the first chapter, prev only shows a toast and the page stays.
		book.findViewById(R.id.prev_page).performClick();
		assertEquals(book.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
		assertEquals("第1/2页", text(book, R.id.yema));
		// Index 2 is the last of the three chapters, so two next presses reach its end.
		book = open(2).get();
		book.findViewById(R.id.next_page).performClick();
		book.findViewById(R.id.next_page).performClick();
		assertEquals(book.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
		assertEquals("第三章 夜航", text(book, R.id.chapter_title));
		assertEquals("第2/2页", text(book, R.id.yema));
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void savesThePositionAndResumesThere() {
		ActivityController<ViewBook> controller = open(1);
		controller.get().findViewById(R.id.next_page).performClick();
		// The page turn alone saves chapter index, 1-based page and path.
		assertEquals(1, prefs().getInt("chapter", -1));
		assertEquals(2, prefs().getInt("curpage", 0));
		assertEquals("2.txt", prefs().getString("path", null));
		// Idling lets layout give the page a height before scrolling it.
		idle();
		((ViewFlipper) controller.get().findViewById(R.id.viewbookflip)).getCurrentView().scrollTo(0, 25);
		controller.pause();
		// Pausing is what records the scroll offset.
		assertEquals(25, prefs().getInt("scrollY", 0));

		Intent resume = shadowOf(launch(null).get()).getNextStartedActivity();
		// With a complete saved position, launching the list starts the reader directly, with
		// userinput false.
		assertFalse(resume.getBooleanExtra("userinput", true));
		ViewBook book = Robolectric.buildActivity(ViewBook.class, resume).setup().get();
		idle();
		assertEquals("第二章 旧灯", text(book, R.id.chapter_title));
		assertEquals("第2/2页", text(book, R.id.yema));
		assertEquals(25, ((ViewFlipper) book.findViewById(R.id.viewbookflip)).getCurrentView().getScrollY());
	}

	@Test
	public void fullScreenTogglesTheHeader() {
		ViewBook book = open(0).get();
		// Item 4 toggles full screen; its title flips with each selection.
		MenuItem item = shadowOf(book).getOptionsMenu().findItem(4);
		assertEquals(book.getString(R.string.fullscreen), item.getTitle().toString());
		book.onOptionsItemSelected(item);
		assertEquals(View.GONE, book.findViewById(R.id.header).getVisibility());
		assertEquals(book.getString(R.string.exit_fullscreen), item.getTitle().toString());
		book.onOptionsItemSelected(item);
		assertEquals(View.VISIBLE, book.findViewById(R.id.header).getVisibility());
		assertEquals(book.getString(R.string.fullscreen), item.getTitle().toString());
	}

	@Test
	public void backButtonAndBackKeyClose() {
		ViewBook book = open(0).get();
		book.findViewById(R.id.goback).performClick();
		assertTrue(book.isFinishing());
		book = open(0).get();
		book.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(book.isFinishing());
	}
}
