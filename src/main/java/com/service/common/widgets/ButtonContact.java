/*
 * Implements an image button that holds one device contact and lets the user pick, clear or sync
 * it, plus static helpers that load contact photos and bind QuickContactBadge views. A click with
 * no contact starts the system contact picker; the host passes the result to onActivityResult,
 * which stores the picked URI, checks permission and then calls applyPickedContact. A click with a
 * contact offers change, remove or save. Save runs resolveContactId and then loadContactDetails,
 * which reads the contact's name, phone, email, postal and birthday rows into one ContactData. It
 * also prepares a second ContactData that carries only the ids, and passes both to the merge
 * listener. Whatever the listener put into the second object is then written back by
 * applyContactChanges. setActivityAndMergeListener must be called before the first click, because
 * pickContact and loadContactDetails use the activity and the listener.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;

import androidx.fragment.app.Fragment;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;

import java.util.ArrayList;

import util.ErrorReporter;
import util.StringUtils;

import app.resources.DrawableRes;
import app.resources.StringRes;

public class ButtonContact extends ImageButton {
    /**
     * Kept for content resolver access, strings and dialogs; it is the context passed to the
     * inflation constructor.
     */
    private Context context;
    /**
     * Both URIs describe the current contact and are null when none is held; getContactUri and
     * getThumbnailUri expose them as strings for saving and for callers.
     */
    private Uri contactUri, thumbnailUri;
    private OnContactChangedListener contactChangedListener = null;
    private ContactMergeListener mergeListener = null;
    /**
     * Last URI returned by the picker, kept separately so it survives a permission prompt and a
     * state save before applyPickedContact consumes it.
     */
    private Uri pickedDataUri;
    private Activity activity;
    private Fragment fragment;

    public interface OnContactChangedListener {
        void onContactChanged(View view);
    }

    public interface ContactMergeListener {
        void onContactsMerge(ContactData oldData, ContactData currentData);
    }

    /**
     * Only the XML inflation constructor exists, so the click handling is wired up once here for
     * every instance.
     */
    public ButtonContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupClickListener();
    }

    /**
     * Single place where the held contact changes: the URI is stored, the thumbnail and button
     * image are refreshed, and the listener is notified last so it sees the new state, including
     * after a clear.
     */
    private void updateContact(Uri contactUri, Uri thumbnailUri) {
        this.contactUri = contactUri;
        setThumbnail(thumbnailUri);
        if (contactChangedListener != null) {
            contactChangedListener.onContactChanged(ButtonContact.this);
        }
    }

    // start user action actions
    private void pickContact() {
        try {
            // The picker is started with request code 78; onActivityResult does not check the
            // code, so the host must only route this button's pick results to it.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            if (fragment != null)
                fragment.startActivityForResult(intent, 78);
            else activity.startActivityForResult(intent, 78);
        } catch (Exception e) {
            ErrorReporter.reportError(e, context);
        }
    }

    private void clearContact() {
        // Clearing still notifies the listener, with both URIs null.
        updateContact(null, null);
    }

    // end user action actions
    private static Bitmap loadBitmap(Context context, Uri uri) {
        // Any failure, including a missing image or an out-of-memory error, becomes a null bitmap,
        // which applyCircleMask passes through as null.
        try {
            ContentResolver contentResolver = context.getContentResolver();
            return MediaStore.Images.Media.getBitmap(contentResolver, uri);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap loadCircularPhoto(Context context, Uri uri) {
        return applyCircleMask(context, loadBitmap(context, uri));
    }

    public static Bitmap loadCircularPhotoFromString(Context context, String photoUri) {
        // A null or empty string yields null without touching the content resolver.
        if (StringUtils.isNullOrEmpty(photoUri)) return null;
        else return loadCircularPhoto(context, Uri.parse(photoUri));
    }

    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a contact the click goes straight to the picker; with one it shows a
                // three-item menu whose order must match the switch below.
                if (contactUri == null) pickContact();
                else {
                    CharSequence[] items = {context.getString(StringRes.changeContact),
                            context.getString(StringRes.removeContact),
                            context.getString(StringRes.saveContact)
                    };
                    new AlertDialog.Builder(context)
                            .setTitle(StringRes.contactOptions)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            pickContact();
                                            break;
                                        case 1:
                                            clearContact();
                                            break;
                                        // Index 2, the save item, falls to default, which resolves
                                        // the contact id and then loads and merges its details.
                                        default:
                                            resolveContactId();
                                    }
                                }
                            }).show();
                }
            }
        });
    }

    private static void bindQuickContactBadge(Context context, QuickContactBadge badge, String contactUri, String thumbnailUri,
                                              int QuickContactMode, boolean isCircular) {
        try {
            // The tag caches the contact URI the badge was last bound to, so repeat calls for the
            // same contact, as in recycled list rows, skip the rebinding and photo decoding. A
            // null tag or a different URI triggers a full bind.
            if (badge.getTag() == null || !StringUtils.isEqual((String) badge.getTag(), contactUri)) {
                badge.setTag(contactUri);
                badge.setMode(QuickContactMode);
                badge.assignContactUri(AppHelper.parseUriOrNull(contactUri));
                // With no thumbnail the placeholder is shown; otherwise a circular bitmap is
                // decoded when asked, or the URI is handed to the badge as is.
                if (StringUtils.isNullOrEmpty(thumbnailUri))
                    badge.setImageResource(DrawableRes.contact_placeholder);
                else if (isCircular) badge.setImageBitmap(loadCircularPhoto(context, Uri.parse(thumbnailUri)));
                else badge.setImageURI(AppHelper.parseUriOrNull(thumbnailUri));
                return;
            }

            Log.d("TAG", "LoadContactQuickContact: ");
        } catch (SecurityException e) {
            // A missing contacts permission is only logged, while other failures are reported.
            ErrorReporter.logError(e);
        } catch (Exception e) {
            ErrorReporter.reportError(e, context);
        }
    }

    public static void showContactBadge(Context context, QuickContactBadge badge, String contactUri, String thumbnailUri) {
        // The badge is hidden when there is no contact URI or READ_CONTACTS is not granted, so it
        // never binds a contact it cannot read.
        if (contactUri == null || !AppHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) badge.setVisibility(GONE);
        else {
            badge.setVisibility(VISIBLE);
            bindQuickContactBadge(context, badge, contactUri, thumbnailUri, ContactsContract.QuickContact.MODE_LARGE, false);
        }
    }

    /**
     * Turns the non-null fields of one ContactData into a batch of provider operations. Name parts
     * update the existing structured-name rows matched by contact id, while phones, email, address
     * and birthday are inserted as new data rows under the raw contact id. Fields left null add
     * nothing.
     */
    private void applyContactChanges(ContactData contact) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        if (contact.givenName != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            // The selection matches every structured-name row of the contact by contact id and
            // MIME type, so a contact with several raw contacts gets each of them updated.
            op.withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{contact.contactId, StructuredName.CONTENT_ITEM_TYPE});
            op.withValue(StructuredName.GIVEN_NAME, contact.givenName);
            operationList.add(op.build());
        }
        if (contact.middleName != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            op.withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{contact.contactId, StructuredName.CONTENT_ITEM_TYPE});
            op.withValue(StructuredName.MIDDLE_NAME, contact.middleName);
            operationList.add(op.build());
        }
        if (contact.familyName != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            op.withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{contact.contactId, StructuredName.CONTENT_ITEM_TYPE});
            op.withValue(StructuredName.FAMILY_NAME, contact.familyName);
            operationList.add(op.build());
        }
        if (contact.homePhone != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            // Inserts attach to the raw contact id read from the first row of loadContactDetails;
            // type constants are passed as strings of their integer values.
            op.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
            op.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            op.withValue(Phone.TYPE, String.valueOf(Phone.TYPE_HOME));
            op.withValue(Phone.NUMBER, contact.homePhone);
            operationList.add(op.build());
        }
        if (contact.mobilePhone != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
            op.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            op.withValue(Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
            op.withValue(Phone.NUMBER, contact.mobilePhone);
            operationList.add(op.build());
        }
        if (contact.workPhone != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
            op.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            op.withValue(Phone.TYPE, String.valueOf(Phone.TYPE_WORK));
            op.withValue(Phone.NUMBER, contact.workPhone);
            operationList.add(op.build());
        }
        if (contact.email != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
            op.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            op.withValue(Email.TYPE, String.valueOf(Email.TYPE_HOME));
            op.withValue(Email.DATA, contact.email);
            operationList.add(op.build());
        }
        // A single home postal row is written when either street or city is set, and only the
        // non-null parts are put into it.
        if (contact.street != null || contact.city != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
            op.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            op.withValue(StructuredPostal.TYPE, String.valueOf(StructuredPostal.TYPE_HOME));
            if (contact.street != null) {
                op.withValue(StructuredPostal.STREET, contact.street);
            }
            if (contact.city != null) {
                op.withValue(StructuredPostal.CITY, contact.city);
            }
            operationList.add(op.build());
        }
        // The birthday must be present and non-empty; its stored value becomes the event's start
        // date.
        if (contact.birthday != null && !contact.birthday.isEmpty()) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
            op.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            op.withValue(ContactsContract.CommonDataKinds.Event.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY));
            op.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, contact.birthday.getValue());
            operationList.add(op.build());
        }
        // The batch goes out in one applyBatch call, and only when at least one operation was
        // built; any failure is reported rather than thrown.
        if (!operationList.isEmpty()) {
            try {
                ContentResolver resolver = context.getContentResolver();
                resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (Exception e) {
                ErrorReporter.reportError(e, context);
            }
        }
    }

    // Strips the text of the family name field from the end of the stored given name
    private static void removeGivenNameSuffix(ContactData oldContact, ContactData contactData, EditText familyName) {
        // Runs only when a stored given name exists and the family-name field has text. For
        // example, a given name "Ann Lee" with family field "Lee" loses the trailing "Lee",
        // becomes "Ann" after trim, and that value is written into both objects.
        if (oldContact.givenName != null && familyName.getText().length() > 0)
            if (oldContact.givenName.endsWith(familyName.getText().toString())) {
                oldContact.givenName = oldContact.givenName.substring(0, oldContact.givenName.length() - familyName.getText().length());
                oldContact.givenName = oldContact.givenName.trim();
                contactData.givenName = oldContact.givenName;
            }
    }

    /**
     * Reconciles the stored contact with two edit fields. When the contact has a name part, the
     * field is filled from it if the field is empty or overwrite is false; otherwise the text the
     * user typed is kept. When the contact lacks that part, non-empty field text is copied into
     * contactData so it will be written back. For the given name only, an empty field falls back
     * to the stored middle name.
     */
    public static void mergeContactFields(ContactData oldContact, ContactData contactData, EditText givenNameText, EditText familyNameText,
                                          boolean overwrite) {
        // Must run first so the given-name checks below see the name with the family name already
        // removed.
        removeGivenNameSuffix(oldContact, contactData, familyNameText);
        if (oldContact.givenName != null) {
            if (StringUtils.isEmptyText(givenNameText) || !overwrite) {
                givenNameText.setText(oldContact.givenName);
            }
        } else {
            if (!StringUtils.isEmptyText(givenNameText)) {
                contactData.givenName = givenNameText.getText().toString();
            } else if (oldContact.middleName != null) {
                givenNameText.setText(oldContact.middleName);
            }
        }
        if (oldContact.familyName != null) {
            if (StringUtils.isEmptyText(familyNameText) || !overwrite) {
                familyNameText.setText(oldContact.familyName);
            }
        } else {
            if (!StringUtils.isEmptyText(familyNameText)) {
                contactData.familyName = familyNameText.getText().toString();
            }
        }
    }

    private void loadContactDetails(String contactId) {
        StringBuilder selection = new StringBuilder();
        // Builds "contact_id=? AND (mimetype IN (?, ?, ?, ?) Or (mimetype =? And <event type> =
        // ?))": name, postal, phone and email rows of any type, plus event rows only of birthday
        // type. The seven placeholders are filled in order from queryArgs.
        selection.append(ContactsContract.Data.CONTACT_ID).append("=? ")
                .append(" AND (")
                .append(ContactsContract.Data.MIMETYPE).append(" IN (?, ?, ?, ?) ")
                .append(" Or (").append(ContactsContract.Data.MIMETYPE)
                .append(" =? ").append(" And ").append(ContactsContract.CommonDataKinds.Event.TYPE).append("= ?")
                .append(")").append(")");

        String[] queryArgs = {
                contactId,
                StructuredName.CONTENT_ITEM_TYPE,
                StructuredPostal.CONTENT_ITEM_TYPE,
                Phone.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
        };

        // Phone.TYPE, Email.DATA, StructuredPostal.STREET and the other kind-specific constants
        // are aliases of the generic DATAn columns. Asking for them puts data1 to data9 into the
        // cursor, and the getColumnIndex calls below look those generic columns up.
        String[] projection = new String[]{
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.MIMETYPE,
                Phone.TYPE,
                Phone.LABEL,
                Phone.NUMBER,
                Email.TYPE,
                Email.DATA,
                StructuredPostal.STREET,
                StructuredPostal.POBOX,
                StructuredPostal.CITY,
                StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.Event.START_DATE
        };

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    projection,
                    selection.toString(),
                    queryArgs,
                    null);

            // Nothing happens, and the listener is not called, when the contact has no matching
            // rows.
            if (cursor.moveToFirst()) {
                ContactData oldData = new ContactData();
                // fields starts with only ids, URI and thumbnail, so the later write-back changes
                // exactly what the merge listener fills in.
                ContactData fields = new ContactData();
                oldData.contactId = contactId;
                fields.contactId = contactId;

                oldData.contactUri = contactUri;
                fields.contactUri = oldData.contactUri;

                // The thumbnail is taken from the first row only; setThumbnail updates the button
                // and the thumbnailUri field that both objects then copy.
                Uri value = AppHelper.parseUriOrNull(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)));
                setThumbnail(value);
                oldData.thumbnailUri = thumbnailUri;
                fields.thumbnailUri = thumbnailUri;

                int rawContactIdColumn = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                oldData.rawContactId = cursor.getString(rawContactIdColumn);
                fields.rawContactId = cursor.getString(rawContactIdColumn);

                int mimeTypeColumn = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);

                // Name columns: given, middle and family name
                int givenNameColumn = cursor.getColumnIndex(ContactsContract.Data.DATA2);
                int middleNameColumn = cursor.getColumnIndex(ContactsContract.Data.DATA5);
                int familyNameColumn = cursor.getColumnIndex(ContactsContract.Data.DATA3);

                int phoneNumberColumn = cursor.getColumnIndex(ContactsContract.Data.DATA1);
                int phoneTypeColumn = cursor.getColumnIndex(ContactsContract.Data.DATA2);

                int emailColumn = cursor.getColumnIndex(ContactsContract.Data.DATA1);

                int streetColumn = cursor.getColumnIndex(ContactsContract.Data.DATA4);
                int poBoxColumn = cursor.getColumnIndex(ContactsContract.Data.DATA5);
                int cityColumn = cursor.getColumnIndex(ContactsContract.Data.DATA7);
                int postcodeColumn = cursor.getColumnIndex(ContactsContract.Data.DATA9);

                int eventColumn = cursor.getColumnIndex(ContactsContract.Data.DATA1);

                // Rows are folded into oldData one by one, so when a contact has several rows of
                // the same kind, the last row read wins.
                do {
                    String mimeTypeString = cursor.getString(mimeTypeColumn);
                    switch (mimeTypeString) {
                        case StructuredName.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(givenNameColumn))
                                oldData.givenName = cursor.getString(givenNameColumn);
                            if (!cursor.isNull(middleNameColumn))
                                oldData.middleName = cursor.getString(middleNameColumn);
                            if (!cursor.isNull(familyNameColumn))
                                oldData.familyName = cursor.getString(familyNameColumn);
                            break;
                        case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(eventColumn))
                                oldData.birthday = new CommonUtils.DateValue(cursor.getString(eventColumn), context);
                            break;
                        case StructuredPostal.CONTENT_ITEM_TYPE:
                            // Street and PO box are joined with a space and trimmed, as are city
                            // and postcode; for example a null street and PO box "12" give "12",
                            // and city "Springfield" with postcode "12345" gives "Springfield
                            // 12345".
                            String streetName = "",
                                    poBox = "",
                                    city = "",
                                    postcode = "",
                                    completeAddress;
                            if (!cursor.isNull(streetColumn))
                                streetName = cursor.getString(streetColumn);
                            if (!cursor.isNull(poBoxColumn))
                                poBox = cursor.getString(poBoxColumn);
                            completeAddress = streetName + " " + poBox;
                            oldData.street = completeAddress.trim();
                            if (!cursor.isNull(cityColumn))
                                city = cursor.getString(cityColumn);
                            if (!cursor.isNull(postcodeColumn))
                                postcode = cursor.getString(postcodeColumn);
                            completeAddress = city + " " + postcode;
                            oldData.city = completeAddress.trim();
                            break;
                        case Phone.CONTENT_ITEM_TYPE:
                            String phoneNumber = "";
                            // Only home, mobile and work numbers are kept; other phone types and
                            // custom labels are skipped.
                            switch (cursor.getInt(phoneTypeColumn)) {
                                case Phone.TYPE_HOME:
                                    phoneNumber = cursor.getString(phoneNumberColumn);
                                    oldData.homePhone = phoneNumber;
                                    break;
                                case Phone.TYPE_MOBILE:
                                    phoneNumber = cursor.getString(phoneNumberColumn);
                                    oldData.mobilePhone = phoneNumber;
                                    break;
                                case Phone.TYPE_WORK:
                                    phoneNumber = cursor.getString(phoneNumberColumn);
                                    oldData.workPhone = phoneNumber;
                                    break;
                            }
                            break;
                        case Email.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(emailColumn)) {
                                String emailAddress = cursor.getString(emailColumn);
                                oldData.email = emailAddress;
                            }
                            break;
                    }
                } while (cursor.moveToNext());

                // The listener receives the stored values and the object to fill; it runs on this
                // thread before any write.
                mergeListener.onContactsMerge(oldData, fields);

                // Changes are written only with WRITE_CONTACTS granted; without it the merge still
                // happens but nothing is saved.
                if (AppHelper.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) applyContactChanges(fields);
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, context);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void setContactUri(Uri contactUri) {
        // The thumbnail is looked up fresh from the contact URI before the contact is stored and
        // listeners are told.
        updateContact(contactUri, queryThumbnailUri(context, contactUri));
    }

    private void setThumbnail(Uri thumbnailUri) {
        try {
            this.thumbnailUri = thumbnailUri;
            // The placeholder is shown for a missing thumbnail or without READ_CONTACTS. The width
            // is then forced to the layout height so the button stays square; an error in either
            // step, such as having no layout params yet, hides the button.
            if (thumbnailUri == null || !AppHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) setImageResource(DrawableRes.contact_placeholder);
            else setImageURI(thumbnailUri);
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = params.height;
            setLayoutParams(params);
        } catch (Exception e) {
            ErrorReporter.reportError(e, context);
            setVisibility(GONE);
        }
    }

    /**
     * Draws a filled circle of radius width/2, centred with integer division, onto a transparent
     * ARGB bitmap of the same size. SRC_IN then keeps source pixels only where the circle is. A
     * 100x100 photo keeps a disc of radius 50 with clear corners, and the circle's grey colour
     * only matters for its full alpha.
     */
    private static Bitmap applyCircleMask(Context context, Bitmap source) {
        if (source == null) return null;
        try {
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2,
                    source.getWidth() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
            return output;
        } catch (OutOfMemoryError e) {
            // Running out of memory shows a toast and returns null instead of failing.
            ErrorReporter.showErrorToast(context, StringRes.bitmapOutOfMemory);
        }
        return null;
    }

    public static Uri queryThumbnailUri(Context context, Uri contactUri) {
        String[] response = queryStrings(context, contactUri, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        // Yields null when the contact has no thumbnail, no row is found, or the query fails.
        return AppHelper.parseUriOrNull(response[0]);
    }

    /**
     * Returns one entry per requested column, in projection order, from the first row only. An
     * entry stays null when there is no row, the column is null, or the query fails, so the array
     * is never shorter than the projection. The URI must be non-null because it is logged before
     * the try.
     */
    public static String[] queryStrings(Context context, Uri uri, String... projection) {
        Log.d("** contactUri ** ", uri.toString());
        String[] response = new String[projection.length];
        Cursor c = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            c = contentResolver.query(uri, projection, null, null, null);
            if (c != null && c.moveToFirst()) {
                for (int i = 0; i < projection.length; i++) {
                    if (!c.isNull(i)) response[i] = c.getString(i);
                }
            }
        } catch (IllegalArgumentException e) {
            ErrorReporter.logError(e);
        } catch (Exception e) {
            ErrorReporter.reportError(e, context);
        } finally {
            if (c != null) c.close();
        }
        return response;
    }

    public void setActivityAndMergeListener(Activity activity, ContactMergeListener mergeListener) {
        this.activity = activity;
        this.mergeListener = mergeListener;
    }

    public void resolveContactId() {
        // Needs both contacts permissions; the permission request uses code 780.
        if (AppHelper.checkPermissionsFragment(activity, fragment, 780,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {

            // The last path segment serves as the id if the _ID lookup returns no row or fails.
            String contactId = contactUri.getLastPathSegment();
            Cursor ct = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                ct = resolver.query(contactUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
                if (ct.moveToFirst()) {
                    // Replace the last path segment of the URI with the contact's _id
                    contactId = ct.getString(0);
                    String newUri = contactUri.toString();
                    // The cut point is the URI's last slash. For example, a URI ending in "/42"
                    // with _id "427" keeps everything before that slash, then appends "/427".
                    int idStartIndex = newUri.lastIndexOf('/');
                    newUri = newUri.substring(0, idStartIndex).concat("/").concat(contactId);
                    contactUri = Uri.parse(newUri);
                }
            } catch (Exception e) {
                ErrorReporter.reportError(e, context);
            } finally {
                if (ct != null) ct.close();
            }

            // Details are loaded even when the _ID query failed, using the fallback id.
            loadContactDetails(contactId);
        }
    }

    // getters
    public String getContactUri() {
        return contactUri == null ? null : contactUri.toString();
    }

    public String getThumbnailUri() {
        return thumbnailUri == null ? null : thumbnailUri.toString();
    }

    /**
     * Relies on pickedDataUri having been set by onActivityResult or restoreState; the contact id
     * for the detail load is the last path segment of the picked URI.
     */
    public void applyPickedContact() {
        setContactUri(pickedDataUri);
        loadContactDetails(contactUri.getLastPathSegment());
    }

    public void onActivityResult(int resultCode, Intent data) {
        // Cancelled or failed picks leave the current contact untouched.
        if (resultCode != Activity.RESULT_OK) return;
        pickedDataUri = data.getData();
        // If READ_CONTACTS must still be granted, pickedDataUri stays stored and
        // applyPickedContact has to be called again once permission arrives.
        if (AppHelper.checkPermissionsFragment(activity, fragment, 78, Manifest.permission.READ_CONTACTS))
            applyPickedContact();
    }

    /**
     * Plain carrier for one contact's fields; null means unknown or not to be written by
     * applyContactChanges.
     */
    public static class ContactData {
        public String contactId, rawContactId;
        public Uri contactUri, thumbnailUri;
        public String givenName, middleName, familyName, mobilePhone, homePhone, workPhone, email, street, city;
        public CommonUtils.DateValue birthday;
    }

    public void restoreState(Bundle savedInstanceState) {
        // Keys must match those written by saveState. Restoring goes through updateContact, so the
        // listener fires and the thumbnail is reloaded.
        String uriPath2 = savedInstanceState.getString("IdContact");
        String uriPath3 = savedInstanceState.getString("thumbnailUri");

        setContactFromStrings(uriPath2, uriPath3);

        String dataPickedUri = savedInstanceState.getString("dataResult");
        if (!StringUtils.isNullOrEmpty(dataPickedUri)) pickedDataUri = Uri.parse(dataPickedUri);
    }

    public void saveState(Bundle outState) {
        outState.putString("IdContact", getContactUri());
        outState.putString("thumbnailUri", getThumbnailUri());
        // The picked URI is saved only when present so restoreState can skip it when absent.
        if (pickedDataUri != null)
            outState.putString("dataResult", pickedDataUri.toString());
    }

    public void setOnContactChangedListener(OnContactChangedListener contactChangedListener) {
        this.contactChangedListener = contactChangedListener;
    }

    /**
     * Same as clearing: both URIs become null and the listener is notified.
     */
    public void reset() {
        setContactFromStrings(null, null);
    }

    public void setContactFromStrings(String contactUri, String thumbnailUri) {
        // Strings that do not parse become null URIs, which leaves the button empty with the
        // placeholder image.
        updateContact(AppHelper.parseUriOrNull(contactUri), AppHelper.parseUriOrNull(thumbnailUri));
    }
}
