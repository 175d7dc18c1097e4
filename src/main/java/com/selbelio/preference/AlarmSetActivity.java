/*
 * Shows the configured alarms as a list whose last row holds a new-alarm button, and routes taps
 * to editing, enabling or creating an alarm. The adapter holds copies made by
 * ConfigData.cloneAlarm; changes made here go back through ConfigData.changeAlarm, deleteAlarm or
 * newAlarm and are then mirrored in the list. Each clickable view carries a tag made of a letter
 * and the row position: S leads to the editor, C to the checkbox toggle and N to a new alarm.
 * onClick and the context menu decode that tag. Editing runs in AlarmTimeSetActivity, whose index
 * and type extras onActivityResult applies to the list.
 */
package com.selbelio.preference;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbelio.CClockDialog;
import com.selbelio.Config;
import com.selbelio.ConfigData;
import com.selbelio.ConfigData.AlarmData;
import com.selbelio.R;
import com.selbelio.Trap;
import com.selbelio.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmSetActivity extends ListActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final boolean LOG_en = false;
	private static final boolean LOGD_en = true;

	static final String TAG = "AlarmSetActivity";

	/**
	 * Класс элемента списка.
	 * Хранит данные будильника.
	 */
	protected static class AlarmListItem {
		
		public AlarmListItem (ConfigData.AlarmData alarmData) {
			mAlarmData = alarmData;
		}
		
		/**
		 * Null marks the trailing placeholder row, which getView draws as the new-alarm button.
		 */
		public ConfigData.AlarmData mAlarmData;
	}

	/**
	 * Класс адаптера для списка будильников.
	 */
	protected class AlarmAdapter extends ArrayAdapter<AlarmListItem> {

		/**
		 * Строитель строк.
		 * Используется при создании списка дней недели. 
		 */
		private StringBuilder mBuilder = new StringBuilder();

		/**
		 * The same list object is handed to the ArrayAdapter superclass, so edits made through
		 * getList show up in the ListView after notifyDataSetChanged.
		 */
		private ArrayList<AlarmListItem> mItems;
		
		public AlarmAdapter(Context context, int textViewResourceId, ArrayList<AlarmListItem> items)
		{
			super(context, textViewResourceId, items);
			mItems = items;
		}
		
		ArrayList<AlarmListItem> getList() {
			if (mItems == null) mItems = new ArrayList<AlarmListItem>();
			return mItems;
		}
		
		/**
		 * Tags the view with its action code and takes it out of focus handling; a focusable child
		 * in a ListView row would take the clicks meant for the row.
		 */
		private void clickableView(View view, String tag) {
			view.setVisibility(View.VISIBLE);
			view.setTag(tag);
			view.setFocusable(false);
			view.setFocusableInTouchMode(false);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// A new row is inflated only when none is recycled. A recycled row may come from
			// either branch below, so each branch makes visible again the views the other hides.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.alarmset, null);
			}
			
			AlarmListItem item = mItems.get(position);
			String info;
			AlarmData ai = item.mAlarmData;
			
			TextView tv;
			CheckBox cb;
			Button btn;
			LinearLayout ll1;
			LinearLayout ll2;
			
			tv = (TextView)view.findViewById(R.id.alarm_time);
			TextView tv_days = (TextView)view.findViewById(R.id.alarm_days);
			TextView tv_info = (TextView)view.findViewById(R.id.alarm_info);
			cb = (CheckBox)view.findViewById(R.id.alarm_enable);
			ll1 = (LinearLayout)view.findViewById(R.id.alarm_layout1);
			ll2 = (LinearLayout)view.findViewById(R.id.alarm_layout2);
			btn = (Button)view.findViewById(R.id.new_alarm);
			if (ai != null) {
				// Показать время
				tv.setText(mBuilder.toString());
				info = Utils.convTimeToString(ai.Hour, ai.Minute, ConfigData.Mode12Hour);
				tv.setText(info);
				
				// Показать дни недели
				mBuilder.setLength(0);
				// Only bits 1 to 7 are compared. No bit set gives the once text, all of 0xFE the
				// every-day text, and exactly 0x7C (bits 2 to 6) the work-day text; any other mix
				// lists the day names.
				switch (ai.Day&WEEKDAYS_MASK) {
					case 0:
						tv_days.setText(mWeekOnce);
						break;
					case WEEKDAYS_MASK:
						tv_days.setText(mWeekAllDays);
						break;
					case WORKDAYS_MASK:
						tv_days.setText(mWeekWorkDays);
						break;
					default:
						
						// iSafe is where the current line is taken to start. Once 20 or more
						// characters follow it, the next name goes after a newline and iSafe moves
						// on by a fixed 20. With 3-character names the text is 23 characters long
						// after six names, so the seventh starts a new line.
						int iSafe = 0;
						for (int i = 0; i < 7; i++) {
							// mWeekDays[i] is the bit tested for the i-th displayed day, and
							// mWeekDayNames[i] is its label.
							if ((ai.Day&(1 << mWeekDays[i])) != 0) {
								
								int slen = mBuilder.length() - iSafe;
								if (slen > 0) {
									if (slen < 20) {
										mBuilder.append(' ');
									} else {
										mBuilder.append('\n');
										iSafe += 20;
									}
								}
								
								mBuilder.append(mWeekDayNames[i]);
							}
						}
						tv_days.setText(mBuilder.toString());
				}
				
				tv_info.setText(ai.Text);
				
				// S tags mark the parts of the row that lead to editing. Readers parse the
				// position after the letter, so S3 edits alarm 3.
				info = "S".concat(String.valueOf(position));
				clickableView(ll1, info);
				clickableView(ll2, info);
				clickableView(tv, info);
				clickableView(tv_days, info);
				clickableView(tv_info, info);
				
				info = "C".concat(String.valueOf(position));
				
				// Включен ли будильник
				clickableView(cb, info);
				// The listener is attached before setChecked, so onClickClose is raised around the
				// call. This keeps the programmatic change from being handled as a user toggle and
				// saved.
				cb.setOnCheckedChangeListener(AlarmSetActivity.this);
				try {
					onClickClose = true;
					cb.setChecked(ai.Active);
				} finally {
					onClickClose = false;
				}
				
				btn.setVisibility(View.GONE);
			} else {
				
				// The placeholder row hides the alarm views and shows only the button, tagged N
				// with its position.
				tv.setVisibility(View.GONE);
				tv_days.setVisibility(View.GONE);
				tv_info.setVisibility(View.GONE);
				cb.setVisibility(View.GONE);
				
				// --------- Кнопка новый будильник
				btn.setOnClickListener(AlarmSetActivity.this);
				// Для кнопки указываем просто N position
				info = "N".concat(String.valueOf(position));
				clickableView(btn, info);
				clickableView(ll1, info);
				btn.setText(R.string.menu_new_alarm);
			}
			
			return view;
		}
	}

	ListView mList;
	AlarmAdapter mAlarmAdapter;

	/** Дни недели */
	int[] mWeekDays;
	
	/** Наименования дней недели. (2) */
	String[] mWeekDayNames;
	
	/** Все дни. */
	String mWeekAllDays;
	
	/** Рабочие дни. */
	String mWeekWorkDays;
	
	/** Ни одного дня. */
	String mWeekOnce;
	
	/** Последняя позиция выбранного элемента */
	int mMenuPosition = -1;
	
	/** Запрос инициализации адаптера будильников. Выполняется и сбрасывается в onResume() */
	private boolean mInitRequest = true;

	/** Закрыть событие клика. При программном изменении состояния флажка события клика блокируются. */
	private boolean onClickClose = false;
	
	/**
	 * Rebuilds the adapter from scratch: one cloned AlarmData per configured alarm, then a null
	 * item for the button row. List positions therefore equal ConfigData alarm indexes. With 2
	 * alarms, positions 0 and 1 hold the alarms and position 2 holds the button.
	 */
	private void initAdapter() {
		ArrayList<AlarmListItem> al = new ArrayList<AlarmSetActivity.AlarmListItem>();
		int len = ConfigData.getAlarmCount();
		for (int i = 0; i < len; i++) {
			al.add(new AlarmListItem(ConfigData.cloneAlarm(i)));
		}
		al.add(new AlarmListItem(null));
		mAlarmAdapter = new AlarmAdapter(this, R.layout.alarmset, al);
		setListAdapter(mAlarmAdapter);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
		// Initialize configuration preferences
		Config.init(this);
		
		Calendar cl = Calendar.getInstance();
		// Day names and their bit numbers are read once, from a Calendar for the default locale,
		// and reused by every getView.
		mWeekDayNames = Config.getWeekDayNames(cl, true);
		mWeekDays = Config.getWeekDays(cl);
    	
		Resources res = getResources();
		mWeekAllDays = res.getString(R.string.week_all_days);
		mWeekWorkDays = res.getString(R.string.week_work_days);
		mWeekOnce = res.getString(R.string.week_once);
		
		// Set so that the first onResume builds the adapter.
		mInitRequest = true;
		
		// Необходим для создания popup menu
		mList = getListView();
		mList.setTextFilterEnabled(true);
		registerForContextMenu(mList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The |= operator does not short-circuit, so getChangedAlarms(true) runs on every resume.
        // The adapter is rebuilt when it is missing, when onCreate asked for it, or when that call
        // returns true.
        mInitRequest |= mAlarmAdapter == null;
        
    	// Получить информацию о будильниках
    	mInitRequest |= ConfigData.getChangedAlarms(true);
        
        if (mInitRequest) initAdapter();
        
        // Инициализация списка выполнена
        mInitRequest = false;
    }

	/** Обработчик создания контекстного меню. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Records the long-pressed position for onContextItemSelected. Only rows whose target
			// view is tagged C or S get menu items. A missing tag or a menuInfo of another type
			// throws, and the exception is only logged.
			mMenuPosition = info.position;
			if (LOGD_en) Log.d(TAG, "Context menu at index " + mMenuPosition);
			MenuInflater mi = getMenuInflater();
			String tag = (String)info.targetView.getTag();
			switch (tag.charAt(0)) {
			case 'C':
			case 'S':
				mi.inflate(R.menu.alarm_set_context, menu);
				break;
			}
		} catch (Throwable ex) {
			Log.e(TAG, "Can't create context menu", ex);
		}
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {

    	boolean handled;
    	
		if (LOGD_en) Log.d(TAG, "Select menu " + item.toString());
		
		// Each action uses mMenuPosition, which was saved when the menu opened.
		switch (item.getItemId()) {
		case R.id.delete:
			deleteItem(mMenuPosition);
			handled = true;
			break;
		case R.id.edit:
			startEdit(mMenuPosition);
			handled = true;
			break;
		case R.id.new_alarm:
			newAlarm();
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
	
		return handled;
	}
    
	@Override
	public void onContextMenuClosed(Menu menu) {
		// -1 marks that no context menu is open.
		mMenuPosition = -1;
		super.onContextMenuClosed(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		int index;
		int type;
		
		// resultCode is not checked, because AlarmTimeSetActivity returns RESULT_CANCELED and
		// reports the outcome in the type extra. TYPE_OK replaces the item with a fresh clone of
		// the saved alarm, and TYPE_DELETE removes it, so later positions shift down by one. A
		// cancel or a missing index only refreshes the list.
		if (data != null && mAlarmAdapter != null) {
			index = data.getIntExtra("index", -1);
			type = data.getIntExtra("type", AlarmTimeSetActivity.TYPE_CANCEL);
			if (index >= 0) {
				switch (type) {
				case AlarmTimeSetActivity.TYPE_OK:
					// Сбросить информацию о будильнике
					mAlarmAdapter.getList().set(index, new AlarmListItem(ConfigData.cloneAlarm(index)));
					// Получить информацию о будильниках
					ConfigData.getChangedAlarms(true);
					break;
				case AlarmTimeSetActivity.TYPE_DELETE:
					mAlarmAdapter.getList().remove(index);
					// Получить информацию о будильниках
					ConfigData.getChangedAlarms(true);
					break;
				}
			}
			mAlarmAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The list position doubles as the ConfigData alarm index, since initAdapter builds the list
	 * in that order. onActivityResult does not check request code 0.
	 */
	protected final void startEdit(int index) {

		if (LOGD_en) Log.d(TAG, "Start edit " + index);
		
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		
		Intent intent = new Intent(this, AlarmTimeSetActivity.class);
		intent.putExtras(bundle);
		
		this.startActivityForResult(intent, 0);
	}
	
	protected final void deleteItem(int position) {
		
		if (LOGD_en) Log.d(TAG, "Delete item " + position);
		
		ArrayList<AlarmListItem> items = mAlarmAdapter.getList();
		// The last real alarm sits at size minus 2, because the final item is the button row. With
		// 3 alarms the size is 4 and imax is 2, so position 3 is refused. The list item and the
		// ConfigData alarm are removed at the same position, which keeps the two aligned.
		int imax = items.size() - 2;
		if (position <= imax) {
			items.remove(position);
			ConfigData.deleteAlarm(this, position);
			mAlarmAdapter.notifyDataSetChanged();
		} else {
			Log.e(TAG, "Can't delete intem " + position + " invalid index max(" + imax + ")");
		}
	}
	
	/**
	 * Добавить новый будильник.
	 */
	protected final void newAlarm() {
		
		// The clock dialog opens preset to the current time, and nothing is stored unless it
		// reports result 1.
		CClockDialog dg = CClockDialog.show(this);
		Calendar cl = Calendar.getInstance();
		dg.setTime(cl.get(Calendar.HOUR_OF_DAY), cl.get(Calendar.MINUTE));
		dg.setResultInterface(new CClockDialog.ResultInterface() {
			
			@Override
			public void onResult(int result, int hour, int minute) {
				if (LOGD_en) Log.d(TAG, "newAlarm result=" + result + " hour=" + hour + " minute=" + minute);
				// 1 - время подтверждено
				if (result == 1) {
					// ConfigData.newAlarm supplies the index of the new slot. items.set overwrites
					// the entry at that index, which is the null button row when the index equals
					// the previous alarm count. add then puts a fresh button row back at the end.
					int index = ConfigData.newAlarm();
					ArrayList<AlarmListItem> items = mAlarmAdapter.getList();
					AlarmData ai = setNewAlarm(AlarmSetActivity.this, index, hour, minute);
					items.set(index, new AlarmListItem(ai));
					items.add(new AlarmListItem(null));
					mAlarmAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Fills a clone of alarm alarmIndex with the chosen time and the default sound. Its
	 * description is the alarm_created_time string followed by the current date and time, in the
	 * device's date and time formats. The clone is saved with changeAlarm and returned for the
	 * list. Being static, it needs only a Context.
	 */
	public final static AlarmData setNewAlarm(Context context, int alarmIndex, int hour, int minute) {
		
		AlarmData ai = ConfigData.cloneAlarm(alarmIndex);
		ai.Hour = hour;
		ai.Minute = minute;
		DateFormat fdate = android.text.format.DateFormat.getDateFormat(context);
		DateFormat ftime = android.text.format.DateFormat.getTimeFormat(context);
		Date cur = Calendar.getInstance().getTime();
		ai.Text = new StringBuilder(context.getResources().getString(R.string.alarm_created_time))
				.append(' ')
				.append(fdate.format(cur))
				.append(' ')
				.append(ftime.format(cur))
				.toString();
		ai.Sound.defaultSound(context);
		ConfigData.changeAlarm(context, alarmIndex, ai);
		return ai;
	}

	/**
	 * Нажатие кнопок в списке.
	 */
	@Override
    public void onClick(View v) {
		onClick(v, false);
    }
    
    private final void onClick(View v, boolean longClick) {
    	
    	// Skipped while getView sets the checkbox state itself.
    	if (!onClickClose) {
    		ArrayList<AlarmListItem> al = mAlarmAdapter.getList();
    		
    		// Обе кнопки
    		String tag = (String)v.getTag();
    		
    		int index = -1;
    		// The text after the letter is the position, so tag C4 gives index 4. A one-letter tag
    		// leaves index at -1.
    		if (tag.length() > 1) index = Integer.parseInt(tag.substring(1));
    		// With longClick true the switch gets 0, which matches no case.
    		switch (longClick ? 0 : (int)tag.charAt(0)) {
    		case 'N':
    			// Создание нового будильника
    			newAlarm();
    			break;
    		case 'C':
    			CheckBox cb = (CheckBox)v;
    			// The adapter's copy has its Active flag updated in place, and that same object is
    			// saved, so the list and ConfigData agree without a reload. A placeholder row,
    			// which has null data, raises Trap carrying the tag, index and list size.
    			AlarmData ai = al.get(index).mAlarmData;
    			if (cb == null || ai == null) {
    				throw new Trap("1:" + ai + "," + tag + "," + index + "," + al.size());
    			}
    			if (LOGD_en) Log.d(TAG, "Check Alarm at index " + index + " check=" + cb.isChecked());
    			ai.Active = cb.isChecked();
    			ConfigData.changeAlarm(this, index, ai);
    			mAlarmAdapter.notifyDataSetChanged();
    			break;
    		case 'S':
    			// Редактирование будильника
    			startEdit(index);
    			break;
    		}
    	}
    }
        
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every checkbox change, whether by the user or by code, arrives here. The onClickClose
		// check in onClick filters out the changes made by code.
		onClick(buttonView);
	}
	
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row taps are decoded from the tag of the row view v, the same way as button clicks.
		onClick(v, false);
	}
    
    /**
     * Bits 2 to 6 of AlarmData.Day.
     */
    public static final int WORKDAYS_MASK = 0x7C;
    /**
     * Bits 1 to 7, so bit 0 of Day plays no part in the switch in getView.
     */
    public static final int WEEKDAYS_MASK = 0xFE;
}
