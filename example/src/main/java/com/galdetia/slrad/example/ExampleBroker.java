package com.galdetia.slrad.example;

import com.galdetia.slrad.example.service.Permission;
import com.galdetia.slrad.web.BrokerServlet;

/**
 * The example's broker: services come from com.galdetia.slrad.example.service; no login is
 * required, as the example has no login page.
 */
public class ExampleBroker extends BrokerServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void config() {
		config.setServicePackage("com.galdetia.slrad.example.service");
		config.setLoginUrl("/login.html");
		config.setPermissionService(Permission.class);
		config.setNeedLoginFirst(false);
	}
}
