/*
 * Keeps the alarm list as one JSON array in a private app file named at construction. saveAlarms
 * turns each Alarm into an object with toJSON and overwrites the file. loadAlarmsFromFile rebuilds
 * the alarms through the Alarm JSON constructor, and emptyJSONFile truncates the file. A missing
 * or empty file loads as an empty list.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AlarmJSONSerializer {
	private final String TAG = "AlarmJSONSerializer";
	private Context mContext;
	private String mFileName;
	
	public AlarmJSONSerializer(Context c, String fileName) {
		mContext = c;
		mFileName = fileName;
	}
	
	/**
	 * Opening with MODE_PRIVATE and no append flag truncates the file, so writing nothing leaves
	 * it zero bytes long. loadAlarmsFromFile then treats the file as holding no alarms.
	 */
	public void emptyJSONFile() throws IOException {
		Writer writer = null;
		try {
			FileOutputStream out = mContext
					.openFileOutput(mFileName, Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(out);
			writer.write("");
		} finally {
			if (writer != null)
				writer.close();
		}
	}
	
	public ArrayList<Alarm> loadAlarmsFromFile() throws IOException, JSONException {
		ArrayList<Alarm> alarms = new ArrayList<Alarm>();
		// json file not found: no work to do
			
		File file = mContext.getFileStreamPath(mFileName);
		// Returning early on an empty file keeps JSONTokener from parsing an empty string, which
		// would throw a JSONException.
		if (!file.exists() || file.length() == 0) {
			Utils.d("json file not found.");
			return alarms;
		}
			
		// parse the JSON array
		BufferedReader reader = null;
		try {
			// open and read the file into a StringBuilder
			FileInputStream in = mContext.openFileInput(mFileName);
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder jsonString = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// line break are ommitted and irrelevant
				jsonString.append(line);
			}
			// parse the json string into JSONObjects
			JSONArray array = (JSONArray) new JSONTokener(jsonString.toString())
					.nextValue();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObj = array.getJSONObject(i);
				alarms.add(new Alarm(jsonObj));
			}
		} catch (FileNotFoundException e) {
			Utils.e(TAG, "failed to load alarms from file. " + e);
		} finally {
			if (reader != null)
				reader.close();
		}
		return alarms;
	}
	
	public void saveAlarms(ArrayList<Alarm> alarms) throws JSONException,
			IOException {
		JSONArray array = new JSONArray();
		for (Alarm a : alarms)
			array.put(a.toJSON());
		// write the file to disk
		Writer writer = null;
		try {
			FileOutputStream out = mContext
					.openFileOutput(mFileName, Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(out);
			// The whole array is written as one compact string, and closing the writer in finally
			// flushes it to the file.
			writer.write(array.toString());
		} finally {
			if (writer != null)
				writer.close();
		}
	}
}
