/*
 * Masks an EditText so it always shows a date as two-digit day, two-digit month and four-digit
 * year separated by slashes. On every change it strips the text to digits, fills any missing
 * positions with letters from the pattern, and once all eight digits are present it clamps the
 * month to 1–12, the year to 1900–2100 and the day to that month's length. It then rewrites the
 * field and moves the cursor past any slashes already typed. The last text written is kept, so the
 * field update it triggers itself is ignored.
 */
package com.zensalin.callrecorder.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;

public class DateMaskWatcher implements TextWatcher {
	private String previousText = "";
	private String datePattern = "DDMMYYYY";
	private Calendar calendar = Calendar.getInstance();
	private EditText editText;

	public DateMaskWatcher(EditText text) {
		editText = text;
		// The constructor registers itself, so creating the watcher is all a caller needs to do.
		this.editText.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// setText below fires this method again; because previousText is already set to that text,
		// the second call stops here instead of looping.
		if (!s.toString().equals(previousText)) {
			String clean = s.toString().replaceAll("[^\\d.]", "");
			String cleanP = previousText.replaceAll("[^\\d.]", "");

			// Find custom cursor position. When deleting the cursor position
			// should stay after the / symbol.
			int cl = clean.length();
			int sel = cl;
			// Adds one cursor step for each slash before the typed digits: 3 digits give a cursor
			// at 4, 8 digits give 10.
			for (int i = 2; i <= cl && i < 6; i += 2) {
				sel++;
			}
			// Fix for pressing delete next to a forward slash
			if (clean.equals(cleanP))
				sel--;

			// Complete text with missing characters
			if (clean.length() < 8){
				// Unfilled positions show the pattern's own letters, so 3 digits 1 2 3 become
				// 123MYYYY and then 12/3M/YYYY.
				clean = clean + datePattern.substring(clean.length());
			}else{
				// This part makes sure that when we finish entering numbers
				// the date is correct, fixing it otherwise.
				int day  = Integer.parseInt(clean.substring(0,2));
				int mon  = Integer.parseInt(clean.substring(2,4));
				int year = Integer.parseInt(clean.substring(4,8));

				// For example, month 13 becomes 12, year 1850 becomes 1900 and day 0 becomes 1.
				if(mon < 1) mon = 1;
				else if(mon > 12) mon = 12;
				// reset the day so a long current month doesn't roll the chosen month over
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, mon-1);
				if(year<1900){
					year = 1900;
				}else if(year>2100){
					year = 2100;
				}
				calendar.set(Calendar.YEAR, year);
				// ^ year is set before the line below so that the maximum
				// day accounts for leap years

				day = (day > calendar.getActualMaximum(Calendar.DATE))?
						calendar.getActualMaximum(Calendar.DATE):(day < 1 ? 1 : day);
				// The year is always four digits after clamping, so %02d still yields exactly
				// eight characters for the substrings below.
				clean = String.format("%02d%02d%02d",day, mon, year);
			}

			// Insert / chars.
			clean = String.format("%s/%s/%s", clean.substring(0, 2),
					clean.substring(2, 4),
					clean.substring(4, 8));

			// Set custom cursor position.
			sel = sel < 0 ? 0 : sel;
			// Must be set before setText so the call that setText triggers sees matching text and
			// returns.
			previousText = clean;
			editText.setText(clean);
			editText.setSelection(sel < previousText.length() ? sel : previousText.length());
		}
	}

	@Override
	public void afterTextChanged(Editable e) {
	}
}
