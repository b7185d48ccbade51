package com.mc.stubs;

import java.io.File;

import com.mc.common.Log;

/**
 * Stand-in for the servers the client talks to, which can't be had here: the access server (sign-in,
 * data, projects, results, schedules, applications) with its AFS file service, the ensemble servers
 * that command the phones, and the web-test service that drives a phone's browser. It is a plain
 * program for trying and testing the client on loopback: it answers from the state that its data
 * folder and the client's own requests build up, and commands no real phone.
 * 
 * Usage: StandIn [--data folder] [--access-port n] [--ensemble-port n] [--web-port n]
 * (defaults: stubs/data, 31590, 31591, 31592).
 */
public class StandIn {

	public static final int DEFAULT_ACCESS_PORT = 31590;
	public static final int DEFAULT_ENSEMBLE_PORT = 31591;
	public static final int DEFAULT_WEB_PORT = 31592;

	private final DataFolder data;
	private final AccessRole access;
	private final EnsembleRole ensemble;
	private final WebTestRole web;

	/**
	 * Starts every role; a port of 0 takes any free port
	 */
	public StandIn(File dataFolder, int accessPort, int ensemblePort, int webPort) throws Exception {
		data = new DataFolder(dataFolder);
		ensemble = new EnsembleRole(this, ensemblePort);
		web = new WebTestRole(this, webPort);
		access = new AccessRole(this, accessPort);
	}

	public DataFolder getData() {
		return data;
	}

	public AccessRole getAccess() {
		return access;
	}

	public EnsembleRole getEnsemble() {
		return ensemble;
	}

	public WebTestRole getWeb() {
		return web;
	}

	public void shutdown() {
		access.shutdown();
		ensemble.shutdown();
		web.shutdown();
	}

	public static void main(String[] args) throws Exception {
		File dataFolder = new File("stubs/data");
		int accessPort = DEFAULT_ACCESS_PORT;
		int ensemblePort = DEFAULT_ENSEMBLE_PORT;
		int webPort = DEFAULT_WEB_PORT;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--data".equals(args[i]))
				dataFolder = new File(args[i + 1]);
			else if ("--access-port".equals(args[i]))
				accessPort = Integer.parseInt(args[i + 1]);
			else if ("--ensemble-port".equals(args[i]))
				ensemblePort = Integer.parseInt(args[i + 1]);
			else if ("--web-port".equals(args[i]))
				webPort = Integer.parseInt(args[i + 1]);
			else
				throw new IllegalArgumentException("Unknown option " + args[i]);
		}
		StandIn standIn = new StandIn(dataFolder, accessPort, ensemblePort, webPort);
		Log.info("Stand-in started: access " + standIn.access.getPort() + ", ensemble " + standIn.ensemble.getPort()
				+ ", web-test " + standIn.web.getPort() + ", data " + dataFolder.getAbsolutePath());
	}
}
