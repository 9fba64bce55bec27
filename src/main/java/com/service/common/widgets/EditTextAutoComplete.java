/*
 * Wraps an AutoCompleteTextView and an image button in one layout, so a form field can suggest
 * text, keep the id of a chosen row and validate both. Each edit passes through a watcher that
 * raises textChanged. The same watcher switches the button between a direct search action (empty
 * field) and a popup menu (non-empty field). The row id sits beside the text: updateRowId raises
 * rowChanged and setRowId clears it. saveState and restoreState carry id, flag and text in a
 * Bundle under keys built from the view id, and every validate method reports through the text
 * field's error.
 */
package com.service.common.widgets;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.service.common.AppHelper;

import util.ErrorReporter;
import util.StringUtils;

import app.resources.ActionMenu;
import app.resources.ActivityLayoutRes;
import app.resources.ColorRes;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.StyleableRes;

public class EditTextAutoComplete extends RelativeLayout {
    /**
     * Used for the string and color lookups in validation and setEnabled; it is assigned before
     * anything in the constructor can reach those.
     */
    public Context context;
    public AutoCompleteTextView textField;
    /**
     * Raised by every edit through the watcher and put back to false by setText and clearText, so
     * it is true only after an edit made since the last of those calls.
     */
    public boolean textChanged;
    /**
     * The three key prefixes are joined with getId() in saveState and restoreState, so fields with
     * different ids can share one Bundle.
     */
    private final String idKey = "Id_";
    private final String textKey = "Text_";
    private final String changedKey = "Changed_";
    /**
     * -1 means no row. hasRowId counts only values above zero, and validateRowIdAndText and
     * validateRowId treat 0 as a missing match.
     */
    private long rowId = -1;
    public boolean rowChanged = false;
    /**
     * True while the text is empty; it starts true to match the empty field after inflation.
     */
    private boolean showingSearchIcon = true;
    private ImageButton searchButton;
    private OnLongClickListener longClickListener = null;
    private View.OnClickListener clickListener = null;
    private AutoCompleteTextView.Validator validator;

    public EditTextAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(ActivityLayoutRes.edit_text_auto_complete, this, true);

