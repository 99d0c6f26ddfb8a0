/*
 * Lets the user pick a font size and a data unit, holding both in fields until the confirm menu
 * item writes them to preferences. The font size selects one of three themes, and a theme must be
 * set before the layout is inflated, so choosing a new size recreates the activity. The fields
 * survive that restart through the saved instance state. Any other menu item discards the choices
 * and returns RESULT_CANCELED; either path finishes the activity.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SettingsActivity extends AppCompatActivity
{
	/**
	 * Index 0, 1 or 2 for small, medium or large; it doubles as the font-size spinner position.
	 */
	int currentTheme = 0;
	int currentUnit = 0;
	private Spinner fontSizeSpinner;
	private Spinner dataUnitSpinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		// A fresh start loads the stored preferences; an unknown theme string leaves index 0,
		// which means small.
		if (savedInstanceState == null) {
			
			String theme = AppPrefs.getTheme(this, "small");
			if (theme.equals("small"))
				currentTheme = 0;
			else if (theme.equals("medium"))
				currentTheme = 1;
			else if (theme.equals("large"))
				currentTheme = 2;
			
			currentUnit = AppPrefs.getDataUnit(this);
			
		} else {
			
			// After a recreate, the saved values keep an unconfirmed selection instead of
			// reloading preferences.
			currentTheme = savedInstanceState.getInt("current_theme", 0);
			currentUnit = savedInstanceState.getInt("current_unit", 0);			
		}
		
		// setTheme runs before setContentView so the inflated views pick up the chosen style.
		if (currentTheme == 0)
			this.setTheme(R.style.AppTheme_Small);		
		else if (currentTheme == 1)
			this.setTheme(R.style.AppTheme_Medium);
		else if (currentTheme == 2)
			this.setTheme(R.style.AppTheme_Large);
		
		setContentView(R.layout.settings);
		
		fontSizeSpinner = (Spinner) findViewById(R.id.font_size);		
		fontSizeSpinner.setSelection(currentTheme);
		fontSizeSpinner.setOnItemSelectedListener(new FontSizeSelectedListener(this));
		
		dataUnitSpinner = (Spinner) findViewById(R.id.data_unit);		
		dataUnitSpinner.setSelection(currentUnit);
		dataUnitSpinner.setOnItemSelectedListener(new DataUnitSelectedListener(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.settings, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		if (item.getItemId() == R.id.confirm) {
			// Only the confirm item persists anything; the three theme indexes map back to the
			// same strings read in onCreate.
			Preferences editor = AppPrefs.getPrefs(this);
			if (currentTheme == 0)
				editor.putString("theme", "small");
			else if (currentTheme == 1)
				editor.putString("theme", "medium");
			else if (currentTheme == 2)
				editor.putString("theme", "large");
			editor.save();
			
			AppPrefs.setDataUnit(this, currentUnit);
			
			setResult(RESULT_OK);
			
		} else
			setResult(RESULT_CANCELED);
		
		finish();
		
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("current_theme", currentTheme);
		outState.putInt("current_unit", currentUnit);
	}

	/** Keeps the chosen font size and recreates the screen so the new size shows at once. */
	static class FontSizeSelectedListener implements AdapterView.OnItemSelectedListener
	{
		private final SettingsActivity activity;

		FontSizeSelectedListener(SettingsActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Without this check, the spinner reporting the restored position after each recreate
			// would trigger another recreate endlessly.
			if (position != activity.currentTheme)
			{
				activity.currentTheme = position;
				activity.recreate();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/** Keeps the chosen data unit (0 bytes, 1 bits) until the choice is confirmed. */
	static class DataUnitSelectedListener implements AdapterView.OnItemSelectedListener
	{
		private final SettingsActivity activity;

		DataUnitSelectedListener(SettingsActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			activity.currentUnit = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
}
