/*
 * Builds one pager page for the word at its stored position: progress, rating, ignored checkbox,
 * word text and explanation, plus handlers for speaking and editing. It reads the word through the
 * activity's helper, so its position indexes the cursor loaded by the activity's latest loadWords.
 * A tap on the explanation flips the activity-wide showExplanation flag and asks the adapter to
 * rebuild all pages so they agree. Rating and checkbox changes are written through the Word to the
 * database at once.
 */
package it.unitn.peng.recite.russian;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

public class WordFragment extends Fragment{
	private int position;
	private GestureDetector myGestDetector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The position comes from the arguments set by newInstance, which survive the fragment
		// being recreated.
		position = (getArguments() != null) ? getArguments().getInt("position") : 1;

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page, container, false);
		final MainActivity mainActivity = (MainActivity)getActivity();
		// getWord moves the helper's shared cursor to this row and copies the row into a Word.
		final Word word = mainActivity.sqlHelper.getWord(position);
	
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		TextView tvProgress = (TextView) v.findViewById(R.id.tvProgress);
		RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
		CheckBox cbIgnored = (CheckBox) v.findViewById(R.id.cbIgnored);
		TextView tvWord = (TextView) v.findViewById(R.id.tvWord);
		final TextView tvExplanation = (TextView) v.findViewById(R.id.tvExplanation);
		ImageButton ibSpeak = (ImageButton) v.findViewById(R.id.imSpeak);

		// Shown one-based: position 0 of 120 words reads "1/120" with the bar at 1.
		progressBar.setMax(mainActivity.wordsCount);
		progressBar.setProgress(position+1);
		tvProgress.setText((position+1)+"/"+mainActivity.wordsCount);
		ratingBar.setRating(word.getRating());
		cbIgnored.setChecked(word.isIgnored());
		tvWord.setText(word.getSpell());
		updateExplanation(mainActivity, tvExplanation, word.getExplanation());
		
		// The detector turns raw touches on the explanation into a single-tap gesture.
		myGestDetector = new GestureDetector(mainActivity, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				//switch the show explanation flag
				mainActivity.showExplanation = !mainActivity.showExplanation;
				//change explanation text
				updateExplanation(mainActivity, tvExplanation, word.getExplanation());
				//refresh all view because of the switch of show flag
				mainActivity.adapter.notifyDataSetChanged();
				// The page is updated first; the adapter refresh then recreates every page,
				// because the adapter returns POSITION_NONE.
				return false;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}
		});
		
		tvProgress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mainActivity.showGotoDialog();
			}
		});
		
		tvExplanation.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myGestDetector.onTouchEvent(event);
				// Every event is consumed so that the detector receives the whole gesture from the
				// down event through the up event.
				return true;
			}
		});
		
		// The listeners are attached after the initial values are set, so filling the page does
		// not write back to the database.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The cast drops fractions, and setRating writes only when the value differs.
				word.setRating((int)rating);
			}
		});
		
		cbIgnored.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				word.setIgnored(isChecked);
			}
		});
		
		ibSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//read the word
				Log.d("TTS", "clicked: "+word.getSpell());
				mainActivity.speak(word.getSpell());
			}
		});

		return v;
	}

	/**
	 * Called when the page is created and on each tap, so the text follows the shared flag.
	 */
	public void updateExplanation(MainActivity mainActivity, TextView tvExplanation, String explanation) {
		if (mainActivity.showExplanation){
			tvExplanation.setText(explanation);
		}else{
			tvExplanation.setText(R.string.show_explanation);
		}
	}

	/**
	 * The position goes into the arguments rather than a field so that the fragment manager keeps
	 * it when it recreates the page.
	 */
	public static Fragment newInstance(int position){
		WordFragment f = new WordFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

}
