/*
 * Shows the user's active medications, each with its next intake time and stock level, and opens a
 * dialog to edit or delete a tapped one. getMedicationsAsync reads the database on a background
 * thread, works out every medication's next intake, then sorts the list and installs a new adapter
 * on the UI thread. The list is refreshed on a 30 second timer while the fragment is resumed, and
 * also after the add or edit screen returns RESULT_OK and after the dialog's done or delete button
 * is pressed.
 */
package sa.zallarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import sa.zallarex.adapter.MedicationArrayAdapter;
import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.materialdesign.ButtonFloat;
import sa.zallarex.materialdesign.ProgressBarCircularIndeterminate;
import sa.zallarex.model.Intake;
import sa.zallarex.model.IntakeLog;
import sa.zallarex.model.Medication;
import sa.zallarex.util.Utils;
import sa.zallarex.widgets.MedicationDialog;

public class MedicationFragment extends Fragment
{
	private DatabaseHelper dbHelper;
	private MedicationArrayAdapter medicationArrayAdapter;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell the add
	 * screen's result from the edit screen's.
	 */
	private static int ADD_MEDICATION = 1;
	private static int EDIT_MEDICATION_RESULT = 999;
	ListView listMedications;
	private ButtonFloat btnAddMedication;
	Handler mHandler;
	private ProgressBarCircularIndeterminate pbLoading;
	
