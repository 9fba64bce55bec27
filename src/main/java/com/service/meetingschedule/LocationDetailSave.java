/*
 * Edit form for a meeting location, used both to add a location and to change an existing one; a
 * missing "_id" extra leaves the record id at -1, which means add. The launch extras prefill the
 * fields and also serve as the baseline for hasChanges, so back or cancel asks before throwing
 * away edits. Save checks the name and the group radio, inserts or updates through
 * MeetingScheduleQueries and returns RESULT_OK with "_id" and "Name"; discarding returns
 * RESULT_CANCELED. The place field handles its own picker result under request code 627 and saves
 * its own instance state.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppHelper;
import com.service.placepicker.EditTextPlace;
import util.ErrorReporter;

public class LocationDetailSave extends AppCompatActivity {

    /**
     * Derived in onCreate from recordId.
     */
    private boolean isNew=false;
    private EditText nameInput, notesInput;
    private Bundle extras;
    /**
     * -1 until an "_id" extra or a successful insert replaces it, so the save result carries the
     * new row's id.
     */
    private long recordId=-1;
    private RadioButton meetingsRadio, publicWitnessingRadio;
    private CheckBox disabledCheck;
    private EditTextPlace placeInput;
    private Context context;

    private void cancel(){
        cancelAndFinish();
    }


    /**
     * When there are changes, it shows a dialog and returns false, and the screen closes only if
     * the user picks discard. With no changes, it cancels right away and returns true.
     */
    private boolean confirmDiscard(){
        if (hasChanges()){
            new AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setIcon(AppHelper.getSecondaryIcon(LocationDetailSave.this))
                    .setMessage(R.string.discard_changes_message)
                    .setPositiveButton(R.string.button_discard, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            cancel();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
            return false;
        }
        else{
            cancel();
            return true;
        }
    }

    /**
     * Invalid input, a failed update, an insert returning -1 or any exception all make it show an
     * error and return false. The database is closed in every case.
     */
    private boolean saveRecord(){
        MeetingScheduleQueries db=new MeetingScheduleQueries(this, false);
        boolean returnValue=true;
        try{
            if (validateInput()){
                db.useFixedRequestCode();
                // The group comes from the radio buttons and the disabled checkbox is stored as an
                // int.
                ContentValues values=db.placeValues(nameInput.getText().toString(), selectedGroupId(), placeInput, AppHelper.checkBoxToInt(disabledCheck), notesInput.getText().toString());
                if (isNew==false){
                    if (!db.updateLocation(recordId, values)){
                        returnValue=false;
                    }
                }
                else{
                    recordId=db.insertLocation(values);
                    if (recordId==-1){
                        returnValue=false;
                    }
                }
            }
            else{
                returnValue=false;
            }
        }
        catch(Exception e){
            ErrorReporter.logException(e, this);
            returnValue=false;
        }
        finally
        {
            db.close();
        }
        if (!returnValue){
            ErrorReporter.showError(this);
        }
        return returnValue;

    }

    private void restoreFromBundle(Bundle bundle){

    }

    private boolean validateInput(){
        boolean inputIsGood=true;

        // Both checks always run, so both fields can be flagged at once. Example: with an empty
        // name, inputIsGood is false, validateRadioChecked still runs with false, and the result
        // stays false.
        inputIsGood=AppHelper.validateNotEmpty(nameInput, this, true);
        inputIsGood=AppHelper.validateRadioChecked(this, inputIsGood, meetingsRadio, publicWitnessingRadio) && inputIsGood;
        return inputIsGood;
    }

    /**
     * Returns 2 when public witnessing is checked and 1 otherwise, including when neither radio is
     * checked.
     */
    private long selectedGroupId(){
        if (publicWitnessingRadio.isChecked()) return 2;
        else return 1;
    }

    private void restoreGroupSelection(Bundle bundle){
        // A missing "idGroup" reads as 0, which leaves both radios unchecked.
        long groupId=bundle.getLong("idGroup");
        meetingsRadio.setChecked(groupId==1);
        publicWitnessingRadio.setChecked(groupId==2);
    }

    private void cancelAndFinish(){
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            // Request code 627 is forwarded to the place field.
            case 627:
                placeInput.onActivityResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Extras are read before super.onCreate and replaced with an empty bundle when absent, so
        // later bundle reads and hasChanges never see null.
        extras=getIntent().getExtras();
        if (extras==null){
            extras=new Bundle();
        }
        super.onCreate(savedInstanceState);
        AppHelper.setTitleWithLocale(this, R.string.full_title_location);
        setContentView(R.layout.location_activity_save);
        context=this;

        nameInput=(EditText) findViewById(R.id.txtName);
        meetingsRadio=(RadioButton) findViewById(R.id.rdoMeetings);
        publicWitnessingRadio=(RadioButton) findViewById(R.id.rdoPublicWitnessing);
        disabledCheck=(CheckBox) findViewById(R.id.chkDisabled);
        placeInput=(EditTextPlace) findViewById(R.id.editTextPlace);
        notesInput=(EditText) findViewById(R.id.TxtNotes);
        if (extras.containsKey("_id")){
            recordId=(extras.getLong("_id"));
        }
        isNew=(recordId==-1);
        // Fields are prefilled only on first creation; on recreation the saved instance state
        // restores them instead.
        if (savedInstanceState == null) {
            if (isNew){
                nameInput.setText(extras.getString("Name"));
                restoreGroupSelection(extras);
            }
            else{
                restoreFromBundle(extras);
                nameInput.setText(extras.getString("Name"));
                disabledCheck.setChecked(AppHelper.isOne(extras.getInt("Disabled")));
                placeInput.setText(extras);
                notesInput.setText(extras.getString("Notes"));
                restoreGroupSelection(extras);
                AppHelper.setKeyboardPanHidden(this);
            }
        }
        //Setup fields
        if (isNew){
            disabledCheck.setEnabled(false);
        }
        else{
            meetingsRadio.setEnabled(false);
            publicWitnessingRadio.setEnabled(false);
        }
        if (isNew){
            getSupportActionBar().setTitle(R.string.title_add_location);
        }
        else{
            // The edit title is formatted with an empty string.
            getSupportActionBar().setTitle(getResources().getString(R.string.com_edit_record, ""));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.com_save_cancel, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back goes through the same discard check as cancel.
                return confirmDiscard();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) return true;
        switch(item.getItemId()){
            case R.id.com_menu_cancel:
                confirmDiscard();
                return true;
            case R.id.com_menu_save:
                // On success, the id and name go back to the caller; on failure, the screen stays
                // open with the error shown.
                if (saveRecord()){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("_id", recordId);
                    returnIntent.putExtra("Name", nameInput.getText().toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState!=null){
            restoreFromBundle(savedInstanceState);
            placeInput.restorePlace(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        placeInput.saveState(outState);
    }

    /**
     * Compares each field against the launch extras. A missing "idGroup" defaults to 1, matching
     * selectedGroupId's default. Example: a new location opened with no group and no radio checked
     * gives 1 against 1, so the group does not count as changed.
     */
    public boolean hasChanges(){
        return ((AppHelper.isTextChangedFromBundle(nameInput, "Name", extras)) ||
                (AppHelper.isCheckBoxChanged(disabledCheck, "Disabled", extras)) ||
                (selectedGroupId()!=extras.getLong("idGroup", 1)) ||
                (placeInput.hasDifferentValues(extras)) ||
                (AppHelper.isTextChangedFromBundle(notesInput, "Notes", extras)));
    }


}
