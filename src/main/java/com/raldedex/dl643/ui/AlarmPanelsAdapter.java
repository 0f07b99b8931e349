/*
 * Turns each alarm panel into a list row that shows its name, status text and icon, with a spinner
 * while a response is pending.
 */
package com.raldedex.dl643.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldedex.dl643.R;
import com.raldedex.dl643.model.AlarmPanel;

import java.util.ArrayList;

public class AlarmPanelsAdapter extends ArrayAdapter<AlarmPanel> {
	
	 private LayoutInflater inflater;
	 
	 public AlarmPanelsAdapter(Activity activityContext, ArrayList<AlarmPanel> panels) {
	  super(activityContext, R.layout.alarm_panel_item, panels);
	  
	  inflater = LayoutInflater.from(activityContext);
	  
	 }
	 

	 @Override
	 public View getView(int position, View thisView, ViewGroup parent) {
	  
	  // A recycled row is reused, and a row is inflated only when none is offered. Every field is
	  // set below, so nothing from the old panel remains.
	  if (thisView == null) {
	   thisView = inflater.inflate(R.layout.alarm_panel_item, null);
	  }

	  AlarmPanel panel = getItem(position);

	  ImageView imageStatus = (ImageView) thisView.findViewById(R.id.ivAlarmStatus);
	  TextView textStatus = (TextView) thisView.findViewById(R.id.tvAlarmStatus);
	  TextView alarmName = (TextView) thisView.findViewById(R.id.tvAlarmName);
	  ProgressBar progressBar = (ProgressBar) thisView.findViewById(R.id.progressBar);

	  // Visibility is set in both cases because a recycled row may still show the spinner of a
	  // pending panel.
	  if (panel.getResponseStatus() == AlarmPanel.ResponseStatus.Pending) {
		  progressBar.setVisibility(View.VISIBLE);
	  }
	  else {
		  progressBar.setVisibility(View.INVISIBLE);
	  }
	  alarmName.setText(panel.getName());
	  // Prefixes the status text; for example, if getStatusText returns Armed, the row shows
	  // "System Armed".
	  textStatus.setText("System "+panel.getStatusText());
	  imageStatus.setImageDrawable(panel.getIcon(getContext()));

	  return thisView;
	 }
}
