/*
 * Shows one chapter, read from the content/<path> asset as GBK text and split by IOUtil.paginate
 * into pages. Each page is a scrolling TextView child of a ViewFlipper. curPage is 1-based and
 * maps to flipper child curPage - 1. At a chapter's edge, the page buttons step the chapter index,
 * reread catalog.txt for the new name and path, and rebuild the flipper. Chapter, page and scroll
 * offsets are saved to the "lastread" preferences after each page move and in onPause, and
 * MainActivity uses them to resume.
 */
package com.garvovex.novel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.garvovex.novel.jipintianwang.R;
import com.garvovex.novel.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBook extends Activity {
	static final String TAG = ViewBook.class.getSimpleName();

	LinearLayout header;
	Button backBtn;
	ViewFlipper flipper;
	TextView yemaView;

	/**
	 * Scroll offsets applied once after the pages are built; both are reset to 0 whenever the
	 * chapter changes.
	 */
	int scrollX;
	int scrollY;
	int chapter;
	int curPage;
	/**
	 * 0 while the header is shown, 1 while it is hidden.
	 */
	int fullscreenMode;
	TextView chapterTitle;
	SharedPreferences sharedPreferences;
	boolean userInput;

	String path;
	String chapterName;
	Vector<String> pages = new Vector<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curPage = 1;
		userInput = true;
		fullscreenMode = 0;
		setContentView(R.layout.viewbook);
		sharedPreferences = this.getSharedPreferences("lastread", MODE_PRIVATE);
		Intent i = getIntent();
		chapter = i.getIntExtra("chapter", 0);
		curPage = i.getIntExtra("curpage", 1);
		path = i.getStringExtra("path");
		chapterName = i.getStringExtra("chaptername");
		userInput = i.getBooleanExtra("userinput", false);
		scrollX = i.getIntExtra("scrollX", 0);
		scrollY = i.getIntExtra("scrollY", 0);
		
		header = (LinearLayout) findViewById(R.id.header);
		backBtn = (Button) findViewById(R.id.goback);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewBook.this.finish();
			}
		});

		flipper = (ViewFlipper) findViewById(R.id.viewbookflip);

		chapterTitle = (TextView) findViewById(R.id.chapter_title);
		yemaView = (TextView) findViewById(R.id.yema);

		// Passes false so the page from the intent (default 1) stays the starting page.
		showContent(false);
	}

	void showContent(boolean showLast) {
		chapterTitle.setText(chapterName);
		String dataStr = "";
		InputStream is = IOUtil.getAssetFile(this, "content/"+path);
		try {
			byte[] data = IOUtil.copy(is);
			dataStr = new String(data, "gbk");		
			// Each entry IOUtil.paginate returns becomes one flipper child.
			pages = IOUtil.paginate(dataStr.trim() + "\n", 250);
			flipper.removeAllViews();

			for (String pageText : pages) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				final ScrollView scrollView = new ScrollView(this);
				TextView tv = new TextView(this);
				tv.setTextSize(21);
				tv.setText(pageText);
				tv.setLineSpacing(12, 1);
				tv.setTextColor(Color.BLACK);
				scrollView.setLongClickable(true);
				scrollView.addView(tv, layoutParams);
				// Forwards each touch on a page to the activity's onTouchEvent and returns its
				// result.
				scrollView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return onTouchEvent(event);
					}
				});
				flipper.addView(scrollView);
			}
			// Set when stepping back into the previous chapter, so reading resumes on that
			// chapter's final page.
			if(showLast) curPage = pages.size();
			// Example: curPage 3 shows flipper child 2.
			flipper.setDisplayedChild(curPage - 1);
			final ScrollView scrollView = (ScrollView) flipper.getCurrentView();
			// Posted so the scroll runs after the new views are laid out and the text has a size
			// to scroll within.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(scrollX, scrollY);
				}
			});
			// Label shows the current page over the page count.
			yemaView.setText(String.format("第%d/%d页", curPage, pages
					.size()));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveLastRead();
	}

	/**
	 * Offsets come from the flipper child on display, so they belong to curPage.
	 */
	void saveLastRead() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("chapter", chapter);
		editor.putString("chaptername", chapterName);
		editor.putString("path", path);
		editor.putInt("curpage", curPage);
		ScrollView scrollView = (ScrollView) flipper.getCurrentView();
		editor.putInt("scrollX", scrollView.getScrollX());
		editor.putInt("scrollY", scrollView.getScrollY());
		editor.commit();
	}

	void fullscreen() {
		header.setVisibility(View.GONE);
		fullscreenMode = 1;
	}

	void exitFullscreen() {
		header.setVisibility(View.VISIBLE);
		fullscreenMode = 0;
	}

	/**
	 * Within a chapter, curPage and the flipper move back together with right-side animations. On
	 * page 1 of chapter 0, only a toast is shown and the method returns without saving.
	 */
	public void gotoPrevPage(View view) {
		if (curPage > 1) {
			curPage--;
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_out));
			flipper.showPrevious();
			yemaView.setText(String.format("第%d/%d页", curPage, pages
					.size()));
		} else {
			if (chapter <= 0) {
				Toast.makeText(this, R.string.first_page, Toast.LENGTH_SHORT)
				.show();
				return;
			}
			// loadData reads the new chapter index to fetch its name and path before showContent
			// rebuilds the pages.
			chapter--;
			loadData();
			scrollX = 0;
			scrollY = 0;
			showContent(true);
		}
		saveLastRead();
	}

	/**
	 * With "total" at 10, chapter 9 is the last one, so 9 >= 9 shows the last-page toast. If
	 * "total" was never stored, the default of 0 makes the test true for any chapter from -1 up.
	 */
	public void gotoNextPage(View view) {
		if (curPage < pages.size()) {
			curPage++;
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_out));
			flipper.showNext();
			yemaView.setText(String.format("第%d/%d页", curPage, pages
					.size()));
		} else {
			int total = sharedPreferences.getInt("total", 0);
			if (chapter >= total-1) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
				.show();
				return;
			}
			chapter++;
			// Resetting to 1 before showContent(false) opens the next chapter on its first page.
			curPage = 1;
			loadData();
			scrollX = 0;
			scrollY = 0;
			showContent(false);
		}
		saveLastRead();
	}

	String getBookCatalog() {
		String catalog = null;
		InputStream is = null;
		try {
			is = IOUtil.getAssetFile(this, "catalog.txt");
			byte[] data = IOUtil.copy(is);
			catalog = new String(data, "gbk");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				;
			}
		}
		return catalog;
	}
	
	/**
	 * Reads the catalog entry at index chapter and replaces the name and path. The new path is
	 * stamped so the list shows the chapter as read. If lookup throws a JSONException, the old
	 * name and path stay in place.
	 */
	void loadData() {
		try {
			String bookCatalog = getBookCatalog();
			if (!TextUtils.isEmpty(bookCatalog)) {
				JSONObject jsonObject = new JSONObject(bookCatalog);
				JSONArray jchapters = jsonObject.getJSONArray("catalog");
				chapterName = jchapters.getJSONObject(chapter).getString("name");
				path = jchapters.getJSONObject(chapter).getString("path");
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putLong(path, System.currentTimeMillis());
				editor.commit();
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 4, 3, R.string.fullscreen)
				.setIcon(R.drawable.full_screen);
		menu.add(Menu.NONE, 5, 4, R.string.about).setIcon(
				R.drawable.about);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 4:
			// Toggles the header and swaps the item title, so the same item both enters and leaves
			// fullscreen.
			if (fullscreenMode == 0) {
				fullscreen();
				item.setTitle(R.string.exit_fullscreen);
			} else {
				exitFullscreen();
				item.setTitle(R.string.fullscreen);
			}
			break;
		case 5:
			showAbout();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	void showAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about_title);
		builder.setMessage(R.string.about_info);
		builder.setPositiveButton(R.string.exit_alert_yes,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes straight back to the list; the position is still saved in onPause.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}
}
