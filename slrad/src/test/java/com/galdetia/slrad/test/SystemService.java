package com.galdetia.slrad.test;

import com.galdetia.slrad.web.WebContext;

/** The system service of the tests' broker: it only keeps its state. */
public class SystemService {
	private static String state = "created";

	public void start() {
		state = "started";
	}

	public void stop() {
		state = "stopped";
	}

	public void state() {
		WebContext.setRespMsg(true, state);
	}
}
