/*
 * Lists every stored pharmacy as a two-line text row: the name on the first line, then street,
 * number, postal code and city. onCreateView keeps the list view, and onActivityCreated creates
 * the database helper and builds the rows once.
 */
package sa.zallarex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Pharmacy;

public class PharmaciesFragment extends Fragment {

    private DatabaseHelper dbHelper;
    private ListView lvPharmacies;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_pharmacies, container, false);
        lvPharmacies = (ListView) root.findViewById(R.id.lvPharmacies);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.pharmacies));

        dbHelper = new DatabaseHelper(getActivity());
        List<String> rows = new ArrayList<String>();
        for (Pharmacy pharmacy : dbHelper.getPharmacyList()) {
            // Example: name A, street B, number 3, postal code 1000 and city C give "A", a line
            // break, then "B 3, 1000 C".
            rows.add(pharmacy.getName() + "\n" + pharmacy.getStreetName() + " " + pharmacy.getStreetNumber()
                    + ", " + pharmacy.getPostalCode() + " " + pharmacy.getCity());
        }
        lvPharmacies.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
