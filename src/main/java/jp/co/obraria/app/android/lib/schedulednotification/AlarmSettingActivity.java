package jp.co.obraria.app.android.lib.schedulednotification;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the stored alarms with one toggle each. Toggles change the alarms and their file at once;
 * the file is written again in onPause.
 */
public class AlarmSettingActivity extends ListActivity {

	private List<Map<String, Object>> mData;
	
	
	/**
	 * Copies description, enabled state and key into row maps, so rows follow only their own toggles
	 * until rebuilt.
	 */
	private List<Map<String, Object>> prepareData() {
		List<Map<String,Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		
		// delete expired one-time alarm and save json file to local.
		AlarmStore.getInstance(this).removeExpiredOnTimeAlarms();

		ArrayList<Alarm> alarms = AlarmStore.getInstance(this).getAlarms();
		for (Alarm a : alarms) {
			map = new HashMap<String, Object>();
			map.put("alarm_desc", a.getSettingDescription());
			map.put("isValid", a.isIsEnabled());
			map.put("key", a.getKey());
			data.add(map);
		}
		return data;
	}
        
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utils needs a context before it logs or reads the application name.
		Utils.setContext(this);
		mData = prepareData();
		setListAdapter(new AlarmAdapter(this));
	}
	
	  /**
     * Provides the rows of the alarm list with a toggle for each alarm.
     */
	public class AlarmAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AlarmAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// ローカル変数として存在する変数、キャッシュに使う
			final ViewHolder holder;

			if (convertView == null) {

				holder = new ViewHolder();

				// Ids are looked up by name, so the app must provide a layout "row" containing
				// views "alarm_desc" and "toggle_alarm".
				int id = getResources().getIdentifier("row", "layout",
						getPackageName());

				// rowの view を取得
				convertView = mInflater.inflate(id, null);

				id = getResources().getIdentifier("alarm_desc", "id",
						getPackageName());


				holder.desc = (TextView) convertView.findViewById(id);

				id = getResources().getIdentifier("toggle_alarm", "id",
						getPackageName());

				holder.tb = (ToggleButton) convertView
						.findViewById(id);

				convertView.setTag(holder);
			} else {
				// convertViewはnullではないのでキャッシュされているviewを利用する
				holder = (ViewHolder) convertView.getTag();
			}

			holder.desc.setText((String) mData.get(position).get("alarm_desc"));
			holder.tb.setChecked((Boolean) mData.get(position).get("isValid"));
			// The key rides on the toggle's tag, so a recycled view always acts on the alarm of
			// its current row.
			holder.tb.setTag(mData.get(position).get("key"));

			// Rebinding replaces the previous listener. isChecked() already reflects the new state
			// when onClick runs.
			holder.tb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View buttonView) {
					String key = (String) buttonView.getTag();
					ToggleButton toggleButton = (ToggleButton) buttonView;

					// change value of Alarm
					AlarmStore.getInstance(AlarmSettingActivity.this).updateAlarm(key, toggleButton.isChecked());
					mData.get(position).put("isValid", toggleButton.isChecked());
					Utils.d("#onClick key = " + key);
				}
			});

			return convertView;
		}
	}
 
    public final class ViewHolder {
		public TextView desc;
		public ToggleButton tb;
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Utils.d("#onListItemClick()");
    	// do nothing
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// save changes to file
		AlarmStore.getInstance(this).saveAlarms();
	}
}
