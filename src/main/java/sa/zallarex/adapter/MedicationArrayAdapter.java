/*
 * Binds Medication items to list rows showing a tinted shape icon, the name, relative last and
 * next intake times, and the stock with its unit. getView inflates medication_item only when no
 * recycled row is given, looks up its views each time and sets every field from the item, so a
 * reused row keeps nothing of its previous item.
 */
package sa.zallarex.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocpsoft.pretty.time.PrettyTime;

import java.util.List;

import sa.zallarex.R;
import sa.zallarex.model.Medication;

public class MedicationArrayAdapter extends ArrayAdapter<Medication> {

    public MedicationArrayAdapter(Context context, List<Medication> medicationList) {
        super(context, 0, medicationList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Medication medication = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.medication_item, parent, false);
        }
        ImageView ivMedicineShape = (ImageView) convertView.findViewById(R.id.ivMedicineShape);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvLastIntake = (TextView) convertView.findViewById(R.id.tvLastIntake);
        TextView tvNextIntake = (TextView) convertView.findViewById(R.id.tvNextIntake);
        TextView tvStock = (TextView) convertView.findViewById(R.id.tvStock);

        // MULTIPLY tints the shape drawable with the medicine colour: white parts take the colour
        // and dark parts stay dark.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(medication.getMedicineColor(), PorterDuff.Mode.MULTIPLY);
        // The medicine shape value indexes medication_shapes; the array is recycled right after
        // reading its one resource ID, with 0 returned if that index holds no resource.
        final TypedArray shapeArray = getContext().getResources().obtainTypedArray(R.array.medication_shapes);

        ivMedicineShape.setImageResource(shapeArray.getResourceId(medication.getMedicineShape(), 0));
        shapeArray.recycle();
        ivMedicineShape.setColorFilter(porterDuffColorFilter);
        tvName.setText(medication.getMedicineName());
        PrettyTime p = new PrettyTime();

        // PrettyTime renders times relative to now, such as "3 hours ago"; a missing last intake
        // shows the none_found string instead.
        tvLastIntake.setText(medication.getLastIntake() != null ? p.format(medication.getLastIntake()) : getContext().getResources().getString(R.string.none_found));
        // A next intake that is null or set to epoch time 0 both count as none and show
        // none_found.
        tvNextIntake.setText(medication.getNextIntake() != null && medication.getNextIntake().getTime() != 0 ? p.format(medication.getNextIntake()) : getContext().getResources().getString(R.string.none_found));

        String[] dosageUnits = getContext().getResources().getStringArray(R.array.dosage);
        // A dosage unit of -1 means no unit, giving e.g. "20 " for stock 20; any other value
        // indexes the dosage string array.
        String s = medication.getDosageUnit() != -1 ? dosageUnits[medication.getDosageUnit()] : "";
        tvStock.setText(medication.getStockLevel() + " " + s);

        return convertView;
    }
}
