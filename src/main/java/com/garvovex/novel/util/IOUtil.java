/*
 * Static helpers with no shared state: getAssetFile opens a bundled asset as a stream, copy reads
 * a stream fully into bytes, and paginate splits decoded text into indented pages.
 */
package com.garvovex.novel.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class IOUtil {

	/**
	 * 通过文件名得到流
	 * 
	 * @param activityContext
	 *            上下文对象
	 * @param fileName
	 * @return
	 */
	public static InputStream getAssetFile(Context activityContext, String fileName) {
		// Any failure, such as a missing asset, is printed and becomes a null return, so callers
		// must check for null.
		try {
			AssetManager assetManager = activityContext.getAssets();
			return assetManager.open(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 流复制
	 *
	 * @param is
	 *            输入流
	 * @return 字节数组
	 * @throws IOException
	 */
	public static byte[] copy(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		int len = 0;

		// Only len bytes are written, as the buffer holds stale data past them; the stream is left
		// open.
		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}

		return baos.toByteArray();
	}

    /**
     * 将文本分页：字符数超过 pageLength 后，在段落结尾处开始新的一页
     */
    public static Vector<String> paginate(String str, int pageLength) {
        Vector<String> pages = new Vector<String>();
        StringBuffer page = new StringBuffer();
        char[] characters = str.toCharArray();
        // Each page opens with a line break and eight-space indent; count starts at 8 for that
        // indent.
        page.append("\r\n        ");
        int count = 8;
        boolean afterBreak = false;
        for (int i = 0, len = characters.length; i < len; i++) {
            switch (characters[i]) {
                case '　':
                    page.append(" ");
                    afterBreak = false;
                    count++;
                    break;
                // Consecutive break characters collapse into one paragraph break, so "\r\n" and
                // blank lines give one gap.
                case '\n':
                case '\r':
                    // 如果上一个字符不是换行
                    if (!afterBreak) {
                        page.append("\r\n\r\n        ");
                    }
                    afterBreak = true;
                    count++;
                    break;
                case ' ':
                    page.append(" ");
                    afterBreak = false;
                    count++;
                    break;
                default:
                    page.append(characters[i]);
                    afterBreak = false;
                    count++;
                    break;
            }
            // Pages split only right after a line break, so a page can run past pageLength, and
            // text without breaks stays one page.
            if (count > pageLength && afterBreak) {
                // Example: pageLength 10, text "abc\ndef": abc brings count to 11, the break to
                // 12, so page one ends after that break and def starts page two.
                count = 0;
                pages.add(page.toString());
                page = new StringBuffer("\r\n        ");
            }
        }
        String lastPage = page.toString();
        // Drops a whitespace-only tail, so empty input yields an empty Vector.
        if (lastPage.trim().length() > 0) {
            pages.add(lastPage);
        }
        return pages;
    }

}