        textField = (AutoCompleteTextView) this.findViewById(IdRes.auto_complete_text);
        searchButton = (ImageButton) this.findViewById(IdRes.search_button);
        // Suggestions begin after a single typed character.
        textField.setThreshold(1);

        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field runs the validator given to setValidator; AutoCompleteTextView
                // does nothing here when none is set.
                if (!hasFocus) {
                    AutoCompleteTextView text = (AutoCompleteTextView) v;
                    text.performValidation();
                }
            }
        });

        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, StyleableRes.EditField);
            // With no inputType attribute the field keeps its inflated input type.
            textField.setInputType(arr.getInt(StyleableRes.EditField_inputType, textField.getInputType()));
            String hint = arr.getString(StyleableRes.EditField_hint);
            textField.setHint(hint);
            // A disabled attribute goes through setEnabled, so the colors and the button change
            // too, not only the text field.
            if (!arr.getBoolean(StyleableRes.EditField_enabled, true)) {
                this.setEnabled(false);
            }
            arr.recycle();
        }

        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-checks emptiness; updateSearchIcon only swaps the image when that
                // state actually flips.
                updateSearchIcon(StringUtils.isEmpty(textField.getText()));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChanged = true;
            }
        });
    }

    /**
     * Empty text shows the plain search button, and non-empty text shows the menu button that
     * setOnClickSearchListener pairs with a popup.
     */
    private int getSearchIconResource() {
        if (showingSearchIcon)
            return DrawableRes.ic_field_button;
        else
            return DrawableRes.ic_field_menu;
    }

    private void updateSearchIcon(boolean showSearch) {
        // Comparing first avoids reloading the drawable on every keystroke that keeps the same
        // empty or non-empty state.
        if (showingSearchIcon != showSearch) {
            showingSearchIcon = showSearch;
            searchButton.setImageResource(getSearchIconResource());
        }
    }

    public void clearText() {
        this.textField.setText("");
        // This must come after setText, because setText fires the watcher, which sets the flag to
        // true.
        textChanged = false;
    }

    /**
     * Validar que el texto esta rellenado
     *
     * @param focus
     * @return
     */
    public boolean validateInput(boolean focus) {
        // The validator runs first so it can rewrite the text before emptiness is checked; on
        // failure, focus moves to this layout only when focus is true.
        this.textField.performValidation();
        if (StringUtils.isTextEmpty(textField)) {
            this.setError(context.getString(StringRes.error_required));
            if (focus)
                this.requestFocus();
            return false;
        } else {
            this.setError(null);
            return true;
        }
    }

    /**
     * Validar que el valor introducido pertenece al texto del item.
     *
     * @param focus
     * @return
     */

    public boolean validateWithRowId(boolean focus) {
        return validateRowIdAndText(focus, getRowId());
    }

    public boolean validateRowIdAndText(boolean focus, long rowId) {
        // Fails only when the id is 0 and the field holds text, for example typed text that
        // matched no suggestion. An empty field, or any other id including -1, passes and clears
        // the error.
        if (rowId == 0 && !StringUtils.isTextEmpty(textField)) {
            this.setError(context.getString(StringRes.error_invalid));
            if (focus)
                this.requestFocus();
            return false;
        } else {
            this.setError(null);
            return true;
        }
    }

    public boolean validateRowId(boolean focus, long rowId) {
        // Only the id matters here: 0 fails as required whatever the text holds, and every other
        // value, including -1, passes.
        if (rowId == 0) {
            this.setError(context.getString(StringRes.error_required));
            if (focus)
                this.requestFocus();
            return false;
        } else {
            this.setError(null);
            return true;
        }
    }


    public View findFocus() {
        return textField.findFocus();
    }

    public int getBaseline() {
        return textField.getBaseline();
    }

    public CharSequence getHint() {
        return textField.getHint();
    }

    public long getRowId() {
        return rowId;
    }

    public CharSequence getText() {
        return textField.getText();
    }

    public EditText getTextView() {
        return textField;
    }

    public void updateRowId(long rowId) {
        // rowChanged is raised only on a real change, so setting the same id twice leaves it as it
        // was.
        if (this.rowId != rowId) {
            this.rowId = rowId;
            this.rowChanged = true;
        }
    }

    public boolean isEnabled() {
        return textField.isEnabled();
    }

    public void clearRowId() {
        // Goes through updateRowId, so clearing a set id raises rowChanged, while clearing an id
        // that is already -1 does not.
        this.updateRowId(-1);
    }

    public boolean hasRowId() {
        return this.rowId > 0;
    }

    public void restoreState(final Bundle bundle) {
        // setRowId resets rowChanged, so the saved flag must be read after it. setText then
        // restores the text, closes the dropdown and resets textChanged.
        this.setRowId(bundle.getLong(idKey + getId(), -1));
        this.rowChanged = bundle.getBoolean(changedKey + getId(), false);
        this.setText(bundle.getString(textKey + getId()));
    }

    public void saveState(Bundle outState) {
        outState.putLong(idKey + getId(), getRowId());
        outState.putBoolean(changedKey + getId(), this.rowChanged);
        // The text is stored as a plain String, so any spans in the Editable are not kept.
        outState.putString(textKey + getId(), getText().toString());
    }

    // Forzar la validacion en este momento
    public void validateNow() { this.textField.performValidation(); }

    public void onSearchClick() {
        if (clickListener != null)
            this.clickListener.onClick(searchButton);
    }

    public void setAdapter(SimpleCursorAdapter adapter) {
        this.textField.setAdapter(adapter);
        // The adapter is refreshed right after it is attached, so the field offers the cursor's
        // current rows.
        adapter.notifyDataSetChanged();
    }

    public void setEnabled(boolean value) {
        this.textField.setEnabled(value);
        int hintColor;
        int textColor;
        // The color pair and the icon drawable both follow the flag; the icon keeps whichever
        // shape getSearchIconResource picks for the current text.
        if (value) {
            hintColor = ColorRes.hint_enabled;
            textColor = ColorRes.text_enabled;
        } else {
            hintColor = ColorRes.hint_disabled;
            textColor = ColorRes.text_disabled;
        }
        this.textField.setHintTextColor(AppHelper.getColorCompat(context, hintColor));
        this.textField.setTextColor(AppHelper.getColorCompat(context, textColor));
        this.searchButton.setEnabled(value);
        this.searchButton.setImageDrawable(AppHelper.getIconDrawable(this.context, getSearchIconResource(), value));
    }


    public void setError(CharSequence error) {
        this.textField.setError(error);
    }

    public void setHint(int id) {
        this.textField.setHint(id);
    }

    public void setHint(CharSequence text) {
        this.textField.setHint(text);
    }

    public void setInputType(int type) {
        textField.setInputType(type);
    }

    public void setOnClickSearchListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field runs the search listener at once. Otherwise a popup menu offers
                // search, the long-click action and clearing the text.
                if (StringUtils.isEmpty(textField.getText()))
                    onSearchClick();
                else {
                    ActionMenu menu = new ActionMenu(context, searchButton, MenuRes.field_menu, Gravity.END);
                    // sin longclicklistener se oculta su item del menu
                    if ( longClickListener == null )
                        menu.getMenu().findItem(IdRes.menu_long_click).setVisible(false);
                    else
                        menu.getMenu().findItem(IdRes.menu_long_click).setTitle(context.getString(StringRes.menu_long_click_title,""));

                    // Exceptions from the chosen action go to ErrorReporter instead of escaping
                    // the callback. Clearing the Editable fires the watcher, which switches the
                    // icon back to search.
                    menu.setOnMenuItemClickListener(new ActionMenu.MenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                int itemId = item.getItemId();
                                if (itemId == IdRes.menu_search)
                                    onSearchClick();
                                else if ( itemId == IdRes.menu_long_click )
                                    longClickListener.onLongClick(searchButton);
                                else if ( itemId == IdRes.menu_clear )
                                    textField.getText().clear();
                            } catch (Exception e) {
                                ErrorReporter.report(e, context);
                            }
                            return false;
                        }
                    });
                    menu.show();
                }
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.textField.setOnItemClickListener(listener);
    }

    /**
     * The same listener serves the button's long press and the menu item. The button takes the
     * long press whatever the listener returns, so its click does not follow on release.
     */
    public void setOnLongClickSearchListener(final OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        // ajustar el click del boton
        this.searchButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Calls the captured parameter, which is the same listener stored in the field for
                // the menu item.
                longClickListener.onLongClick(v);
                return true;
            }
        });
    }

    public void setRowId(long rowId) {
        // Loading an id this way resets rowChanged, unlike updateRowId, so the stored row counts
        // as unchanged.
        this.rowId = rowId;
        this.rowChanged = false;
    }

    public void setText(CharSequence text) {
        textField.setText(text);
        // Programmatic text closes any open suggestion list, and the flag is reset after the
        // watcher has raised it.
        textField.dismissDropDown();
        textChanged = false;
    }

    public void setValidator(AutoCompleteTextView.Validator validator) {
        this.validator = validator;
        // The validator is handed to the text field, where focus loss, validateInput and
        // validateNow run it.
        this.textField.setValidator(validator);
    }
}
