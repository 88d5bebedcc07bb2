package sa.zallarex.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sa.zallarex.R;
import sa.zallarex.model.ICEContact;

/**
 * Adapter that renders each ICEContact into the ice_contact_item layout.
 */
public class IceContactArrayAdapter extends ArrayAdapter<ICEContact> {

    public IceContactArrayAdapter(Context context, List<ICEContact> iceContacts) {
        // Resource id 0 is never used, because getView inflates its own layout.
        super(context, 0, iceContacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ICEContact iceContact = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ice_contact_item, parent, false);
        }
        ImageView ivICEPicture = (ImageView) convertView.findViewById(R.id.ivICEPicture);
        TextView tvICEPosition = (TextView) convertView.findViewById(R.id.tvICEPosition);
        TextView tvICEName = (TextView) convertView.findViewById(R.id.tvICEName);
        TextView tvICEHomeNumber = (TextView) convertView.findViewById(R.id.tvICEHomeNumber);
        TextView tvICEMobileNumber = (TextView) convertView.findViewById(R.id.tvICEMobileNumber);
        TextView tvICEOtherNumber = (TextView) convertView.findViewById(R.id.tvICEOtherNumber);

        // The label is "ICE " followed by the contact's position, e.g. position 2 gives "ICE 2".
        tvICEPosition.setText("ICE " + iceContact.getIcePosition());

        // Names whose first three letters are "ice", in any case, lose their first five
        // characters, so "ICE: Jan" shows as "Jan". The check covers three letters, but the cut is
        // five, or the whole of a shorter name.
        if(iceContact.getName().substring(0,3).toLowerCase().contains("ice")) {
            tvICEName.setText(iceContact.getName().substring(Math.min(5, iceContact.getName().length()), iceContact.getName().length()));
        }
        else{
            tvICEName.setText(iceContact.getName());
        }

        // Photo and numbers are only filled in when the contact has a contact URI. Each number row
        // is shown only when that number is non-null; a reused row starts with none of them.
        ivICEPicture.setImageURI(null);
        tvICEHomeNumber.setVisibility(View.GONE);
        tvICEMobileNumber.setVisibility(View.GONE);
        tvICEOtherNumber.setVisibility(View.GONE);
        if(iceContact.getContactUri() != null) {
            try {
                ivICEPicture.setImageURI(Uri.parse(iceContact.getPhotoUri()));
            } catch(Exception ex) {

            }

            if(iceContact.getHomeNumber() != null) {
                tvICEHomeNumber.setVisibility(View.VISIBLE);
                tvICEHomeNumber.setText(iceContact.getHomeNumber());
            }

            if(iceContact.getMobileNumber() != null) {
                tvICEMobileNumber.setVisibility(View.VISIBLE);
                tvICEMobileNumber.setText(iceContact.getMobileNumber());
            }

            if(iceContact.getOtherNumber() != null) {
                tvICEOtherNumber.setVisibility(View.VISIBLE);
                tvICEOtherNumber.setText(iceContact.getOtherNumber());
            }
        }

        return convertView;
    }
}
