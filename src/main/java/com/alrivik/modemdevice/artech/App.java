/*
 * Holds process-wide static state for the Artech side: the context, channel list, selection,
 * device serial and version. At application start it runs the two DTMF table setups, creates the
 * AD800 storage folder and deletes any old Log.txt.
 */
package com.alrivik.modemdevice.artech;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class App extends Application {
	public static Context mContext;
	public static List<Channel> channelList = new ArrayList<>();
	public static int selectedChannel = -1;
	public static String DeviceSN = "";
	public static String DeviceVer = "";

	/**
	 * Hours wrap at 24; for example 3,723,004 ms gives 1 h, 62 % 60 = 2 min, 3723 % 60 = 3 s and 4
	 * ms, so "01:02:03.004".
	 */
	public static String milliToString(long millis){
		return String.format("%02d:%02d:%02d.%03d",
				TimeUnit.MILLISECONDS.toHours(millis) % 24,
				TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
				TimeUnit.MILLISECONDS.toSeconds(millis) % 60,
				millis % 1000);
	}

	public static ArtechDeviceController mainActivity;

	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		super.onCreate();
		DtmfData.DtmfDataInit1();
		DtmfData.DtmfDataInit2();
		// The folder is created only when missing, and the result of mkdir is not checked.
		File log = new File(Environment.getExternalStorageDirectory() + "/AD800");
		if(!log.exists()) {
			log.mkdir();
		}
		File sdCard = Environment.getExternalStorageDirectory();
		// Log.txt is removed only when external storage is writable, so each start begins without
		// the last run's file.
		if (sdCard.canWrite()){
			File currentFile = new File(sdCard, "Log.txt");
			if(currentFile.exists()) {
				currentFile.delete();
			}
		}
	}
}
