/*
 * Launches MainActivity once under Robolectric and prints the current page's progress, word and
 * explanation to standard output. The PrintedToast shadow registered in @Config also prints every
 * toast. The main looper is drained after the lifecycle steps, so posted work has run before the
 * page is read.
 */
package it.unitn.peng.recite.russian;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric hosts the app as Android would. Run with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PrintedToast.class)
public class Start {
	/** The device's screen shows each toast; the host prints it. */
	@Implements(Toast.class)
	public static class PrintedToast extends ShadowToast {
		@Implementation
		protected void show(){
			// Calls the parent shadow's show() first, so getTextOfLatestToast returns this toast
			// when it is printed.
			super.show();
			System.out.println("toast: "+getTextOfLatestToast());
		}
	}

	@Test
	public void start(){
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The current page is the child whose progress text equals the current item plus one over
		// the word count, the same match MainActivityTest.page() uses.
		String progress = (mainActivity.myPager.getCurrentItem()+1)+"/"+mainActivity.wordsCount;
		for (int i = 0; i < mainActivity.myPager.getChildCount(); i++){
			View page = mainActivity.myPager.getChildAt(i);
			if (progress.equals(text(page, R.id.tvProgress))){
				System.out.println(progress+"  "+text(page, R.id.tvWord)+"  "+text(page, R.id.tvExplanation));
			}
		}
	}

	private static String text(View page, int id){
		return ((TextView) page.findViewById(id)).getText().toString();
	}
}
