/*
 * Preference helpers for PDF settings that edit sizes and free text in input dialogs and store
 * them in default shared preferences. In getSizeClickListener an empty or "0" size means autosize.
 * A checkbox that clears the text and a watcher that unchecks it keep the two in step.
 * getStringClickListener edits a multi-line string the same way. CheckDialogRecommendedForm runs a
 * callback at once when a stored flag is set, and otherwise after the user accepts a prompt.
 */
package com.service.pdf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.service.common.AppHelper;
import com.service.common.preferences.PreferenceBase;

import util.StringUtils;

public class PdfSettingsPreferences extends PreferenceBase {

	/**
	 * Called when the user goes ahead with the recommended form.
	 */
	public interface OnAcceptListener {
		void onAccept();
	}


	public PdfSettingsPreferences(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
	}


	public PdfSettingsPreferences(PreferenceFragment preferenceFragment) {
		super(preferenceFragment);
	}


	/**
	 * Reads the stored size, using the string resource as default. It shows that size, or the
	 * autosize label, as the summary of the preference with that key.
	 */
	protected void setSummarySize(SharedPreferences preferences, final String strKey, final int stringResId) {
		String strPref = preferences.getString(strKey, mContext.getString(stringResId));
		setSummarySize(strPref, findPreference(strKey));
	}


	protected Preference.OnPreferenceClickListener getSizeClickListener() {

		return new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {

				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				// The current summary is the fallback when nothing is stored yet.
				final String strSize = preferences.getString(preference.getKey(), preference.getSummary().toString());

				final View view = AppHelper.inflateLayout(mActivity, PdfLayoutIds.dialogLayoutId);

				final EditText editText = (EditText) view.findViewById(PdfViewIds.editTextId);

				final AppCompatCheckBox autosizeCheckBox = (AppCompatCheckBox) view.findViewById(PdfViewIds.checkBoxId);
				// Checked when the stored value is empty or "0".
				autosizeCheckBox.setChecked(isAutosize(strSize));
				autosizeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// Checking autosize clears the text, so OK then stores an empty value,
						// which isAutosize reads back as autosize.
						if (isChecked) {
							editText.getText().clear();
						}
					}
				});

				AppHelper.OnTextEnteredListener onTextEnteredListener = new AppHelper.OnTextEnteredListener() {

					@Override
					public void onOkClicked(int whichButton, String value) {
						// Saves the typed value under the preference key and updates the summary
						// at once.
						saveSettings(preference.getKey(), value);
						setSummarySize(value, preference);
					}
				};

				AppHelper.showTextInputDialogNoIcon(view, editText, strSize, mActivity.getString(PdfStringIds.sizeInfo),
						preference.getTitle().toString(), mActivity, 0, onTextEnteredListener);

				// Any typed character unchecks autosize; clearing the text by hand does not check
				// it again.
				editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

					}


					@Override
					public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

						if (charSequence.length() > 0) {
							autosizeCheckBox.setChecked(false);
						}
					}


					@Override
					public void afterTextChanged(Editable editable) {

					}
				});

				return true;
			}
		};
	}


	protected Preference.OnPreferenceClickListener getStringClickListener(final int stringResId) {

		return new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {

				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Empty string when nothing is stored, unlike the size dialog, which falls back to
				// the summary.
				final String strValue = preferences.getString(preference.getKey(), "");

				AppHelper.OnTextEnteredListener onTextEnteredListener = new AppHelper.OnTextEnteredListener() {

					@Override
					public void onOkClicked(int whichButton, String value) {
							saveSettings(preference.getKey(), value);
							setSummary(value, preference);
					}
				};

				AppHelper.showInputDialogMultiline(strValue, mActivity.getString(stringResId), preference.getTitle().toString(), mActivity, 0, onTextEnteredListener);

				return true;
			}
		};
	}


	/**
	 * When the boolean under preferenceKey is already true, the callback runs without a dialog.
	 * Otherwise a prompt is built from a header, four text lines and a footer. The shared
	 * preferences and key go to showPromptDialog, and the callback runs from its click listener.
	 */
	public static void CheckDialogRecommendedForm(Context context, int ownerID, String preferenceKey, final OnAcceptListener callback) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean useRecommended = sharedPreferences.getBoolean(preferenceKey, false);
		if (useRecommended) {
			callback.onAccept();
		}
		else {
			CharSequence spanText = StringUtils.concat(StringUtils.getHeader(context, PdfStringIds.recommendedFormTitle, PdfStringIds.recommendedFormText), " ",
					context.getString(PdfStringIds.recommendedFormFirstLine),
					context.getString(PdfStringIds.recommendedFormSecondLine),
					context.getString(PdfStringIds.recommendedFormThirdLine),
					context.getString(PdfStringIds.recommendedFormFourthLine),
					" ",
					context.getString(PdfStringIds.recommendedFormFooter));

			AppHelper.showPromptDialog(context, ownerID, spanText, sharedPreferences, preferenceKey, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					callback.onAccept();
				}
			});
		}
	}


	/**
	 * Empty and "0" both mean autosize: "" and "0" give true, "12" gives false.
	 */
	private boolean isAutosize(String strAutoSize) {
	
		return StringUtils.isEmpty(strAutoSize) || strAutoSize.equals("0");
	}
	
	
	private void setSummary(String value, Preference preference) {

		preference.setSummary(value);
	}
	
	
	/**
	 * Shows the autosize label in place of an empty or zero size, otherwise the size itself.
	 */
	private void setSummarySize(String strSize, Preference preference) {
	
		strSize = isAutosize(strSize)
				? mContext.getString(PdfStringIds.autosize)
				: strSize;
		preference.setSummary(strSize);
	}
}
