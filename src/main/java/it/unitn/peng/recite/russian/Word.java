/*
 * Holds one word row read from the helper's cursor. setIgnored and setRating write straight to the
 * database through that helper, and only when the value actually changes, so repeated equal values
 * cause no update.
 */
package it.unitn.peng.recite.russian;

public class Word {
	private MySQLiteOpenHelper sqlHelper;
	private int id;
	private boolean read, ignored; 
	private int rating;
	private String spell, explanation;
	
	Word(MySQLiteOpenHelper sql, int i, String s, String e, boolean r, boolean ig, int rt){
		sqlHelper = sql;
		id = i;
		spell = s;
		explanation = e;
		read = r;
		ignored = ig;
		rating = rt;
	}
	
	public int getId() {
		return id;
	}

	public String getSpell() {
		return spell;
	}

	public String getExplanation() {
		return explanation;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public int getRating() {
		return rating;
	}

	public void setIgnored(boolean tf) {
		if (ignored != tf){
			ignored = tf;
			sqlHelper.updateWord(this);
		}
	}

	public void setRating(int r) {
		if (rating != r){
			rating = r;
			sqlHelper.updateWord(this);
		}
	}
}
