/*
 * Keeps the shared application state: the alarm panels keyed by uuid, the selected panel, and the
 * login and device data that survive restarts in SharedPreferences. The constructor loads the
 * stored fields, and loginSuccess, logoutSuccess and the setters write all of them back through
 * persist. Panel updates are checked against the stored panels with AlarmPanel.equals, and
 * listeners are told only when something changed. Login and logout notify the listeners every
 * time, calling them in the order they registered.
 */
package com.raldedex.dl643.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The primary storage for this application. This class maintains the state of all the application
 * data and also notifies any registered listeners when the application data changes.
 * 
 * Listeners are added and removed using <i>addListener</i> and <i>removeListener</i>.
 * Listeners are notified of changes to the model using the <i>ModelListener</i> interface.
 */
public class Model {
	/**
	 * The constructor and persist both use this file name, so changing it loses every stored
	 * value.
	 */
	private static String					PREFS	= "Dl640Prefs";

	private Context							context;
	private ArrayList<ModelListener>		listeners;
	private HashMap<String, AlarmPanel>		panels;
	/**
	 * An empty string means that no panel is selected.
	 */
	private String							selectedPanelUuid;

	private String							sessionId;
	private String							deviceId;
	private boolean							isDeviceValid;
	private boolean							isLoggedIn;
	private String							username;
	private String							password;
	private boolean							disableAutoLogin;

	public Model(Context context) {
		this.context = context;

		listeners = new ArrayList<ModelListener>();

		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		isDeviceValid = prefs.getBoolean("isDeviceValid", false);
		// Each string value falls back to "" when nothing has been stored yet.
		sessionId = prefs.getString("sessionId", "");
		deviceId = prefs.getString("deviceId", "");
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		disableAutoLogin = prefs.getBoolean("disableAutoLogin", false);

		panels = new HashMap<String, AlarmPanel>();
		// The login state is never persisted, so each new Model starts logged out, even when a
		// username and password are stored.
		isLoggedIn = false;
		selectedPanelUuid = "";
	}

	public void addListener(ModelListener listener) {
		// A listener that is already registered is not added again, so it gets one call per
		// notification.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ModelListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	private void notifyPanelsUpdate() {
		for (final ModelListener listener : listeners) {
			listener.panelsUpdated();
		}
	}

	private void notifyLoginSuccess() {
		for (final ModelListener listener : listeners) {
			listener.userLoggedIn();
		}
	}

	private void notifyLogoutSuccess() {
		for (final ModelListener listener : listeners) {
			listener.userLoggedOut();
		}
	}

	public void updatePanel(AlarmPanel panel) {
		if (panels.containsKey(panel.getUuid())) {
			final AlarmPanel oldPanel = panels.get(panel.getUuid());
			// When the new panel equals the stored one, the method returns before notifying
			// anyone.
			if (oldPanel.equals(panel)) {
				return;
			}
		}
		panels.put(panel.getUuid(), panel);
		notifyPanelsUpdate();
	}

	public ArrayList<AlarmPanel> getPanels() {
		final ArrayList<AlarmPanel> result = new ArrayList<AlarmPanel>();
		for (final String k : panels.keySet()) {
			final AlarmPanel next = panels.get(k);
			result.add(next);
		}

		// Sorts by uuid in descending order, so the uuids "a" and "b" come back as b, a. The
		// caller gets a new list, so changing it does not change the map.
		Collections.sort(result, new Comparator<AlarmPanel>() {
			@Override
			public int compare(AlarmPanel lhs, AlarmPanel rhs) {
				return rhs.getUuid().compareTo(lhs.getUuid());
			}
		});

		return result;
	}

	public void updatePanels(List<AlarmPanel> newPanels) {
		boolean update = false;

		// A size difference forces a notification. Panels missing from newPanels are removed from
		// the map.
		if (newPanels.size() != panels.size()) {
			update = true;
		}

		final ArrayList<String> uuids = new ArrayList<String>();
		for (final AlarmPanel newPanel : newPanels) {
			uuids.add(newPanel.getUuid());
			final AlarmPanel oldPanel = panels.get(newPanel.getUuid());
			if (oldPanel != null) {
				if (!oldPanel.equals(newPanel)) {
					update = true;
					panels.put(newPanel.getUuid(), newPanel);
				}
			} else {
				update = true;
				panels.put(newPanel.getUuid(), newPanel);
			}
		}
		// Removes every stored panel whose uuid is not in newPanels. For example, with {A, B}
		// stored and [A] passed in, the sizes differ, so listeners are notified and B is dropped.
		panels.keySet().retainAll(uuids);

		if (update) {
			notifyPanelsUpdate();
		}
	}

	public void setSelectedPanel(String uuid) {
		selectedPanelUuid = uuid;
	}

	public AlarmPanel getSelectedPanel() {
		// Returns null when nothing is selected, and also when the selected uuid is not in the
		// map, for example after that panel was removed or after logout.
		return selectedPanelUuid.equals("") ? null : panels.get(selectedPanelUuid);
	}

	public void loginSuccess(String username, String password, String sessionId,
			boolean isDeviceValid) {
		this.isLoggedIn = true;
		this.username = username;
		this.password = password;
		this.sessionId = sessionId;
		this.isDeviceValid = isDeviceValid;

		// The values are saved before listeners run, so a listener that reads the stored values
		// sees the new ones.
		persist();
		notifyLoginSuccess();
	}

	/**
	 * Clears the credentials and the panels but keeps sessionId, deviceId and isDeviceValid.
	 * Listeners get only userLoggedOut, not panelsUpdated.
	 */
	public void logoutSuccess() {
		this.isLoggedIn = false;
		username = "";
		password = "";
		panels.clear();

		persist();
		notifyLogoutSuccess();
	}

	private void persist() {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();

		edit.putBoolean("isDeviceValid", isDeviceValid);
		edit.putString("sessionId", sessionId);
		edit.putString("deviceId", deviceId);
		edit.putString("username", username);
		edit.putString("password", password);
		edit.putBoolean("disableAutoLogin", disableAutoLogin);

		// commit writes to storage before it returns, so every persisted field is saved at once.
		edit.commit();
	}

	/**
	 * The currently selected panel's uuid.
	 */
	public String getSelectedPanelUuid() {
		return selectedPanelUuid;
	}

	public boolean isDeviceValid() {
		return isDeviceValid;
	}

	public void setDeviceValid(boolean isDeviceValid) {
		this.isDeviceValid = isDeviceValid;
		// Every setter for a stored field saves all the fields immediately.
		persist();
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		persist();
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isDisableAutoLogin() {
		return disableAutoLogin;
	}

	public void setDisableAutoLogin(boolean disableAutoLogin) {
		this.disableAutoLogin = disableAutoLogin;
		persist();
	}

	/**
	 * Interface implemented by objects wanting to listen for updates to the Model.
	 */
	public interface ModelListener {
		public void panelsUpdated();

		public void userLoggedIn();

		public void userLoggedOut();
	}
}
