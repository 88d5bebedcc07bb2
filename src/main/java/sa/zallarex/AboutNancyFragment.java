/*
 * Shows the app's name and installed version, under an action bar title taken from resources.
 * onCreateView inflates the layout and keeps the two text views. onActivityCreated runs after it
 * and fills them, because the version lookup needs the activity's package manager.
 */
package sa.zallarex;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutNancyFragment extends Fragment {

    private TextView tvAboutName;
    private TextView tvAboutVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        tvAboutName = (TextView) root.findViewById(R.id.tvAboutName);
        tvAboutVersion = (TextView) root.findViewById(R.id.tvAboutVersion);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.about_nancy));

        tvAboutName.setText(getResources().getString(R.string.app_name));
        // Looking up the app's own package is not expected to fail. If it does, the stack trace is
        // printed and the version view keeps its layout text.
        try {
            tvAboutVersion.setText(getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
