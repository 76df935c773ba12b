package com.galdetia.slrad.test;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.web.WebContext;

/** Sets the session's user; without user_id it logs the user out. */
public class Login {
	public Params params;

	public void in() {
		WebContext.setCurrentUserId(params.getString("user_id"));
	}
}
