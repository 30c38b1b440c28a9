/*
 * Robolectric tests that drive MainActivity through its real lifecycle and check what the word
 * pager shows after key presses, taps, menu dialogs and restarts. Each test calls start() first,
 * which builds a fresh activity and drains the main looper. restart() destroys the activity and
 * starts again, so the tests see state that outlasts a launch, such as the stored words, the
 * settings and the current page. Every helper that acts on the UI (key, tap, menu, dismiss,
 * search) ends with idle(), so queued work runs before the assertions. page() finds the current
 * page by its progress text, and assertPage checks progress, word and explanation together.
 */
package it.unitn.peng.recite.russian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Replaced by each start(); restart() destroys the activity this controller holds before
	 * building a new one.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity mainActivity;

	@Test
	public void firstStartImportsTheWordListAndTheNextDoesNot(){
		start();
		// The import shows two toasts: the loading one and, last, the loaded one.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast(mainActivity.getString(R.string.msg_loading)));
		assertEquals(mainActivity.getString(R.string.msg_loaded), ShadowToast.getTextOfLatestToast());
		assertEquals(15, mainActivity.adapter.getCount());
		assertPage("1/15", "привет", "hello, hi");
		mainActivity.myPager.setCurrentItem(14);
		idle();
		assertPage("15/15", "сегодня", "today");

		// The toast count stays at 2 after the restart, so no second import runs, and the pager
		// reopens on the page it was left on.
		restart();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(15, mainActivity.adapter.getCount());
		assertPage("15/15", "сегодня", "today");
	}

	@Test
	public void volumeKeysTurnPages(){
		start();
		// Volume down goes forward one page and volume up goes back one.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertPage("2/15", "спасибо", "thank you");
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertPage("1/15", "привет", "hello, hi");
	}

	@Test
	public void tapOnTheExplanationHidesAndShowsIt(){
		start();
		// Hiding the explanation carries over to the next page, which also shows the
		// show-explanation text until it is tapped again.
		tap(page().findViewById(R.id.tvExplanation));
		assertPage("1/15", "привет", mainActivity.getString(R.string.show_explanation));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertPage("2/15", "спасибо", mainActivity.getString(R.string.show_explanation));
		tap(page().findViewById(R.id.tvExplanation));
		assertPage("2/15", "спасибо", "thank you");
	}

	@Test
	public void minimumRatingKeepsOnlyWordsRatedHighEnough(){
		start();
		((RatingBar) page().findViewById(R.id.ratingBar)).setRating(3);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		((RatingBar) page().findViewById(R.id.ratingBar)).setRating(2);
		Dialog dialog = menu(R.id.menu_settings);
		((RatingBar) dialog.findViewById(R.id.ratingBarDialog)).setRating(3);
		dismiss(dialog);
		assertEquals(1, mainActivity.wordsCount);
		assertPage("1/1", "привет", "hello, hi");
		assertEquals(3, (int) ((RatingBar) page().findViewById(R.id.ratingBar)).getRating());
	}

	@Test
	public void ignoredWordIsHiddenUntilTheSettingIsOff(){
		start();
		// Marking the first word ignored does not remove it from the list at once; only after the
		// restart is it filtered out, leaving 14 words.
		page().findViewById(R.id.cbIgnored).performClick();
		assertPage("1/15", "привет", "hello, hi");
		restart();
		assertPage("1/14", "спасибо", "thank you");
		Dialog dialog = menu(R.id.menu_settings);
		CheckBox cbDialogIgnored = (CheckBox) dialog.findViewById(R.id.cbDialogIgnored);
		assertTrue(cbDialogIgnored.isChecked());
		// Turning the ignore setting off brings the word back, and its own checkbox stays checked.
		cbDialogIgnored.performClick();
		dismiss(dialog);
		assertPage("1/15", "привет", "hello, hi");
		assertTrue(((CheckBox) page().findViewById(R.id.cbIgnored)).isChecked());
	}

	@Test
	public void searchGoesToTheWordInTheLoadedList(){
		start();
		// Ignores the second word, "спасибо", so after the restart the list has 14 words and "да"
		// is second.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		page().findViewById(R.id.cbIgnored).performClick();
		restart();
		// A word that is found closes the dialog and moves the pager. A word that is missing
		// leaves the dialog open with the "Cannot find" text and does not change the page; this
		// holds for a word absent from the list and for one that is ignored.
		Dialog dialog = search("да");
		assertFalse(dialog.isShowing());
		assertPage("2/14", "да", "yes");
		for (String missing : new String[]{"кот", "спасибо"}){
			dialog = search(missing);
			assertTrue(dialog.isShowing());
			assertEquals("Cannot find "+missing, text(dialog.findViewById(R.id.tvSearchResult)));
			assertPage("2/14", "да", "yes");
		}
	}

	@Test
	public void goToFromTheMenuAndFromTheProgress(){
		start();
		Dialog dialog = menu(R.id.menu_goto);
		EditText npPosition = (EditText) dialog.findViewById(R.id.npPosition);
		// The go-to field starts at the current position, counted from 1.
		assertEquals("1", text(npPosition));
		npPosition.setText("5");
		dialog.findViewById(R.id.btGoto).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertPage("5/15", "дом", "house, home");

		page().findViewById(R.id.tvProgress).performClick();
		idle();
		dialog = ShadowDialog.getLatestDialog();
		npPosition = (EditText) dialog.findViewById(R.id.npPosition);
		assertEquals("5", text(npPosition));
		// The ibLast and ibFirst buttons fill the field with the last position, 15, and the first,
		// 1.
		dialog.findViewById(R.id.ibLast).performClick();
		assertEquals("15", text(npPosition));
		dialog.findViewById(R.id.ibFirst).performClick();
		assertEquals("1", text(npPosition));
		// An empty field still closes the dialog but leaves the pager on page 5.
		npPosition.setText("");
		dialog.findViewById(R.id.btGoto).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertPage("5/15", "дом", "house, home");
	}

	@Test
	public void pageExplanationAndSettingsAreBackAfterARestart(){
		start();
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// The hidden explanation, page 3 and the ignore setting turned off all come back after the
		// restart.
		tap(page().findViewById(R.id.tvExplanation));
		Dialog dialog = menu(R.id.menu_settings);
		dialog.findViewById(R.id.cbDialogIgnored).performClick();
		dismiss(dialog);
		restart();
		assertPage("3/15", "да", mainActivity.getString(R.string.show_explanation));
		dialog = menu(R.id.menu_settings);
		assertFalse(((CheckBox) dialog.findViewById(R.id.cbDialogIgnored)).isChecked());
	}

	@Test
	public void olderDatabaseIsImportedAgain(){
		start();
		controller.pause().stop().destroy();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mainActivity.getDatabasePath("recite.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// An empty table with schema version 2 makes the next start import again. The toast count
		// then reaches 4, because a second loading/loaded pair is added to the two from the first
		// start.
		db.execSQL("delete from words");
		db.setVersion(2);
		db.close();
		start();
		assertEquals(4, ShadowToast.shownToastCount());
		assertPage("1/15", "привет", "hello, hi");
	}

	@Test
	public void speakerSaysTheWordInRussianOnceTheEngineIsReady(){
		start();
		View imSpeak = page().findViewById(R.id.imSpeak);
		// Before the engine has reported ready, a click on the speaker shows the failure toast.
		imSpeak.performClick();
		assertEquals(mainActivity.getString(R.string.msg_tts_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(3, ShadowToast.shownToastCount());

		// Calls the init listener the activity registered by hand, which stands in for the engine
		// becoming ready. With only English available a click adds one more toast; once Russian is
		// added, the word is spoken and no toast follows.
		TextToSpeech.OnInitListener engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		engine.onInit(TextToSpeech.SUCCESS);
		imSpeak.performClick();
		assertEquals(4, ShadowToast.shownToastCount());

		ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
		engine.onInit(TextToSpeech.SUCCESS);
		imSpeak.performClick();
		assertEquals("привет", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals(4, ShadowToast.shownToastCount());
	}

	private void start(){
		// setup() takes the activity through create, start, resume and visible; idle() then lets
		// posted work run before the test reads toasts or pages.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		mainActivity = controller.get();
		idle();
	}

	private void restart(){
		controller.pause().stop().destroy();
		start();
	}

	private static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void key(int keyCode){
		// Sends both the down and the up event, as a real key press would.
		mainActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		mainActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	private static void tap(View view){
		long now = SystemClock.uptimeMillis();
		// A down event and, 50 ms later, an up event at the same point make a short tap that goes
		// through the view's touch handling.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private Dialog menu(int itemId){
		// The dialog that the menu item opens is read back as the latest dialog shown.
		shadowOf(mainActivity).clickMenuItem(itemId);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void dismiss(Dialog dialog){
		dialog.dismiss();
		idle();
	}

	private Dialog search(String word){
		Dialog dialog = menu(R.id.menu_search);
		((EditText) dialog.findViewById(R.id.etSearch)).setText(word);
		dialog.findViewById(R.id.btSearch).performClick();
		idle();
		return dialog;
	}

	/** The pager's current page, found by the progress it shows. */
	private View page(){
		// The pager can hold more than one page as children, so the current one is picked by its
		// progress text; for example, item 0 of 15 words gives "1/15".
		String progress = (mainActivity.myPager.getCurrentItem()+1)+"/"+mainActivity.wordsCount;
		for (int i = 0; i < mainActivity.myPager.getChildCount(); i++){
			View page = mainActivity.myPager.getChildAt(i);
			if (progress.equals(text(page.findViewById(R.id.tvProgress)))){
				return page;
			}
		}
		// No child shows the expected progress, so the test fails here rather than reading the
		// wrong page.
		throw new AssertionError("no page shows "+progress);
	}

	private void assertPage(String progress, String word, String explanation){
		View page = page();
		assertEquals(progress, text(page.findViewById(R.id.tvProgress)));
		assertEquals(word, text(page.findViewById(R.id.tvWord)));
		assertEquals(explanation, text(page.findViewById(R.id.tvExplanation)));
	}

	private static String text(View view){
		return ((TextView) view).getText().toString();
	}
}
