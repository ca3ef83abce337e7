package com.valvoza.emailcommon.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The snippet of a draft: its visible text on one line, cut to the snippet length.
 */
@RunWith(RobolectricTestRunner.class)
public class TextUtilitiesTest {

	@Test
	public void htmlSnippetKeepsOnlyVisibleText() {
		String html = "<html><head><title>T</title><style>p {color:red}</style></head>"
				+ "<body><p>Hello&nbsp;<b>there</b></p>\n<script>var x=1;</script><p>friend</p></body></html>";
		assertEquals("Hello there friend", TextUtilities.makeSnippetFromHtmlText(html));
	}

	@Test
	public void plainSnippetIsOneLineAndCut() {
		StringBuilder longText = new StringBuilder("  first\r\n\tsecond  ");
		for (int i = 0; i < 300; i++) {
			longText.append('x');
		}
		String snippet = TextUtilities.makeSnippetFromPlainText(longText.toString());
		assertEquals(TextUtilities.MAX_SNIPPET_LENGTH, snippet.length());
		assertEquals("first second xx", snippet.substring(0, 15));
	}
}
