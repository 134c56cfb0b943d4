/*
 * Shows the book's chapter list, built from the catalog.txt asset, which is decoded as GBK and
 * parsed as JSON. Each row shows how long ago that chapter was last opened. The "lastread"
 * preferences are shared with ViewBook: per-chapter timestamps keyed by path, the chapter count
 * under "total", and the last reading position. Tapping a row stamps its time and opens ViewBook.
 * On a start without the isback flag, a complete saved position reopens ViewBook where reading
 * stopped. The back key asks for confirmation before finishing.
 */
package com.garvovex.novel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvovex.novel.data.Book;
import com.garvovex.novel.data.Chapter;
import com.garvovex.novel.jipintianwang.R;
import com.garvovex.novel.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	static final String TAG = MainActivity.class.getSimpleName();

	ListView booklist;
	TextView bookTitle;
	TextView bookAuthor;

	Book book = new Book();
	SharedPreferences sharedPreferences;

	/**
	 * Caches a row's two TextViews in the view's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ChapterHolder {
		public TextView name;
		public TextView readTime;
	}

	/**
	 * Reads book.chapterList directly, so loadData must fill the list before this adapter is
	 * attached. A row position is also the chapter index that ViewBook receives.
	 */
	class ChapterAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return book.chapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return book.chapterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChapterHolder holder = null;
			View view = convertView;
			// A non-null convertView was built by the else branch below, so its tag always holds a
			// ChapterHolder.
			if (view != null) {
				holder = (ChapterHolder) convertView.getTag();
			} else {
				view = View.inflate(MainActivity.this, R.layout.chapter_item, null);
				holder = new ChapterHolder();
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.readTime = (TextView) view.findViewById(R.id.readtime);
				view.setTag(holder);
			}
			Chapter chapter = book.chapterList.get(position);
			holder.name.setText(chapter.name);
			holder.readTime.setText(getReadTime(chapter.path));
			return view;
		}

		/**
		 * A stored value of 0 (the default) means the path was never opened and yields the unread
		 * label. Otherwise elapsed seconds under 60 read as just now, under 3600 as whole minutes,
		 * and under 86400 as whole hours; anything older shows the month and day of the last read.
		 * Example: 7500 s gives 7500 / 3600 = 2 hours, by integer division.
		 */
		String getReadTime(String path) {
			String readTime = "未读";
			final String info = "上次阅读：";
			long lastReadTime = sharedPreferences.getLong(path, 0);
			if (lastReadTime > 0) {
				long timeSpan = (System.currentTimeMillis() - lastReadTime) / 1000L;
				if (timeSpan < 60) readTime = String.format("%s%s", info, "刚刚");
				else if (timeSpan < 60 * 60) readTime = String.format("%s%d%s", info, (timeSpan / 60), "分钟前");
				else if (timeSpan < 60 * 60 * 24) readTime = String.format("%s%d%s", info, (timeSpan / 3600), "小时前");
				else readTime = String.format("%s%s", info, String.format("%tm-%td", new Date(lastReadTime), new Date(lastReadTime)));	
			}
			return readTime;
		}
	}

	ChapterAdapter chapterAdapter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same file and mode as in ViewBook, which writes timestamps and the saved position that
        // this activity reads back.
        sharedPreferences = this.getSharedPreferences("lastread", MODE_PRIVATE);
        setContentView(R.layout.main);

        // When true, the automatic resume at the end of onCreate is skipped and the list is shown
        // as is.
        boolean isBack = getIntent().getBooleanExtra("isback", false);

        bookTitle = (TextView) findViewById(R.id.book_title);
        bookAuthor = (TextView) findViewById(R.id.book_author);
		booklist = (ListView) findViewById(R.id.book_list);
        // Must run before the title, author and adapter are set, since all three read from book.
        loadData();
		bookTitle.setText(book.title);
		bookAuthor.setText(book.author);
        chapterAdapter = new ChapterAdapter();
        booklist.setAdapter(chapterAdapter);

        booklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        		Chapter chapter = book.chapterList.get(position); 
        		// The commit finishes before notifyDataSetChanged, so the tapped row redraws with
        		// its new time.
        		SharedPreferences.Editor editor = sharedPreferences.edit();
        		editor.putLong(chapter.path, System.currentTimeMillis());
        		editor.commit();
        		chapterAdapter.notifyDataSetChanged();
        		Intent i = new Intent(MainActivity.this, ViewBook.class);
        		// The list position is used by ViewBook as the catalog index to step to
        		// neighbouring chapters.
        		i.putExtra("chapter", position);
        		i.putExtra("chaptername", chapter.name);
        		i.putExtra("path", chapter.path);
        		startActivity(i);
        	}
        });
        
        if (!isBack) {
        	// The defaults of -1 and null mean nothing was saved. Resume happens only when
        	// chapter, page, path and name are all present.
        	int chapter = sharedPreferences.getInt("chapter", -1);
            int curpage = sharedPreferences.getInt("curpage", 1);
            String path = sharedPreferences.getString("path", null);
            String chaptername = sharedPreferences.getString("chaptername", null);
            int scrollX = sharedPreferences.getInt("scrollX", 0);
            int scrollY = sharedPreferences.getInt("scrollY", 0);
            if (chapter > -1 && curpage > 0 && !TextUtils.isEmpty(path) && !TextUtils.isEmpty(chaptername)) {
            	// Scrolls the list to the resumed chapter, so it is in view when the reader
            	// returns.
            	booklist.setSelection(chapter);
            	Intent i = new Intent(this, ViewBook.class);
        		i.putExtra("chapter", chapter);
        		i.putExtra("curpage", curpage);
        		i.putExtra("chaptername", chaptername);
        		i.putExtra("path", path);
        		// Marks this launch as an automatic resume rather than a tap.
        		i.putExtra("userinput", false);
        		i.putExtra("scrollX", scrollX);
                i.putExtra("scrollY", scrollY);
        		startActivity(i);
            }
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return, because ViewBook stamps new read times while it is open.
		chapterAdapter.notifyDataSetChanged();
	}

	protected void dialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setMessage(R.string.exit_alert_info);
    	builder.setPositiveButton(R.string.exit_alert_yes, 
    			new android.content.DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			finish();
    		}});
    	builder.setNegativeButton(R.string.exit_alert_cancel,
    			new android.content.DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}});
    	builder.create().show();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// A repeat count of 0 limits the dialog to the first press of the key, not repeats from
    	// holding it.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	dialog();
        	return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns null when reading the asset throws an IOException.
     */
    String getBookCatalog() {
		String catalog = null;
		InputStream is = null;
		try {
			is = IOUtil.getAssetFile(this, "catalog.txt");
			byte[] data = IOUtil.copy(is);
			catalog = new String(data, "GBK");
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
     * Expects an object with title, author and a catalog array of name/path entries. A
     * JSONException stops parsing, and any chapters already added stay in the list. The count
     * stored under "total" is what ViewBook uses to stop at the last chapter.
     */
    void loadData() {
		try {
			String bookCatalog = getBookCatalog();
			if (!TextUtils.isEmpty(bookCatalog)) {
				JSONObject jsonObject = new JSONObject(bookCatalog);
				book.title = jsonObject.getString("title");
				book.author = jsonObject.getString("author");
				JSONArray jchapters = jsonObject.getJSONArray("catalog");
				for (int i = 0; i < jchapters.length(); ++i) {
					JSONObject jchapter = jchapters.getJSONObject(i);
					Chapter chapterInfo = new Chapter();
					chapterInfo.name = jchapter.getString("name");
					chapterInfo.path = jchapter.getString("path");
					book.addChapter(chapterInfo);
				}
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("total", jchapters.length());
				editor.commit();
			} 
		} catch (JSONException e) {
		    e.printStackTrace();
	    }
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 5 is matched in onOptionsItemSelected to open the about dialog.
		menu.add(Menu.NONE, 5, 4, R.string.about)
		.setIcon(R.drawable.about);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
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
    		}});
    	builder.create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}
}
