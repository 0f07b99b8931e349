package com.raldedex.dl643.app;

import android.app.Application;

import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * The application object for the dl643 application. This class allows for some logic to be
 * performed once during application creation.
 * 
 * This is also the object that stores all of the implementation objects for the application:
 * Model and Server
 */
public class DL643Application extends Application {
	private Model	model;
	private Server	server;

	@Override
	public void onCreate() {
		// Must run first so the application is fully set up before any of the objects below use
		// it.
		super.onCreate();

		// Initialised before Model and Server are built, so Joda-Time types are ready before
		// either can create them.
		JodaTimeAndroid.init(this);

		// Volley must be set up before Server exists; until then MyVolley's getters throw
		// IllegalStateException.
		init();

		model = new Model(this);
		// Server is handed the model, so the model has to be created first.
		server = new Server(model);
	}

	private void init() {
		MyVolley.init(this);
	}

	public Model getModel() {
		return model;
	}

	public Server getServer() {
		return server;
	}
}
