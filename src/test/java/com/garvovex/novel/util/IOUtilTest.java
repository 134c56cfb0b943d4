package com.garvovex.novel.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class IOUtilTest {
	static final String INDENT = "\r\n        ";
	static final String BREAK = "\r\n\r\n        ";

	@Test
	public void pagesEndOnlyAfterALineBreakPastLineCount() {
		assertEquals(Arrays.asList(INDENT + "abcd" + BREAK, INDENT + "ef" + BREAK + "gh"),
				IOUtil.pressHtmlbook("abcd\nef\ngh", 10));
		assertEquals(1, IOUtil.pressHtmlbook("abcdefghijklmnopqrstuvwxyz", 10).size());
	}

	@Test
	public void aRunOfLineBreaksIsOneBreakAndSpacesStaySpaces() {
		assertEquals(Arrays.asList(INDENT + "a b" + BREAK + "c d"), IOUtil.pressHtmlbook("a　b\r\n\r\nc d", 100));
	}

	@Test
	public void aTrailingBlankPageIsDroppedAndEmptyInputGivesNoPage() {
		assertEquals(Arrays.asList(INDENT + "abcd" + BREAK), IOUtil.pressHtmlbook("abcd\n", 10));
		assertTrue(IOUtil.pressHtmlbook("", 10).isEmpty());
	}
}
