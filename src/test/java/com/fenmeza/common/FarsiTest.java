package com.fenmeza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarsiTest {

	@Test
	public void shapesEachLetterByItsPlaceInTheWord() {
		// beh three times joined (initial, middle, final), then beh alone (isolated)
		assertEquals("\uFE91\uFE92\uFE90 \uFE8F", Farsi.Convert("\u0628\u0628\u0628 \u0628"));
		// seen, lam, alef, meem: lam and alef become the lam-alef ligature
		assertEquals("\uFEB3\uFEFC\uFEE1", Farsi.Convert("\u0633\u0644\u0627\u0645"));
		assertEquals("Lesson 12: <b>notes</b>", Farsi.Convert("Lesson 12: <b>notes</b>"));
	}

	@Test
	public void shapedTextTurnsBackIntoLetters() {
		// seen, lam, alef, meem: the lam-alef ligature turns back into lam and alef
		assertEquals("\u0633\u0644\u0627\u0645", Farsi.ConvertToRealFarsi(Farsi.Convert("\u0633\u0644\u0627\u0645")));
	}

	@Test
	public void htmlKeepsImageTagsWhole() {
		String html = "<p>\u0628</p><img alt=\"\u0628\u0628\" src=\"a.png\" /><b>\u0628</b>";
		assertEquals("<p>\uFE8F</p><img alt=\"\u0628\u0628\" src=\"a.png\" /><b>\uFE8F</b>", Farsi.ConvertHtmlNoImage(html));
	}

	@Test
	public void loadsTheFarsiFontFromTheAssets() {
		assertNotNull(Farsi.GetFarsiFont(RuntimeEnvironment.getApplication()));
	}
}
