/*
 * Shows the Russian word list one word per page in a swipeable pager, and keeps the filter
 * settings and the last page in shared preferences. onCreate must read the preferences, find the
 * pager and open the database before loadWords runs. That order matters because loadWords hands
 * the filters to the helper, which runs the query whose cursor every page reads through getWord.
 * On first launch, or after the helper's onUpgrade has cleared the created flag, rows are imported
 * from the bundled SQL asset before loading. The search, go-to and settings dialogs and the volume
 * keys all move the same pager, and a settings change rebuilds the adapter by calling loadWords
 * again. Speech works only after onInit reports a usable Russian voice.
 */
package it.unitn.peng.recite.russian;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends FragmentActivity  implements TextToSpeech.OnInitListener{
	/**
	 * Keys for the settings and the last page in the preferences file named below; loadPref,
	 * savePref and the created-flag methods must all use the same keys.
	 */
	private static final String SHOW_EXPLANATION = "se";
	private static final String CURRENT_PAGE = "cid";
	private static final String DATABASE_CREATED = "dbc";
	private static final String MIN_RATING = "mr";
	private static final String HIDE_IGNORED = "hi";
	private static final String HIDE_READ = "hr";
	private static final String APP_PREFS_NAME = "AppPrefsFile";
	ViewPager myPager;
	MySQLiteOpenHelper sqlHelper;
	public FragmentStatePagerAdapter adapter;
	private SQLiteDatabase db;
	/**
	 * Zero-based index of the shown page, restored from preferences, kept current by the pager
	 * listener and saved on pause.
	 */
	public int currentPage;
	/**
	 * Row count of the current filtered cursor; it is the adapter's page count, the loop bound for
	 * search and the value of the go-to "last" button.
	 */
	public int wordsCount;
	SharedPreferences appPrefs;
	/**
	 * One editor is kept for the activity's life, and each commit writes whatever has been put on
	 * it so far.
	 */
	SharedPreferences.Editor editor;
    private boolean hideRead;
    private boolean hideIgnored;
    /**
     * Lowest rating a word needs to be listed; 0 turns the rating filter off in the helper's
     * query.
     */
    private int minRating;
    /**
     * Shared by all pages: when false, each page shows a placeholder instead of the explanation.
     */
    public boolean showExplanation;
    TextView tvWord, tvExplanation;
    private TextToSpeech tts;
	/**
	 * Set to true only by onInit once the engine accepts Russian; speak refuses while it is false.
	 */
	public boolean canSpeak = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("MainActivity", "starting");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d("MainActivity", "loading pref");
		appPrefs = getSharedPreferences(APP_PREFS_NAME, Context.MODE_MULTI_PROCESS);
		editor = appPrefs.edit();
		// Preferences must be loaded before loadWords, which passes the filters on and restores
		// currentPage.
		loadPref();
		Log.d("MainActivity", "initalizing gui");
		// The pager must exist before loadWords gives it an adapter.
		initGui();
		Log.d("MainActivity", "initalizing db");
		sqlHelper = new MySQLiteOpenHelper(MainActivity.this);
		// Opening the database can run the helper's onUpgrade, which clears the created flag so
		// that the import below runs again.
		db = sqlHelper.getWritableDatabase();
		sqlHelper.setSQLiteDatabase(db);
		// False on a fresh install (the default in isDatabaseCreated) and after an upgrade dropped
		// the table.
		if (!isDatabaseCreated()){
			Toast.makeText(MainActivity.this, getString(R.string.msg_loading), Toast.LENGTH_LONG).show();
			sqlHelper.importData();
			setDatabaseCreated(true);
			Toast.makeText(MainActivity.this, getString(R.string.msg_loaded), Toast.LENGTH_LONG).show();
		}
		Log.d("MainActivity", "loading words");
		loadWords();
		if (tts==null){
			Log.d("MainActivity", "initializing tts");
			// The engine answers later through onInit; until then canSpeak stays false.
			tts = new TextToSpeech(this, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the page and the filters even if the process is later
		// killed.
		savePref();
	}

	@Override
	public void onDestroy() {
		// Stop speech and release the engine, the shared cursor and the database so none of them
		// outlives the activity.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		sqlHelper.cursor.close();
		sqlHelper.close();
		super.onDestroy();
	}

	/**
	 * Requeries with the current filters and replaces the pager's adapter, so the page count and
	 * every page follow the new cursor, then returns to currentPage.
	 */
	public void loadWords(){
		//loading words when required
		sqlHelper.setParameters(hideRead, hideIgnored, minRating);
		sqlHelper.loadWords();
		// Read after the query so that the adapter's count matches the new cursor.
		wordsCount = sqlHelper.getWordsCount();
		Log.d("Fragment", "init adapter");

		//initialize adapter after loadWords is done
		adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return wordsCount;
			}
			@Override
			public Fragment getItem(int position) {
				Log.d("Fragment", "getting pos = "+position);
				return WordFragment.newInstance(position);
			}
			// POSITION_NONE makes notifyDataSetChanged recreate every page instead of reusing old
			// ones, which the explanation toggle in WordFragment relies on.
			@Override
		    public int getItemPosition(Object object) {
		        return POSITION_NONE;
		    }
		};
		myPager.setAdapter(adapter);
		myPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Tracking the selection keeps currentPage right for savePref and for the go-to
				// dialog's initial value.
				currentPage = position;
			}
		});
		Log.d("Fragment", "setting current page");
		// If the new filters leave fewer rows than currentPage, the pager clamps the index to its
		// range.
		myPager.setCurrentItem(currentPage);
		Log.d("Fragment", "current page set");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("page", myPager.getCurrentItem());
	}

	public void initGui(){
		myPager = (ViewPager) findViewById(R.id.word_pager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_search:
			//show search dialog
			showSearchDialog();
			break;
		case R.id.menu_goto:
			//show goto dialog
			showGotoDialog();
			break;
		case R.id.menu_settings:
			//show settings dialog
			showSettingDialog();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Defaults to false, so a fresh install imports the data.
	 */
	public boolean isDatabaseCreated(){
	    boolean result = appPrefs.getBoolean(DATABASE_CREATED, false);
	    Log.d("MainActivity", "isDatabaseCreated = "+result);
	    return result;
	}

	/**
	 * Commits at once because the helper's onUpgrade calls this while the database is being
	 * opened, before onCreate reads the flag.
	 */
	public void setDatabaseCreated(boolean tf){
	    editor.putBoolean(DATABASE_CREATED, tf);
	    editor.commit();
	}
	
	/**
	 * Defaults: show read words, hide ignored ones, no rating filter, explanations shown, first
	 * page.
	 */
	public void loadPref(){
		hideRead = appPrefs.getBoolean(HIDE_READ, false);
		hideIgnored = appPrefs.getBoolean(HIDE_IGNORED, true);
		minRating = appPrefs.getInt(MIN_RATING, 0);
		showExplanation = appPrefs.getBoolean(SHOW_EXPLANATION, true);
		currentPage = appPrefs.getInt(CURRENT_PAGE, 0);
	}

	public void savePref(){
		editor.putBoolean(HIDE_READ, hideRead);
		editor.putBoolean(HIDE_IGNORED, hideIgnored);
		editor.putInt(MIN_RATING, minRating);
		editor.putBoolean(SHOW_EXPLANATION, showExplanation);
		editor.putInt(CURRENT_PAGE, currentPage);
		editor.commit();
	}

	public void showSearchDialog(){
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog_search);
		dialog.setTitle(R.string.menu_search);
		final EditText etSearch = (EditText) dialog.findViewById(R.id.etSearch);
		Button btSearch = (Button) dialog.findViewById(R.id.btSearch);
		final TextView tvSearchResult = (TextView) dialog.findViewById(R.id.tvSearchResult);
		btSearch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String q = etSearch.getText().toString();
				// findWord matches the trimmed text exactly against the whole table and returns -1
				// when nothing matches, which skips the loop.
				int id = sqlHelper.findWord(q);
				// The page is the found word's row in the loaded list; a word the filters hide is
				// not found.
				int page = -1;
				// Each getWord call moves the helper's shared cursor; for example, if the filtered
				// rows have ids 4, 9 and 12 and the search finds id 9, page becomes 1.
				for (int i = 0; id >= 0 && i < wordsCount; i++){
					if (sqlHelper.getWord(i).getId() == id){
						page = i;
					}
				}
				if (page<0){
					//not found
					tvSearchResult.setText(getResources().getString(R.string.cannot_find)+" "+q);
				}else{
					//found, close the dialog, got to the word
					tvSearchResult.setText("");
					myPager.setCurrentItem(page);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	public void showGotoDialog(){
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog_goto);
		dialog.setTitle(R.string.menu_goto);
		final EditText npPosition = (EditText) dialog.findViewById(R.id.npPosition);
		ImageButton ibFirst = (ImageButton) dialog.findViewById(R.id.ibFirst);
		ImageButton ibLast = (ImageButton) dialog.findViewById(R.id.ibLast);
		Button btGoto = (Button) dialog.findViewById(R.id.btGoto);
		// The field shows one-based numbers, so currentPage 0 appears as 1.
		npPosition.setText(""+(currentPage+1));
		ibFirst.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				npPosition.setText("1");
			}
		});
		ibLast.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				npPosition.setText(""+wordsCount);
			}
		});
		btGoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String targetString = npPosition.getText().toString();
				int target = -1;
				try{
					target = Integer.parseInt(targetString);
				}catch (NumberFormatException e){
				}
				// Blank or non-numeric input leaves target at -1 and the dialog just closes; an
				// entry of 5 opens page index 4.
				if (target>0){
					myPager.setCurrentItem(target-1);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void showSettingDialog(){
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog_setting);
		dialog.setTitle(R.string.setting);
		final CheckBox cbDialogIgnored = (CheckBox) dialog.findViewById(R.id.cbDialogIgnored);
		final RatingBar ratingBarDialog = (RatingBar) dialog.findViewById(R.id.ratingBarDialog);
		cbDialogIgnored.setChecked(hideIgnored);
		ratingBarDialog.setRating(minRating);
		// Settings are applied when the dialog is dismissed by any means; this dialog changes only
		// the ignored filter and the minimum rating.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				boolean changed = false;
				//check cbIgnored
				if (hideIgnored!=cbDialogIgnored.isChecked()){
					hideIgnored=cbDialogIgnored.isChecked();
					changed = true;
				}
				//check rating
				if (minRating!=(int)ratingBarDialog.getRating()){
					// The cast drops fractions, so a bar at 2.5 stars gives a minimum of 2.
					minRating = (int)ratingBarDialog.getRating();
					changed = true;
				}
				if (changed){
					// Requery only on an actual change, since loadWords replaces the adapter and
					// rebuilds every page.
					loadWords();
				}
			}
		});

		dialog.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The volume keys are consumed on both down and up actions, so they never change the
		// volume; only the down action turns the page.
		boolean result = true;    
		int action = event.getAction(); 
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			//prev page
			if (action==KeyEvent.ACTION_DOWN){
				myPager.setCurrentItem(myPager.getCurrentItem()-1);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			//next page
			if (action==KeyEvent.ACTION_DOWN){
				myPager.setCurrentItem(myPager.getCurrentItem()+1);
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}

	//implements OnInitListener
	@Override
	public void onInit(int status) {
		// Runs once the engine started in onCreate is ready.
		if (status == TextToSpeech.SUCCESS) {
			// The words are Russian, so the engine must speak Russian.
			int result = tts.setLanguage(new Locale("ru"));
			if (result == TextToSpeech.LANG_MISSING_DATA
	                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
		               Log.e("TTS", "This Language is not supported");
		               canSpeak = false;
		           } else {
		                canSpeak = true;
		           }
		} else {
		       // On failure canSpeak keeps its false value, so speak shows the failure toast.
		       Log.e("TTS", "Initilization Failed!");
		}
	}

	/**
	 * Speaks the text, or shows a toast when speech is unavailable or the call fails.
	 */
	public void speak(String txt){
		 int result = TextToSpeech.ERROR;
		 if (canSpeak){
		        Log.d("TTS" ,"speaking: "+txt);
			    // QUEUE_FLUSH drops anything still being spoken, so only the latest word is heard.
			    result = tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
		 }
		 // result stays ERROR when canSpeak is false, so one toast covers both a missing voice and
		 // a failed speak call.
		 if (result == TextToSpeech.ERROR) {
			 Log.e("TTS", "not initialized");
			 Toast.makeText(this, getString(R.string.msg_tts_failed), Toast.LENGTH_SHORT).show();
		 }
	}

}
