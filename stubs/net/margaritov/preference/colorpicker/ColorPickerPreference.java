/*
 * Stand-in for net.margaritov.preference.colorpicker.ColorPickerPreference (the Android Color
 * Picker library), because it is published on no Maven repository. A small working colour
 * preference with the members the app calls: it is declared in xml/preferences.xml, keeps the
 * colour as an int, and a click opens a plain dialog where the colour is typed as #AARRGGBB
 * (or #RRGGBB); the chosen colour goes through the change listener and is persisted.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorPickerPreference extends Preference
{
	private int mValue = Color.BLACK;
	private boolean mAlphaSliderEnabled = false;

	public ColorPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		mValue = restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue;
	}

	// without alpha every chosen colour is opaque
	public void setAlphaSliderEnabled(boolean enable)
	{
		mAlphaSliderEnabled = enable;
	}

	@Override
	protected void onClick()
	{
		final EditText input = new EditText(getContext());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setText(mAlphaSliderEnabled ? convertToARGB(mValue) : convertToRGB(mValue));
		input.setSelectAllOnFocus(true);

		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int color;

						try {
							color = Color.parseColor(input.getText().toString().trim());
						}
						catch (IllegalArgumentException e) {
							// not a colour: nothing changes
							return;
						}

						onColorChanged(mAlphaSliderEnabled ? color : color | 0xff000000);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void onColorChanged(int color)
	{
		if (callChangeListener(color)) {
			mValue = color;
			persistInt(color);
			notifyChanged();
		}
	}

	// #aarrggbb
	public static String convertToARGB(int color)
	{
		return String.format("#%08x", color);
	}

	private static String convertToRGB(int color)
	{
		return String.format("#%06x", color & 0xffffff);
	}
}
