/*
 * Builds the list of contacts whose display name starts with "ICE" and shows it through
 * IceContactArrayAdapter. onCreateView keeps the list view, and onActivityCreated sets the title
 * and attaches an adapter built from getIceContacts. That method queries the contacts provider
 * once for the matching names. It then runs one phone query per contact to sort that contact's
 * numbers into home, mobile and other.
 */
package sa.zallarex;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import sa.zallarex.adapter.IceContactArrayAdapter;
import sa.zallarex.model.ICEContact;

/**
 * Lists the phone's contacts whose name starts with "ICE" (in case of emergency).
 */
public class ICENumbersFragment extends Fragment {

    private ListView lvICENumbers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_ice_numbers, container, false);
        lvICENumbers = (ListView) root.findViewById(R.id.lvICENumbers);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ice_numbers));
        lvICENumbers.setAdapter(new IceContactArrayAdapter(getActivity(), getIceContacts()));
    }

    /**
     * Returns the contacts in display-name order, each numbered by its 1-based place in the list.
     * When the provider returns no cursor, the list is empty.
     */
    private List<ICEContact> getIceContacts() {
        List<ICEContact> iceContacts = new ArrayList<ICEContact>();
        ContentResolver resolver = getActivity().getContentResolver();
        // LIKE is case-insensitive for ASCII in SQLite, so "ice" and "Ice" match too.
        Cursor c = resolver.query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI},
                Contacts.DISPLAY_NAME + " LIKE ?", new String[]{"ICE%"}, Contacts.DISPLAY_NAME + " ASC");
        if (c == null) {
            return iceContacts;
        }
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex(Contacts._ID));
            // Each kind keeps only the last number of that type the phone cursor yields, so a
            // contact with two mobile numbers shows only the one read second. Any type other than
            // home or mobile, such as work, lands in other.
            String home = null, mobile = null, other = null;
            Cursor p = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE},
                    Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
            // A null phone cursor leaves all three numbers null, and the contact is still added.
            while (p != null && p.moveToNext()) {
                String number = p.getString(p.getColumnIndex(Phone.NUMBER));
                int type = p.getInt(p.getColumnIndex(Phone.TYPE));
                if (type == Phone.TYPE_HOME) {
                    home = number;
                } else if (type == Phone.TYPE_MOBILE) {
                    mobile = number;
                } else {
                    other = number;
                }
            }
            if (p != null) {
                p.close();
            }
            // The position is size()+1, so the first contact gets 1 and the second gets 2. The
            // contact URI is the contacts content URI with the row id appended.
            iceContacts.add(new ICEContact(iceContacts.size() + 1, c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)),
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, id).toString(),
                    c.getString(c.getColumnIndex(Contacts.PHOTO_URI)), home, mobile, other));
        }
        c.close();
        return iceContacts;
    }
}
