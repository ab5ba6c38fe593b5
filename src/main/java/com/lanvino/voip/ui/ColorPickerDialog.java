/*
 * A dialog for choosing a color, with a ColorPickerView and a hex text field kept in step in both
 * directions. Moving the picker calls onColorChanged, which updates the preview panel and rewrites
 * the text. Typing a full-length valid hex string makes afterTextChanged push the parsed color
 * back to the panel and the picker. OK reports the panel's color to the registered listener,
 * Cancel just closes, and BACK is swallowed.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvino.common.util.Validator;
import com.solmetro.gd.R;

public class ColorPickerDialog extends Dialog implements TextWatcher, View.OnClickListener, ColorPickerView.OnColorChangedListener {

	public interface IOnColorChangedListener
	{
		public void onColorChanged(int newColor);
	}

	private IOnColorChangedListener			mListener;
	private ColorPickerView	mColorPicker;
	private ColorPickerPanelView mNewColor;
	private EditText mColorEdit;
	private Button mOkBtn;
	private Button mCancelBtn;
	/**
	 * Set from showAlpha; it decides whether the hex text holds 8 digits (AARRGGBB) or 6 (RRGGBB).
	 */
	private boolean 		mbAlphaSliderVisible;

	public ColorPickerDialog(Context context, int color, boolean showAlpha) {

		super(context);
		init(color, showAlpha);
	}

	private static String _sGetColorHexRepresentation(int nColor, boolean prependAlpha)
	{
		// %08X pads to eight upper-case digits including alpha, and substring(2) drops the alpha
		// pair; for example, 0xFF3366CC gives "FF3366CC", or "3366CC" without alpha.
		String strColor = String.format("%08X", nColor);

		if(!prependAlpha)
			strColor = strColor.substring(2);

		return strColor;
	}

	private void _updateColorEditBox(int nColor)
	{
		// Adjust color's text representation to the alpha mode
		String strNewcolor = _sGetColorHexRepresentation(nColor, mbAlphaSliderVisible);

		// setText triggers afterTextChanged, which parses a full-length valid string and applies
		// that color to the panel and the picker.
		mColorEdit.setText(strNewcolor);

		// Filters are set after the text, so they limit later typing: upper case, and at most 8 or
		// 6 characters.
		InputFilter[] filters = {new InputFilter.AllCaps(), new InputFilter.LengthFilter(mbAlphaSliderVisible ? 8 : 6)};
		mColorEdit.setFilters(filters);
	}
		
	private void init(int color, boolean showAlpha) {
		// The window format is set before the layout is built and shown.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setUp(color, showAlpha);
	}

	private void setUp(int color, boolean showAlpha) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_color_picker, null);

		setContentView(layout);
		setTitle(R.string.tDialogColorPicker);

		mbAlphaSliderVisible = showAlpha;
		mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		mNewColor = (ColorPickerPanelView) layout.findViewById(R.id.new_color_panel);
		mColorEdit = (EditText) layout.findViewById(R.id.color_et_id);
		// The watcher is added after mNewColor and mColorPicker are assigned, because the setText
		// below already triggers it.
		mColorEdit.addTextChangedListener(this);
		_updateColorEditBox(color);

		mColorPicker.setAlphaSliderVisible(mbAlphaSliderVisible);
		mColorPicker.setColor(color, true);
		mColorPicker.setOnColorChangedListener(this);

		mOkBtn = (Button) layout.findViewById(R.id.color_ok_btn_id);
		mOkBtn.setOnClickListener(this);

		mCancelBtn = (Button) layout.findViewById(R.id.color_cancel_btn_id);
		mCancelBtn.setOnClickListener(this);
	}

	/*******************
	 * Text Watcher
	 */
	@Override
	public void afterTextChanged(Editable e)
	{
		String str = e.toString();
		int  nLen = str.length();
		int nFullRgbLen = mbAlphaSliderVisible ? 8 : 6;
		
		// Partial input is ignored until it reaches full length; in RGB mode "3366C" does nothing,
		// while "3366CC" parses to 0xFF3366CC with alpha forced to 255.
		if(nLen == nFullRgbLen)
		{
			if(!Validator.isValidColorString(str))
			{
				// Invalid color string specification
				CustomToast.makeCustText(getContext(),
						getContext().getResources().getString(R.string.tIncorrectColorString),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Update color widget 
				int nNewClr =  ColorPickerPreference.convertToColorInt(str);
				mNewColor.setColor(nNewClr);
				mColorPicker.setColor(nNewClr);
				mColorPicker.invalidate();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/*******************
	 * OnClickListener
	 */
	@Override
	public void onClick(View v) {

		switch(v.getId())
		{
			case R.id.color_ok_btn_id:
			{
				if(mListener != null){
					// Reports the panel color, which both picker moves and valid typed text keep
					// current.
					mListener.onColorChanged(mNewColor.getColor());
				}
				break;
			}
			case R.id.color_cancel_btn_id:
			{
				break;
			}
		}

		// Both buttons close the dialog; only OK notifies the listener.
		dismiss();
	}

	@Override
	public void onColorChanged(int color)
	{
		mNewColor.setColor(color);
		_updateColorEditBox(color);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRetVal = false;
		switch(keyCode)
		{
			// Because BACK is swallowed, the dialog closes only through OK or Cancel.
			case KeyEvent.KEYCODE_BACK:
			{
				// BACK key is consumed
				bRetVal = true;
				break;
			}
			default:
				bRetVal = super.onKeyDown( keyCode, event );
		}
		
		return bRetVal;
	}
	/**
	 * Holds a single listener; a later call replaces it, and with none set OK just closes.
	 */
	public void setOnColorChangedListener(IOnColorChangedListener listener){
		mListener = listener;
	}

}
