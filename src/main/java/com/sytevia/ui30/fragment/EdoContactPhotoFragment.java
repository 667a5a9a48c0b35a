/*
 * Shows an AlertDialog that lists contacts given by raw contact ids, each with its name and photo,
 * so the user can pick one profile. onCreateDialog reads the "rawIds" array from saved state or
 * the arguments. It loads each raw contact's data rows through EdoContactHelper and fills the
 * parallel names and photos arrays before building the list. Picking a row calls the callback with
 * the row index and that contact's bitmap, which may be null.
 */
package com.sytevia.ui30.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.contact.EdoContactHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;

import java.util.List;
import java.util.Map;

public class EdoContactPhotoFragment extends DialogFragment implements OnClickListener {

    /**
     * names and photos are allocated at the same length as rawIds, so index i in all three arrays
     * refers to the same raw contact.
     */
    String[] rawIds;
    String names[];
    IEdoDataCallback callback;

    Bitmap[] photos;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only rawIds is saved, so names and photos are rebuilt from contact data every time the
        // dialog is recreated.
        Bundle saved = savedInstanceState == null ? getArguments() : savedInstanceState;
        FragmentActivity activity = getActivity();
        rawIds = saved.getStringArray("rawIds");
        names = new String[rawIds.length];
        photos = new Bitmap[rawIds.length];
        for (int i = 0; i < rawIds.length; i++) {
            String rawId = rawIds[i];
            List<Map<String, Object>> list = EdoContactHelper.getRawContactByRawId(rawId, true);
            for (Map<String, Object> map : list) {
                String mimeType = (String) map.get("mimetype");
                // Name rows carry the display name in data1 and photo rows carry image bytes in
                // data15; other mime types are ignored. If one contact has several rows of the
                // same type, the last one wins.
                if ("vnd.android.cursor.item/name".equals(mimeType)) {
                    names[i] = (String) map.get("data1");
                } else if ("vnd.android.cursor.item/photo".equals(mimeType)) {
                    byte[] data = (byte[]) map.get("data15");
                    if (data != null) {
                        try {
                            // decodeByteArray returns null for bytes it cannot decode, and
                            // out-of-memory is caught as well, so a bad photo only leaves that
                            // slot null.
                            photos[i] = BitmapFactory.decodeByteArray(data, 0, data.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setAdapter(new ContactPhotoAdapter(), this);
        builder.setTitle("Select a profile");
        // Cancel shares this listener; its which value is DialogInterface.BUTTON_NEGATIVE, a
        // negative constant that the check in onClick filters out.
        builder.setNegativeButton(R.string.cancel, this);
        return builder.create();
    }

    public void setCallback(IEdoDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("rawIds", rawIds);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) {
            // List taps pass the row index (0 and up) while buttons pass negative constants, so
            // only a row pick reaches the callback, with the index as its result code.
            if (which > -1) {
                callback.callback(which, photos[which]);
            }
        }
    }

    class ContactPhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rawIds == null ? 0 : rawIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            if (item == null) {
                item = getActivity().getLayoutInflater().inflate(R.layout.item_contact_photo, null);
            }
            TextView textView = (TextView) item.findViewById(R.id.item_contact_photo_txt);
            ImageView imageView = (ImageView) item.findViewById(R.id.item_contact_photo_img);

            textView.setText(names[position]);
            // Contacts without a decoded photo get the emptyprofilepic drawable.
            if (photos[position] != null) {
                imageView.setImageBitmap(photos[position]);
            } else {
                imageView.setImageResource(R.drawable.emptyprofilepic);
            }
            return item;
        }
    }
}
