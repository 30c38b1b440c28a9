/*
 * Owns the word table and a single cursor over its filtered rows, which every page of the activity
 * reads. The activity must call setSQLiteDatabase first, then setParameters and loadWords;
 * loadWords closes the old cursor and runs a new query, so positions given to getWord refer to the
 * latest filter. Word objects write their ignored and rating values back through updateWord. The
 * table is filled from a bundled SQL asset by importData, and a version bump drops the table and
 * clears the activity's created flag so that the data is imported again.
 */
package it.unitn.peng.recite.russian;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MySQLiteOpenHelper extends SQLiteOpenHelper{

	/**
	 * Raising this runs onUpgrade on the next open, which drops the table so that it is imported
	 * again.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "recite.db";
	private static final String SQL_FILENAME = "recite.sql";

	private static final String TABLE_WORDS = "words";

	//Column
	private static final String KEY_ID = "_id";
	private static final String KEY_WORD = "word";
	private static final String KEY_EXPLANATION = "explanation";
	private static final String KEY_READ = "read";
	private static final String KEY_IGNORED = "ignored";
	private static final String KEY_RATING = "rating";


	//other data
	SQLiteDatabase db;
	/**
	 * Shared by every getWord variant; each one moves this cursor's position, so callers see the
	 * row it was last moved to.
	 */
	Cursor cursor;
	boolean hideRead, hideIgnored;
	int minRating;
	private MainActivity mainActivity;
	private AssetManager assetManager;


	public MySQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The context must be the MainActivity, because onUpgrade reports back to it; any other
		// context fails this cast.
		mainActivity = (MainActivity) context;
		assetManager = context.getAssets();
	}

	/**
	 * Nothing is created here because the table comes from importData, which the activity runs
	 * while its created flag is false.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//do nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		//drop db
		clearDatabase(sqLiteDatabase);
		//set the database created flag
		mainActivity.setDatabaseCreated(false);
	}

	/**
	 * Each line of the asset is run as one statement, so no statement may span several lines.
	 */
	public void importData(){
		//read file, one sql statement per line
		try {
			InputStream is = assetManager.open(SQL_FILENAME);
	        BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        String line = null;
	        while ((line = br.readLine()) != null) {
	            db.execSQL(line);
	        }
	        is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setSQLiteDatabase(SQLiteDatabase obj){
		db = obj;
	}

	public void setParameters(boolean hideRead, boolean hideIgnored, int minRating){
		this.hideRead = hideRead;
		this.hideIgnored = hideIgnored;
		this.minRating = minRating;
	}

	public void loadWords(){
		//release cursor
		if (cursor!=null && !cursor.isClosed()){
			cursor.close();
		}
		//filter
  		String sql = "select * from "+TABLE_WORDS+" where 1=1";
  		//hide read
  		if (hideRead){
  			sql+=" and "+KEY_READ+"=0";
  		}
  		//hide ignored word
  		if (hideIgnored){
  			sql+=" and "+KEY_IGNORED+"=0";
  		}
  		//hide word with low rating
  		if (minRating>0){
  			sql+=" and "+KEY_RATING+">="+minRating;
  		}
		Log.d(getClass().getName(), sql);
		cursor = db.rawQuery(sql, null);
	}

	public int findWord(String w){
  		// Searches the whole table rather than the filtered cursor, binding the trimmed input as
  		// an exact-match argument.
  		Cursor searchCursor = db.query(TABLE_WORDS, new String[]{KEY_ID}, KEY_WORD+"=?", new String[]{w.trim()}, null, null, null);
  		boolean found = searchCursor.moveToFirst();
  		int id = -1;
  		if (found){
  			id = searchCursor.getInt(0);
  		}
  		searchCursor.close();
  		Log.d(getClass().getName(), id+"");
		return id;
	}

	public Word getWord(int position){
		Word word = null;
		// moveToPosition fails outside 0 to count-1, and such positions return null.
		if (cursor.moveToPosition(position)){
			word = getWord();
		}
		return word;
	}

	public Word getWord(){
		// Reads columns by index, so it depends on the table's order: id, word, explanation, read,
		// ignored, rating; the flags count as true only when they read "1".
		return new Word(this, cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3).equals("1"), cursor.getString(4).equals("1"), cursor.getInt(5));
	}

	public Word getNextWord(){
		Word word = null;
		if (cursor.moveToNext()){
			word = getWord();
		}
		return word;
	}

	public Word getPreviousWord(){
		Word word = null;
		if (cursor.moveToPrevious()){
			word = getWord();
		}
		return word;
	}

	public void updateWord(Word word){
		ContentValues args = new ContentValues();
		// Flags are stored as "1" or "0" to match the equals("1") test in getWord.
		args.put(KEY_READ, word.isRead()?"1":"0");
		args.put(KEY_IGNORED, word.isIgnored()?"1":"0");
		args.put(KEY_RATING, word.getRating());
		db.update(TABLE_WORDS, args, KEY_ID+" = ?", new String[]{String.valueOf(word.getId())});
	}

	public int getWordsCount(){
		return cursor.getCount();
	}

	//clear database
	public void clearDatabase(SQLiteDatabase db){
		db.execSQL("drop table if exists "+TABLE_WORDS);
	}

}
