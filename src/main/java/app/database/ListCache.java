package app.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import com.service.meetingschedule.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Loads contact thumbnails into row views, keeping each decoded thumbnail while the list lives. */
public class ListCache {
	private final Context context;
	private final Map<String, Bitmap> thumbnails = new HashMap<>();

	public ListCache(Context context) {
		this.context = context;
	}

	/** Links the badge to the contact and shows its thumbnail, or the placeholder when there is none. */
	public void bindContact(View view, String contactId, String thumbUri) {
		boolean hasContact = contactId != null && !contactId.isEmpty();
		if (view instanceof QuickContactBadge)
			((QuickContactBadge) view).assignContactUri(hasContact ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId) : null);
		Bitmap bitmap = hasContact && thumbUri != null ? getThumbnail(thumbUri) : null;
		if (bitmap != null)
			((ImageView) view).setImageBitmap(bitmap);
		else
			((ImageView) view).setImageResource(R.drawable.contact_placeholder);
	}

	private Bitmap getThumbnail(String thumbUri) {
		if (thumbnails.containsKey(thumbUri))
			return thumbnails.get(thumbUri);
		Bitmap bitmap = null;
		try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(thumbUri))) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			// a contact without a readable photo shows the placeholder
		}
		thumbnails.put(thumbUri, bitmap);
		return bitmap;
	}

	public void clear() {
		thumbnails.clear();
	}

	public void close() {
		clear();
	}
}