	public static Fragment newInstance(Context context) 
	{
		MedicationFragment f = new MedicationFragment();

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so layout parameters from the root element of the layout are
        // not applied to a container.
        ViewGroup root=(ViewGroup)inflater.inflate(R.layout.fragment_medications, null);
        
        listMedications = (ListView)root.findViewById(R.id.listMedications);
        pbLoading = (ProgressBarCircularIndeterminate)root.findViewById(R.id.pbLoading);
        
        btnAddMedication = (ButtonFloat)root.findViewById(R.id.btnAddMedication);
        
        return root;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.medication));
		listMedications.setOnItemClickListener(onItemClickListener);
		
		btnAddMedication.setOnClickListener(onClickListener);
		
		// The handler is created here, and onResume, which runs after this, is the first to post
		// to it.
		mHandler = new Handler();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent addMedicineActivity = new Intent();
			
			addMedicineActivity.setClass(getActivity(),AddMedicationActivity.class);
			startActivityForResult(addMedicineActivity, ADD_MEDICATION);
			getActivity().overridePendingTransition(R.anim.open_next,R.anim.close_main);
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The tapped row's Medication object comes from the adapter set by the last completed
			// refresh.
			final Medication medication = medicationArrayAdapter.getItem(position);
			
			final MedicationDialog medicationDialog = new MedicationDialog(getActivity(), medication); 
			medicationDialog.setOnDoneButtonClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{		
					getMedicationsAsync();
				}
			});
			medicationDialog.setOnEditButtonClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					medicationDialog.dismiss();
					
					Intent editMedicationIntent = new Intent(getActivity(), AddMedicationActivity.class);
					editMedicationIntent.putExtra("medication_id",medication.getId());
					
					// The id extra makes AddMedicationActivity work on an existing medication; an
					// OK result triggers a refresh.
					startActivityForResult(editMedicationIntent, EDIT_MEDICATION_RESULT);
				}
			});
			medicationDialog.setOnDeleteButtonClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getMedicationsAsync();
				}
			});
			medicationDialog.show();
		}
	};
	
	/**
	 * Reloads the list and schedules itself again every 30 seconds; onResume starts it and onPause
	 * cancels it.
	 */
	Runnable updateList = new Runnable()
    {
        @Override
        public void run()
        {
        	getMedicationsAsync();
        	
            mHandler.postDelayed(updateList, 30000);
        }
    };
	
	private void getMedicationsAsync()
	{
		final Context context = getActivity();
		AsyncTask<Void,Void,List<Medication>> task = new AsyncTask<Void,Void,List<Medication>>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				// The list stays hidden behind the progress spinner until onPostExecute has
				// installed the new data.
				listMedications.setVisibility(View.GONE);
				pbLoading.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected List<Medication> doInBackground(Void... params)
			{
				// Runs on the background thread; the Context was captured on the UI thread before
				// the task started.
				dbHelper = new DatabaseHelper(context);
				
				List<Medication> medicationList = dbHelper.getActiveMedicationList();
				
				for(Medication medication : medicationList)
				{
					final Calendar now = Calendar.getInstance();
					long nextIntake = Long.MAX_VALUE;
					
					//Sort intakes list
					final List<Intake> intakeList = medication.getIntakes();
					// Sorting lets the loops below stop at the first intake in Intake's natural
					// order that matches.
					Collections.sort(intakeList);
					
					// The nearest log found by this lookup becomes the medication's last intake
					// time when one exists.
					IntakeLog lastIntakeLog = dbHelper.getNearestIntakeLog(medication.getId(), null, 1);
					
					if(lastIntakeLog != null)
						medication.setLastIntake(lastIntakeLog.getTakenTime());
					
					boolean found = false;
					boolean secondRun = false;
					
					final Calendar nextIntakeCal = Calendar.getInstance();
					nextIntakeCal.setTime(medication.getStartDate());
					
					final Calendar today = Utils.updateCalendar(now,0,0,0,0);
					
					// Moves a past start date forward in steps of the intake interval to the first
					// dosing day at or after today's midnight, e.g. start 10 days ago with
					// interval 3 stops 2 days from today.
					if(!Utils.isSameDay(now, nextIntakeCal))
					{
						while (nextIntakeCal.getTimeInMillis() < today.getTimeInMillis())
						{
							nextIntakeCal.add(Calendar.DAY_OF_MONTH, medication.getIntakeInterval());
						}
					}
					
					do
					{
						// The first pass checks the current dosing day unchanged; each later pass
						// first moves one interval ahead.
						if(secondRun)
							found = true;
						else
							found = false;
						
						if(found)
						{
							nextIntakeCal.add(Calendar.DAY_OF_MONTH, medication.getIntakeInterval());
							
							//Discard if remaining cure length is 0
							if(medication.getCureLength() > 0)
							{
								final Calendar cureFinishDateCal = Calendar.getInstance();
								cureFinishDateCal.setTime(medication.getStartDate());
								// The cure covers cureLength days counting the start day, so
								// length 5 ends on start plus 4 days; a dosing day after that
								// gives next intake 0, shown as Date(0).
								cureFinishDateCal.add(Calendar.DAY_OF_MONTH,medication.getCureLength()-1);
								
								if(cureFinishDateCal.before(nextIntakeCal))
								{
									nextIntake = 0;
									break;
								}
							}
							
						}
						
						//Now we check daily logs for that day
						final Calendar startOfDay = Utils.updateCalendar(nextIntakeCal,0,0,0,0);
						final Calendar endOfDay = Utils.updateCalendar(nextIntakeCal,23,59,59,999);
						
						// Logs for the dosing day decide the branch: with logs, the day's schedule
						// is rebuilt from them, without logs the next intake comes straight from
						// the intake times.
						List<IntakeLog> intakeLogList = dbHelper.getIntakeLog(medication.getId(), 
								startOfDay.getTimeInMillis(), endOfDay.getTimeInMillis());
						
						if(intakeLogList.size() > 0)
						{
							//Create actual accurate list of intakeLogs, including completed and pending ones
							List<IntakeLog> actualIntakeLogList = new ArrayList<IntakeLog>();
							
							for(Intake intake : intakeList)
							{
								Calendar intakeDateCal = Utils.updateCalendar(nextIntakeCal,intake.getHour(),intake.getMinute(),0,0);
								
								actualIntakeLogList.add(new IntakeLog(-1, -1, -1, intakeDateCal.getTime(), intakeDateCal.getTime(), -1, -1));
							}
							
							for(IntakeLog log : intakeLogList)
							{
								for(int i = 0; i < actualIntakeLogList.size(); i++)
								{
									IntakeLog intakeLogC = actualIntakeLogList.get(i);
									if(log.getScheduledTakenTime().getTime() == intakeLogC.getScheduledTakenTime().getTime())
									{
										actualIntakeLogList.set(i, log);
									}
								}
							}
							
							for(IntakeLog intakeLog : actualIntakeLogList)
							{
								// Logs with status 1 or 2 are skipped; of the rest the earliest
								// future time wins, using the scheduled time when it was not moved
								// and the rescheduled time otherwise.
								if(intakeLog.getStatus() != 1 && intakeLog.getStatus() != 2)
								{
									//If not delayed and after current time
									if(intakeLog.getScheduledTakenTime().equals(intakeLog.getRescheduledTakenTime())
											&& intakeLog.getScheduledTakenTime().after(now.getTime())
											&& intakeLog.getScheduledTakenTime().getTime() < nextIntake)
									{
										nextIntake = intakeLog.getScheduledTakenTime().getTime();
									}
									
									//If delayed
									if(intakeLog.getStatus() != 1 && intakeLog.getStatus() != 2 
										&& intakeLog.getRescheduledTakenTime().after(now.getTime())
										&& intakeLog.getRescheduledTakenTime().getTime() < nextIntake)
									{
										nextIntake = intakeLog.getRescheduledTakenTime().getTime();
									}
								}
							}
						}
						else
						{
							//Discard if remaining cure length is 0
							if(medication.getCureLength() > 0)
							{
								final Calendar cureFinishDateCal = Calendar.getInstance();
								cureFinishDateCal.setTime(medication.getStartDate());
								cureFinishDateCal.add(Calendar.DAY_OF_MONTH,medication.getCureLength()-1);
								
								if(cureFinishDateCal.before(nextIntakeCal))
								{
									nextIntake = 0;
									break;
								}
							}
							
							//If start date is today and there are still intakes on the same day
							for(Intake intake : intakeList)
							{
								//On a second run or a later day take the first intake of that day, otherwise the first one not yet past today
								if(secondRun || !Utils.isSameDay(now, nextIntakeCal))
								{
									Calendar intakeDateCal = Utils.updateCalendar(nextIntakeCal,intake.getHour(),intake.getMinute(),0,0);
									nextIntake = intakeDateCal.getTimeInMillis();
									break;
								}
								else if(Utils.getDailyMinutes(intake.getHour(),intake.getMinute()) >= Utils.getDailyMinutes(now.get(Calendar.HOUR_OF_DAY),now.get(Calendar.MINUTE)))
								{
									final Calendar intakeTimeCal = Utils.updateCalendar(now,intake.getHour(),intake.getMinute(),0,0);
									nextIntake = intakeTimeCal.getTimeInMillis();
									break;
								}
							}
						}
						
						secondRun = true;
						
					} while(nextIntake == Long.MAX_VALUE);
					
					medication.setNextIntake(new Date(nextIntake));
					medication.setStockLevel(dbHelper.getStockCountMedication(medication.getId()));
				}
				
				return medicationList;
			}
			
			@Override
			protected void onPostExecute(List<Medication> result)
			{
				super.onPostExecute(result);
				
				// Medications are ordered by their own natural order before display.
				Collections.sort(result);
				
				// A new adapter is built on every refresh, so item taps always read from the
				// latest list.
				medicationArrayAdapter = new MedicationArrayAdapter(context,result);
				listMedications.setAdapter(medicationArrayAdapter);
				medicationArrayAdapter.notifyDataSetChanged();
				listMedications.setVisibility(View.VISIBLE);
				pbLoading.setVisibility(View.INVISIBLE);
			}
		};
		
		task.execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ADD_MEDICATION && resultCode == Activity.RESULT_OK)
        {
			getMedicationsAsync();
        }
		if (requestCode == EDIT_MEDICATION_RESULT && resultCode == Activity.RESULT_OK)
		{	
			getMedicationsAsync();
		}
	}

	@Override
	public void onPause()
	{
		// Stops the periodic refresh while the fragment is not resumed; a later onResume starts it
		// again.
		mHandler.removeCallbacks(updateList);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// The first load runs half a second after resuming, and updateList then repeats it every
		// 30 seconds.
		mHandler.postDelayed(updateList, 500);
		super.onResume();
	}

}
