/*
 * Turns a list of LogEntry objects into log_entry_item rows. Each row shows a formatted timestamp
 * and a one-line sentence built from the entry's source, user, command and response. getView
 * reuses a recycled row when the list supplies one and inflates a new one otherwise.
 */
package com.raldedex.dl643.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldedex.dl643.R;
import com.raldedex.dl643.model.LogEntry;

import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogEntriesAdapter extends ArrayAdapter<LogEntry> {
	
	private LayoutInflater inflater;
	private DateTimeFormatter formatter;

	
	public LogEntriesAdapter(Activity context, ArrayList<LogEntry> objects) {
		super(context, R.layout.log_entry_item, objects);
		inflater = LayoutInflater.from(context);
		// The pattern gives a two-digit month, day and year, then 12-hour time with AM/PM.
		// withZone returns a new formatter, so the result must be reassigned. The default zone is
		// read once, when the adapter is built.
		formatter = DateTimeFormat.forPattern("MM/dd/yy h:mm a");	
		formatter = formatter.withZone(DateTimeZone.getDefault() );

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.log_entry_item, null);
		}
		
		LogEntry entry = this.getItem(position);
		
		// Construct Date String
		String date = formatter.print(entry.getDateTime());
				
		// Construct Entry String
		String strEntry = "";
		// Panel-sourced entries begin with "Alarm"; any other source begins with the user name.
		// For user "u1", a command whose toString is ARM and a response OK, the row reads "u1 sent
		// ARM.(OK)", with no space before the parenthesis.
		if (entry.getCommandSource() == LogEntry.CommandSource.Panel) {
			strEntry += "Alarm "; 
		} else {
			strEntry += entry.getUserName() + " ";
		}
		strEntry += "sent ";
		strEntry += entry.getCommand().toString() + ".";
		strEntry += "(" + entry.getCommandResponse().toString() + ")";
		
		TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
		tvDate.setText(date);

		TextView tvEntry = (TextView) convertView.findViewById(R.id.tvEntry);
		tvEntry.setText(strEntry);		
		
		return convertView;
	}
	

}
