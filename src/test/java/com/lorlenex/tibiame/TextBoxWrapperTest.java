/*
 * Drives the app's single TextBoxWrapper, taken from getInstance after start, as the engine does:
 * focus shows it with the given text and input settings, updateRect places it, and unfocus hides
 * it. Its changes are posted to the main thread, so each step is followed by TestApp.idle before
 * it is checked, and key results are read back from the engine calls.
 */
package com.lorlenex.tibiame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TextBoxWrapperTest
{
	private ActivityController<MainActivity> mController;
	private TextBoxWrapper mBox;

	@Before
	public void setUp()
	{
		mController = TestApp.start();
		mBox = (TextBoxWrapper) TextBoxWrapper.getInstance();
	}

	@After
	public void tearDown()
	{
		TestApp.stop(mController);
	}

	@Test
	public void focusShowsTheBoxAsAskedAndUnfocusGivesFocusBack()
	{
		// Arguments 1 and 0 give a password text field, 5 becomes the length filter, and the
		// cursor goes to the end of the given text, 3.
		mBox.focus("abc", "name", 1, 0, 5, 0xff000000, 0xff00ff00, 20);
		mBox.updateRect(5, 6, 100, 40);
		TestApp.idle();
		assertEquals(View.VISIBLE, mBox.getVisibility());
		assertEquals(3, mBox.getSelectionStart());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, mBox.getInputType());
		assertEquals(5, ((InputFilter.LengthFilter) mBox.getFilters()[0]).getMax());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBox.getLayoutParams();
		assertEquals(Arrays.asList(5, 6, 100, 40), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		// Appending five letters to three keeps only two, since the filter caps the text at 5.
		mBox.append("defgh");
		assertEquals("abcde", mBox.getTextboxText());

		// 2 and 1 give a numeric multi-line field.
		mBox.focus("", "", 2, 1, 5, 0, 0, 20);
		TestApp.idle();
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_MULTI_LINE, mBox.getInputType());

		// Unfocus hides the box and hands focus back to the game view.
		mBox.unfocus();
		TestApp.idle();
		assertEquals(View.INVISIBLE, mBox.getVisibility());
		assertTrue(Start.gameView(mController.get()).isFocused());
	}

	@Test
	public void editorActionSendsOneEnterUnlessAHardwareEnterWasSeen()
	{
		mBox.focus("", "", 0, 0, 10, 0, 0, 20);
		TestApp.idle();
		// Alone, an editor action sends a press and release of 259; once a hardware Enter is down,
		// the next editor action sends nothing and the key's own down and up pass through, so five
		// key events appear.
		mBox.onEditorAction(mBox, EditorInfo.IME_ACTION_DONE, null);
		mBox.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		mBox.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		mBox.onEditorAction(mBox, EditorInfo.IME_ACTION_DONE, null);
		mBox.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

		assertEquals(Arrays.asList("nativeKeyEvent(0, 259)", "nativeKeyEvent(1, 259)", "nativeKeyEvent(0, 49)", "nativeKeyEvent(0, 259)",
				"nativeKeyEvent(1, 259)"), TestApp.calls("nativeKeyEvent", 5));
	}
}
