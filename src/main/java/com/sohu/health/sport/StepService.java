/*
 * Counts steps in the background. onCreate posts one message so that a HandlerThread registers a
 * StepDetector on the accelerometer, and each detected step reaches mStepListener, which posts a
 * MessageSportStep on EventBus and writes the unsaved count to the database every 50 steps.
 * onStartCommand reloads today's saved total, and onDestroy saves the remainder and restarts the
 * service when the step preference is on.
 */
package com.sohu.health.sport;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;

import com.sohu.health.base.Constants;
import com.sohu.health.message.MessageSportStep;
import com.sohu.health.settings.SettingsActivity;
import com.sohu.health.sqlite.DayTotalStepsDBAdapter;
import com.sohu.health.sqlite.StepDBAdapter;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class StepService extends Service {
	//日期
	private String dateLast;
	// Steps taken
	public long mStepCount = 0;
	/**
	 * mStepCount minus mStepCountLast is the number of steps not yet written through
	 * StepDBAdapter.
	 */
	public long mStepCountLast = 0;
	// Steps taken count
	private int detectCount = 0;
    private SensorManager mSensorManager;
    private StepDetector mStepDetector;
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private boolean changed = false;
  
    private StepListener mStepListener = new StepListener() {
		@Override
		public void onStep() {
			mStepCount += 1;
			detectCount += 1;
			// detectCount runs from 1 to 50 and resets on the 50th step, so a save happens once
			// per 50 detected steps.
			if(detectCount > 49) {//50
				detectCount = 0;
				long unsavedSteps = mStepCount - mStepCountLast;
				String currTime = DateFormat.getDateString(new Date(), "yyyy-MM-dd HH:mm");
				// Replacing the last character with 0 rounds the minutes down to a ten-minute
				// slot, for example 14:37 becomes 14:30, so all saves within one slot use the same
				// time key.
				currTime = currTime.replaceAll(".$", "0");//取每十分钟
				new StepDBAdapter(StepService.this).addByTime(currTime,(int)unsavedSteps);
				// When the slot's text no longer contains the stored day, the day has changed, and
				// only the steps since the last save count toward the new day; for example, 40
				// unsaved steps make mStepCount 40.
				if(!currTime.contains(dateLast)) {
					dateLast = DateFormat.getDateString(new Date(), "yyyy-MM-dd");
					mStepCount = unsavedSteps;
				}
				mStepCountLast = mStepCount;
				new DayTotalStepsDBAdapter(StepService.this).saveTodayTotal((int) mStepCount);
				changed = true;
				DebugLog.i("Save today Total: " + mStepCount);
			}
			// changed marks that this step triggered a save, so exactly one event after each save
			// carries true, and the flag is cleared right after.
			if(!changed) {
				EventBus.getDefault().post(new MessageSportStep((int)mStepCount, false));
			} else {
				EventBus.getDefault().post(new MessageSportStep((int)mStepCount, true));
				changed = false;
			}
		}
	};
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	HandlerThread thread = new HandlerThread("ServiceStart",
    			Process.THREAD_PRIORITY_BACKGROUND);
    	thread.start();
    	// Get the HandlerThread's Looper and use it for our Handler 
    	mServiceLooper = thread.getLooper();
    	mServiceHandler = new ServiceHandler(mServiceLooper);
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage());
        DebugLog.i("service created Steps: " + mStepCount);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
        	DebugLog.i("intent is null");
            return -1;
        }
    	// Reloads today's total from the database so the count survives a service restart. Steps
    	// not saved yet (none on a first start) stay on top of it, still unsaved.
    	String today = DateFormat.getDateString(new Date(), "yyyy-MM-dd");
    	long totalToday = new StepDBAdapter(StepService.this).totalStepsByDate(today);
    	// Example: 3000 steps saved today, mStepCount 120 and mStepCountLast 100 give mStepCount
    	// 3020 and mStepCountLast 3000, which keeps the 20 unsaved steps.
    	mStepCount = totalToday + mStepCount - mStepCountLast;
    	mStepCountLast = totalToday;
    	dateLast = today;
    	super.onStartCommand(intent, flags, startId);
    	DebugLog.i("service onstartcommand");
        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
        // hand back the last intent.
        return START_REDELIVER_INTENT;
    }
    
    public class StepBinder extends Binder {
        public StepService getService() {
            return StepService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
    	DebugLog.i("service bind!");
        return mBinder;
    }

	@Override
    public void onDestroy() {  
    	DebugLog.i("service destroy");
    	unregisterDetector(mSensorManager, mStepDetector);
    	mServiceLooper.quit();
		// Writes the steps counted since the last save into the current ten-minute slot, using the
		// same rounding as onStep.
		long unsavedSteps = mStepCount - mStepCountLast;
		String currTime = DateFormat.getDateString(new Date(), "yyyy-MM-dd HH:mm");
		currTime = currTime.replaceAll(".$", "0");//取每十分钟
		new StepDBAdapter(StepService.this).addByTime(currTime,(int)unsavedSteps);
		// The step preference defaults to true when unset, so the service restarts itself unless
		// the user turned it off.
		if(PreferenceManager.getDefaultSharedPreferences(StepService.this).getBoolean(SettingsActivity.KEY_PREF_STEP,true)){
			Intent i = new Intent(this.getApplicationContext(), StepService.class);
			startService(i);
			DebugLog.i("service restart");
		}
    	super.onDestroy();
    }
    
    private void registerDetector(SensorManager mSensorManager, StepDetector mStepDetector) {
		Sensor mSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(mStepDetector, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}
	private void unregisterDetector(SensorManager mSensorManager, StepDetector mStepDetector) {
		 mSensorManager
				.unregisterListener(mStepDetector);
	}
	
	public void saveData() {
		DebugLog.i("Save Data");
	}
	


    private final IBinder mBinder = new StepBinder();
    
    /**
     * 注册handler
     *
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	// Runs on the background HandlerThread for the single message sent from onCreate; it
        	// also sets mSensorManager, which onDestroy uses to unregister.
        	DebugLog.i("register handler");
        	mStepDetector = new StepDetector();
    		mStepDetector.addStepListener(mStepListener);
    		mStepDetector.setSensitivity(Constants.STEP_SENSITIVITY);//20.5f
    		// Get an instance of the SensorManager
    		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    		registerDetector(mSensorManager, mStepDetector);
        }
    }

}
