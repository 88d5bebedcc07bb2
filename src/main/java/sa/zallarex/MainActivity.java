/*
 * Hosts the app's main screen: a toolbar, a left navigation drawer that swaps fragments into the
 * main container, and a receiver for intake alarms. onCreate starts filling the database for the
 * user's country and shows WelcomeActivity until the "has_shown_welcome" preference is set. Drawer
 * clicks set fragmentPos, which onBackPressed reads to decide whether to return to the intake
 * agenda or to start the two-press exit. While the activity is resumed, alarm broadcasts are
 * caught and turned into a TakeMedicationActivity launch listing today's missed or empty intake
 * logs.
 */
package sa.zallarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sa.zallarex.adapter.LeftSliderArrayAdapter;
import sa.zallarex.alarm.AlarmService;
import sa.zallarex.async.PopulateDatabaseComplete;
import sa.zallarex.async.PopulateDatabaseTask;
import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Header;
import sa.zallarex.model.Intake;
import sa.zallarex.model.IntakeLog;
import sa.zallarex.model.Item;
import sa.zallarex.model.ListItem;
import sa.zallarex.util.Utils;

public class MainActivity extends ActionBarActivity implements PopulateDatabaseComplete {
	/**
	 * Optional listeners notified when the toolbar home button toggles the drawer; either may be
	 * null.
	 */
	private CloseLeftSliderCallback mCloseLeftSliderCallback;
	private OpenLeftSliderCallback mOpenLeftSliderCallback;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ListView leftDrawerList;
	private LeftSliderArrayAdapter leftSliderAdapter;
	private ActionBarDrawerToggle drawerToggle;
	Handler mHandler=new Handler();
	
	/**
	 * Index into fragments of the fragment last chosen from the drawer; 0 means the intake agenda
	 * is showing.
	 */
	private int fragmentPos=0;
	/**
	 * Set by the first back press on the agenda screen and cleared again 3 seconds later, so only
	 * a second press within that window finishes the activity.
	 */
	private Boolean exit = false;
	private PopulateDatabaseTask populateDatabaseTask = null;
	
	/**
	 * Class names passed to Fragment.instantiate, in the same order as the drawer's ListItems once
	 * the two headers are skipped.
	 */
	final String[] fragments={"sa.zallarex.IntakeAgendaFragment","sa.zallarex.MedicationFragment" , "sa.zallarex.PharmaciesFragment", "sa.zallarex.ICENumbersFragment", "sa.zallarex.SettingsFragment", "sa.zallarex.AboutNancyFragment", "sa.zallarex.HeartrateFragment"};
	
