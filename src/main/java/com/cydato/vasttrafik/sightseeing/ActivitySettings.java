/*
 * Each flag button calls setLanguage, which stores the choice in the shared preferences, tells the
 * application to apply it and relights the flags. showLanguage also runs once at creation with the
 * application's current locale. The static pair setDpi and getDpi keep the display class in the
 * same preferences file.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Lets the rider choose the app's language. The screens that remember their locale restart in the
 * new language when they resume.
 */
public class ActivitySettings extends BaseActivity {

	private String LOG_TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		View.OnClickListener swedish = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLanguage(Constant.LOCALE_SV);
			}
		};
		findViewById(R.id.swedish_button).setOnClickListener(swedish);

		View.OnClickListener english = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLanguage(Constant.LOCALE_EN);
			}
		};
		findViewById(R.id.english_button).setOnClickListener(english);

		Button done = (Button) findViewById(R.id.back);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showLanguage(((SightseeingApplication) getApplication()).getLocale());
	}

	private void setLanguage(String locale) {
		MyLog.d(LOG_TAG, "setLanguage(" + locale + ")");
		// commit writes synchronously, so the stored locale is in place before the application's
		// setLocale runs.
		SharedPreferences.Editor editor = getSharedPreferences(Constant.PREFERENCES, MODE_PRIVATE).edit();
		editor.putString(Constant.LOCALE, locale);
		editor.commit();
		((SightseeingApplication) getApplication()).setLocale();
		showLanguage(locale);
	}

	/**
	 * The chosen language's flag is bright, the other one dark.
	 */
	private void showLanguage(String locale) {
		// Any value other than LOCALE_SV, including null, lights the English flag.
		boolean swedish = Constant.LOCALE_SV.equals(locale);
		((ImageView) findViewById(R.id.swedish_button)).setImageResource(swedish ? R.drawable.swedish : R.drawable.swedish_dark);
		((ImageView) findViewById(R.id.english_button)).setImageResource(swedish ? R.drawable.english_dark : R.drawable.english);
	}

	/**
	 * Written under Constant.DPI beside the locale; because commit is synchronous, a getDpi right
	 * after sees the new value.
	 */
	public static void setDpi(Context context, int dpi) {
		SharedPreferences.Editor editor = context.getSharedPreferences(Constant.PREFERENCES, MODE_PRIVATE).edit();
		editor.putInt(Constant.DPI, dpi);
		editor.commit();
	}

	/**
	 * SCREEN_HDPI until ActivityIntro has stored the display's class.
	 */
	public static int getDpi(Context context) {
		return context.getSharedPreferences(Constant.PREFERENCES, MODE_PRIVATE).getInt(Constant.DPI, Constant.SCREEN_HDPI);
	}
}
