/*
 * Binds TakeMedication items to rows that show the medicine's tinted shape, intake status icon,
 * scheduled time, dosage and note rows, with Snooze, Take and Skip buttons. getView inflates the
 * row once, keeps its views in a ViewHolder stored as the row's tag, and then rebinds every field,
 * visibility and listener on each call, so a recycled row carries nothing from its previous item.
 * Button presses leave through three callback interfaces, each set by its own setter and each
 * reporting the row position; Take also passes the note typed into the row. getCount and get read
 * the list given to the constructor directly.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import sa.zallarex.R;
import sa.zallarex.model.TakeMedication;
import sa.zallarex.util.Utils;
import sa.zallarex.view.ButtonFlatIcon;

public class TakeMedicationArrayAdapter extends ArrayAdapter<TakeMedication> {

    /**
     * Used to read the snooze string for the Snooze button label.
     */
    private Context mContext;
    private List<TakeMedication> mTakeMedicationList;
    private TakeTakeMedicationArrayAdapterCallback mTakeTakeMedicationArrayAdapterCallback;
    private SnoozeTakeMedicationArrayAdapterCallback mSnoozeTakeMedicationArrayAdapterCallback;
    private SkipTakeMedicationArrayAdapterCallback mSkipTakeMedicationArrayAdapterCallback;
    /**
     * Snooze length in minutes, shown in the Snooze label; 10 gives the snooze text followed by "
     * (10 min )".
     */
    private int mSnoozeTime = 5;

    public TakeMedicationArrayAdapter(int snoozeTime, Context context, List<TakeMedication> takeMedicationList) {
        super(context, 0, takeMedicationList);
        mContext = context;
        mSnoozeTime = snoozeTime;
        // Kept so getCount and get work on this list directly rather than through the base
        // adapter.
        mTakeMedicationList = takeMedicationList;
    }

    @Override
    public int getCount() {
        // The row count comes straight from the constructor's list, so an empty list shows no
        // rows.
        return mTakeMedicationList.size();
    }

    /**
     * Reads the item from the constructor's list; an out-of-range position throws, as List.get
     * does.
     */
    public TakeMedication get(int position) {
        return mTakeMedicationList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final TakeMedication takeMedication = getItem(position);

        // Final because the Take listener reads the note field from this holder when pressed.
        final ViewHolder holder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Passing the parent with attachToRoot false lets the row take layout params from the
            // list without being added to it here.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.take_medication_item, parent, false);
            holder = new ViewHolder();
            holder.ivMedicineShape = (ImageView) convertView.findViewById(R.id.ivMedicineShape);
            holder.ivIntakeStatus = (ImageView) convertView.findViewById(R.id.ivIntakeStatus);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvScheduledIn = (TextView) convertView.findViewById(R.id.tvScheduledIn);
            holder.tvNotes = (TextView) convertView.findViewById(R.id.tvNotes);
            holder.llNotes = (TableRow) convertView.findViewById(R.id.llNotes);
            holder.tvNoteslastIntake = (TextView) convertView.findViewById(R.id.tvNotesLastIntake);
            holder.llNotesLastIntake = (TableRow) convertView.findViewById(R.id.llNotesLastIntake);
            holder.tvDosis = (TextView) convertView.findViewById(R.id.tvDosage);
            holder.llNotesAddNote = (TableRow) convertView.findViewById(R.id.llNotesAddNote);
            holder.etAddNote = (EditText) convertView.findViewById(R.id.etAddNote);
            holder.btnSnooze = (ButtonFlatIcon) convertView.findViewById(R.id.btnSnooze);
            holder.btnTake = (ButtonFlatIcon) convertView.findViewById(R.id.btnTake);
            holder.btnSkip = (ButtonFlatIcon) convertView.findViewById(R.id.btnSkip);
            // The tag carries the holder, so the else branch gets a recycled row's views without
            // new lookups.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The label is set on every bind, so it always matches mSnoozeTime.
        holder.btnSnooze.setButtonText(mContext.getResources().getString(R.string.snooze) + " (" + mSnoozeTime + " min )");

        // Listeners are replaced on every bind, not only at inflation, so a recycled row reports
        // the position of the item it shows now, captured from this call.
        holder.btnSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, a press does nothing.
                if(mSnoozeTakeMedicationArrayAdapterCallback != null) {
                    mSnoozeTakeMedicationArrayAdapterCallback.snoozePressed(position);
                }
            }
        });

        holder.btnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mTakeTakeMedicationArrayAdapterCallback != null) {
                    // The note is read at the moment of the press, so it is whatever the user has
                    // typed into this row by then.
                    mTakeTakeMedicationArrayAdapterCallback.takePressed(
                            holder.etAddNote.getText().toString(), position);
                }
            }
        });

        holder.btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSkipTakeMedicationArrayAdapterCallback != null) {
                    mSkipTakeMedicationArrayAdapterCallback.skipPressed(position);
                }
            }
        });

        // MULTIPLY tints the shape drawable with the medicine colour, keeping its dark outlines.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(takeMedication.getMedication().getMedicineColor(),
                PorterDuff.Mode.MULTIPLY);
        // Obtained on each bind and recycled right after the one resource ID is read; 0 comes back
        // if the shape index holds no resource.
        final TypedArray shapeArray = getContext().getResources().obtainTypedArray(R.array.medication_shapes);

        holder.ivMedicineShape.setImageResource(shapeArray.getResourceId(takeMedication.getMedication().getMedicineShape(), 0));
        shapeArray.recycle();
        holder.ivMedicineShape.setColorFilter(porterDuffColorFilter);

        // A status of -1 shows no status icon. Other values index the medication_status array.
        if(takeMedication.getIntakeLog().getStatus() != -1) {
            final TypedArray statusArray = getContext().getResources().obtainTypedArray(R.array.medication_status);
            holder.ivIntakeStatus.setImageResource(statusArray.getResourceId(takeMedication.getIntakeLog().getStatus(), 0));
            statusArray.recycle();
        } else {
            // Clears any status icon left on a recycled row.
            holder.ivIntakeStatus.setImageDrawable(null);
        }

        holder.tvName.setText(takeMedication.getMedication().getMedicineName());
        // Hours and minutes come from the Date getters, which use the device time zone, and both
        // pass through Utils.minuteFormatter, joined by a colon.
        holder.tvScheduledIn.setText(Utils.minuteFormatter(takeMedication.getIntakeLog().getRescheduledTakenTime().getHours())
                + ":" + Utils.minuteFormatter(takeMedication.getIntakeLog().getRescheduledTakenTime().getMinutes()));

        holder.tvNotes.setText(takeMedication.getMedication().getInstructions() + takeMedication.getLastIntakeNote());

        String[] dosageUnits = getContext().getResources().getStringArray(R.array.dosage);
        // A dosage unit of -1 means no unit, giving e.g. "2 "; any other value indexes the dosage
        // string array.
        String s = takeMedication.getMedication().getDosageUnit() != -1 ? dosageUnits[takeMedication.getMedication().getDosageUnit()] : "";
        holder.tvDosis.setText(takeMedication.getMedication().getDosage() + " " + s);

        // A reused row still shows its previous item: the note rows start hidden and the typed
        // note empty, then show what this item has.
        holder.etAddNote.setText("");
        holder.llNotes.setVisibility(View.GONE);
        holder.llNotesLastIntake.setVisibility(View.GONE);
        holder.llNotesAddNote.setVisibility(View.GONE);

            // The notes row appears only when the instructions are non-empty, and then shows the
            // instructions alone.
            if (takeMedication.getMedication().getInstructions().length() > 0) {
                holder.tvNotes.setText(takeMedication.getMedication().getInstructions());
                holder.llNotes.setVisibility(View.VISIBLE);
            }

        // The previous-note row needs both the show-previous-note flag and a non-empty last note.
        if (takeMedication.getMedication().isShowPreviousNote() && takeMedication.getLastIntakeNote().length() > 0) {
            holder.tvNoteslastIntake.setText(takeMedication.getLastIntakeNote());
            holder.llNotesLastIntake.setVisibility(View.VISIBLE);
        }

        // The add-note field shows whenever the flag is set, even with no previous note, so its
        // text can reach takePressed.
        if(takeMedication.getMedication().isShowPreviousNote()) {
                holder.llNotesAddNote.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Views of one inflated row, found once and reused for every item that row later shows.
     */
    private class ViewHolder {
        ImageView ivMedicineShape;
        ImageView ivIntakeStatus;
        TextView tvName;
        TextView tvScheduledIn;
        TextView tvNotes;
        TextView tvNoteslastIntake;
        TextView tvDosis;
        EditText etAddNote;
        ButtonFlatIcon btnSnooze;
        ButtonFlatIcon btnTake;
        ButtonFlatIcon btnSkip;
        TableRow llNotes;
        TableRow llNotesLastIntake;
        TableRow llNotesAddNote;
    }

    /**
     * Each setter replaces any earlier callback; passing null makes that button do nothing.
     */
    public void setSnoozeTakeMedicationArrayAdapterCallback(TakeMedicationArrayAdapter.SnoozeTakeMedicationArrayAdapterCallback snoozeTakeMedicationArrayAdapterCallback) {
        mSnoozeTakeMedicationArrayAdapterCallback = snoozeTakeMedicationArrayAdapterCallback;
    }

    public void setTakeTakeMedicationArrayAdapterCallback(TakeMedicationArrayAdapter.TakeTakeMedicationArrayAdapterCallback takeTakeMedicationArrayAdapterCallback) {
        mTakeTakeMedicationArrayAdapterCallback = takeTakeMedicationArrayAdapterCallback;
    }

    public void setSkipTakeMedicationArrayAdapterCallback(TakeMedicationArrayAdapter.SkipTakeMedicationArrayAdapterCallback skipTakeMedicationArrayAdapterCallback) {
        mSkipTakeMedicationArrayAdapterCallback = skipTakeMedicationArrayAdapterCallback;
    }

    /**
     * Receives the typed note and the row position when Take is pressed.
     */
    public interface TakeTakeMedicationArrayAdapterCallback {
        void takePressed(String note, int position);
    }

    /**
     * Receives the row position when Snooze is pressed.
     */
    public interface SnoozeTakeMedicationArrayAdapterCallback {
        void snoozePressed(int position);
    }

    /**
     * Receives the row position when Skip is pressed.
     */
    public interface SkipTakeMedicationArrayAdapterCallback {
        void skipPressed(int position);
    }
}