	SharedPreferences newPrefs;
	SharedPreferences.Editor editor;
	SimpleDateFormat df;
	Calendar calendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		toolbar= (Toolbar)findViewById(R.id.toolbar);
		
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_launcher);
		
		initView();
		
		// Populate the database for the user's country
		populateDatabaseTask = new PopulateDatabaseTask(Utils.getUserCountry(this), this, this);
		// The activity is passed both as context and as the PopulateDatabaseComplete listener,
		// whose onTaskCompleted does nothing here.
		populateDatabaseTask.execute();
		
		newPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		
		calendar = Calendar.getInstance();
		df = new SimpleDateFormat("yyyyMMdd.HHmmss");
		
		// The welcome screen opens on every launch until something else stores true under this
		// key.
		if(!newPrefs.getBoolean("has_shown_welcome",false))
		{
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
		}
	}
	private void initView()
	{
		leftDrawerList=(ListView)findViewById(R.id.left_drawer);
		drawerLayout=(DrawerLayout)findViewById(R.id.drawerLayout);
		
		
		
		// Drawer rows mix Header and ListItem entries: positions 0 and 3 are headers, and 1, 2 and
		// 4 to 8 are selectable entries.
		List<Item> items = new ArrayList<Item>();
		
		items.add(new Header(getResources().getString(R.string.my_medication)));
		items.add(new ListItem(getResources().getString(R.string.intake_agenda)));
		items.add(new ListItem(getResources().getString(R.string.medication)));
		items.add(new Header(getResources().getString(R.string.other)));
		items.add(new ListItem(getResources().getString(R.string.pharmacies)));
		items.add(new ListItem(getResources().getString(R.string.ice_numbers)));
		items.add(new ListItem(getResources().getString(R.string.settings)));
		items.add(new ListItem(getResources().getString(R.string.about_nancy)));
		items.add(new ListItem(getResources().getString(R.string.heartrate)));
		
        leftSliderAdapter = new LeftSliderArrayAdapter(this, items);
		leftDrawerList.setAdapter(leftSliderAdapter);
			leftDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each header shifts later entries by one fragment index: position 2 maps to 1
					// (medication), and position 5 maps to 3 (ICE numbers).
					fragmentPos=0;
					if(position<3){
						fragmentPos=position-1;}
					else{
						fragmentPos=position-2;}
				Log.i("NewPost","   sdf    "+fragmentPos);
					// Header rows at positions 0 and 3 replace no fragment and leave the drawer
					// open.
					if(position!=0 && position!=3)
					{	
						getSupportFragmentManager().beginTransaction().replace(R.id.main, Fragment.instantiate(MainActivity.this, fragments[fragmentPos])).commit();
					drawerLayout.closeDrawer(Gravity.START);}
				}
			});

			// The intake agenda is the start screen, matching the initial fragmentPos of 0.
			getSupportFragmentManager().beginTransaction().replace(R.id.main, Fragment.instantiate(MainActivity.this,fragments[0])).commit();
	}
	@Override
	public void onBackPressed() {
	Log.i("BacKpres","sadf 1  "+fragmentPos);
	// Back handling goes in order: close an open drawer, else return to the agenda from any other
	// fragment, else apply the two-press exit.
	if(drawerLayout.isDrawerOpen(Gravity.START)){
	drawerLayout.closeDrawer(Gravity.START);
		Log.i("BacKpres","sadf 2");
	}	
	else
	if(fragmentPos!=0)
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.main, Fragment.instantiate(MainActivity.this, fragments[0])).commit();
		fragmentPos=0;
		Log.i("BacKpres","sadf 3");
	}
		else{
	Log.i("BacKpres","sadf 4");
		if (exit) {
	finish();
	}
	else {
	Toast.makeText(this, getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
	exit = true;
	new Handler().postDelayed(new Runnable() {
	@Override
	public void run() {
	exit = false;
	}
	}, 3*1000);
	}
	}
	}

	@Override
	public void onTaskCompleted(Boolean succeded) { }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registered only between onResume and onPause, so alarms arriving while the activity is
		// paused don't reach this receiver.
		IntentFilter filter = new IntentFilter(AlarmService.BROADCAST);
		// For an ordered broadcast the priority lets this receiver run before lower-priority
		// receivers, and its abortBroadcast keeps the alarm from reaching them.
		filter.setPriority(2);
		registerReceiver(onAlarm,filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Must pair with the registration in onResume; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(onAlarm);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
		
		switch (item.getItemId()) {
			// The home button toggles the drawer and notifies whichever callback is set for the
			// new state; other items go to the superclass.
			case android.R.id.home:{
				if (drawerLayout.isDrawerOpen(Gravity.START))
				{
					drawerLayout.closeDrawer(Gravity.START);
					if(mCloseLeftSliderCallback!=null)
					    mCloseLeftSliderCallback.sliderClose();
				}
				else
				{
					drawerLayout.openDrawer(Gravity.START);
					if(mOpenLeftSliderCallback!=null)
					    mOpenLeftSliderCallback.sliderOpen();
				}
			}
			break;
			default:
				handled=super.onOptionsItemSelected(item);
				break;
		}	
		
		return handled;
	}
	
	public void setOpenLeftSliderCallback(
			OpenLeftSliderCallback openLeftSliderCallback) {
		mOpenLeftSliderCallback = openLeftSliderCallback;
	}
	public void setCloseLeftSliderCallback(
			CloseLeftSliderCallback closeLeftSliderCallback) {
		mCloseLeftSliderCallback = closeLeftSliderCallback;
	}
	public interface OpenLeftSliderCallback {
	    public void sliderOpen();
	}
	public interface CloseLeftSliderCallback {
	    public void sliderClose();
	}
	
	private Runnable updateTime = new Runnable()
	{
		
		@Override
		public void run() {
			try
			{
								calendar.add(Calendar.MINUTE, 30);
                                String formattedDate = df.format(calendar.getTime());
                                Process p = Runtime.getRuntime().exec("su");
                                DataOutputStream dos = new DataOutputStream(p.getOutputStream());
                                dos.writeBytes("date -s " + formattedDate + "; \n");
			}
			catch(IOException e)
			{
				e.printStackTrace();
				
			}
			
			mHandler.postDelayed(updateTime, 1000);
		}
		
	};
	
	// Broadcast receiver to catch intent broadcast by the intake alarm
    private BroadcastReceiver onAlarm = new BroadcastReceiver() {
        private DatabaseHelper dbHelper;
        private Intake intake;
        IntakeLog intakeLogReceive;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Intents without an "alarm" extra are ignored and not aborted, so later receivers
        	// still get them.
        	if(intent.getStringExtra("alarm")!=null)
        	{	
        		dbHelper = new DatabaseHelper(context);
        		Calendar now = Calendar.getInstance();
                Log.i("BroadCast", "value " + intent.getStringExtra("alarm"));
        
        		String link = intent.getStringExtra("alarm");
        		
        		// The link's last two path segments give the alarm type and numeric id, e.g.
        		// "x/intake/42" yields type "intake" and id 42; links with fewer than two segments
        		// or a non-numeric id are dropped.
        		String[] arrayLink = link.split("/");
        		if(arrayLink.length < 2) {
        			return;
        		}
        		String type = arrayLink[arrayLink.length - 2];
        		String alarmId = arrayLink[arrayLink.length - 1];
        		
        		long alarmIdValue;
        		try {
        			alarmIdValue = Long.parseLong(alarmId);
        		} catch(NumberFormatException e) {
        			Log.w("BroadCast", "Invalid alarm id: " + alarmId);
        			return;
        		}
        		
        		if(type.equals("intake")) {
        			// An intake alarm gets or creates the intake log for today at the intake's
        			// hour and minute, using -1 for fields not yet known; an intake_log alarm
        			// loads that log by id.
        			intake = dbHelper.getIntake(alarmIdValue);
        			if(intake == null) {
        				return;
        			}
                    Date dateTaken = Utils.updateCalendar(now,intake.getHour(),intake.getMinute(),0,0).getTime();
        			intakeLogReceive = new IntakeLog(intake.getMedicationId(), intake.getId(), -1, 
        					dateTaken, dateTaken, intake.getDosage(), -1);
        			intakeLogReceive = dbHelper.getOrCreateIntakeLog(intakeLogReceive);
        			
        		} else if(type.equals("intake_log")) {
        			intakeLogReceive = dbHelper.getIntakeLog(alarmIdValue);
        		}
        		
        		// The launched screen gets the ids of all of today's missed or empty logs, not
        		// just the one that fired, so one alarm shows every pending intake.
        		List<IntakeLog> intakeLogLatest = dbHelper.getIntakeLogsTodayMissedOrEmpty();
        		long[] logarray=new long[intakeLogLatest.size()];
        		
        		for(int i = 0; i < intakeLogLatest.size(); i++) {
        			if(intakeLogLatest.size() > 0) {
        				logarray[i] = intakeLogLatest.get(i).getId();
        			}
        		}
        		
        		Intent in = new Intent(MainActivity.this, TakeMedicationActivity.class);
        		in.putExtra("intake_log_ids",logarray);
        		startActivity(in);
        		
                // Consumes the alarm so lower-priority receivers do not also act on it.
                this.abortBroadcast();
           
            }
            
        }
    };

}
