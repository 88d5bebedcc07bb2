/*
 * Turns a list of Intake entries into simple rows of time and dosage, inflating intake_item only
 * when no recycled row is given. Each row's views are looked up again on every call, as no holder
 * is kept.
 */
package sa.zallarex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sa.zallarex.R;
import sa.zallarex.model.Intake;
import sa.zallarex.util.Utils;

public class IntakeArrayAdapter extends ArrayAdapter<Intake> {

    public IntakeArrayAdapter(Context context, List<Intake> alarmTimes) {
        super(context,0,alarmTimes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Intake intake = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.intake_item, parent, false);
        }

        TextView tvIntake = (TextView) convertView.findViewById(R.id.tvIntake);
        TextView tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);

        // The hour is printed as is and the minute passes through Utils.minuteFormatter, followed
        // by "uur"; the dosage gets an "x" suffix, so a dosage of 2 reads "2x".
        tvIntake.setText(intake.getHour() + ":" + Utils.minuteFormatter(intake.getMinute()) + " uur");
        tvAmount.setText(intake.getDosage() + "x");

        return convertView;
    }
}
