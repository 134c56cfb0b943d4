/*
 * Tests IOUtil.paginate, which splits text at line breaks once a page passes the given length,
 * starting pages with a CRLF and eight-space indent and turning each run of line breaks into one
 * blank line.
 */
package com.garvovex.novel.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class IOUtilTest {
	static final String INDENT = "\r\n        ";
	static final String BREAK = "\r\n\r\n        ";

	@Test
	public void pagesEndOnlyAfterALineBreakPastPageLength() {
		assertEquals(Arrays.asList(INDENT + "abcd" + BREAK, INDENT + "ef" + BREAK + "gh"),
				IOUtil.paginate("abcd\nef\ngh", 10));
		// Without any line break, no split happens however long the text.
		assertEquals(1, IOUtil.paginate("abcdefghijklmnopqrstuvwxyz", 10).size());
	}

	@Test
	public void aRunOfLineBreaksIsOneBreakAndSpacesStaySpaces() {
		assertEquals(Arrays.asList(INDENT + "a b" + BREAK + "c d"), IOUtil.paginate("a　b\r\n\r\nc d", 100));
	}

	@Test
	public void aTrailingBlankPageIsDroppedAndEmptyInputGivesNoPage() {
		assertEquals(Arrays.asList(INDENT + "abcd" + BREAK), IOUtil.paginate("abcd\n", 10));
		assertTrue(IOUtil.paginate("", 10).isEmpty());
	}
}
