package com.galdetia.slrad.test;

import com.galdetia.slrad.web.BrokerServlet;
import com.galdetia.slrad.web.UserPermission;

/**
 * The tests' broker: services come from this package; a test class may turn the login on
 * before it starts the server.
 */
public class TestBroker extends BrokerServlet {
	private static final long serialVersionUID = 1L;
	public static boolean needLoginFirst = false;
	public static Class<? extends UserPermission> permissionService;

	@Override
	public void config() {
		config.setServicePackage("com.galdetia.slrad.test");
		config.setLoginUrl("/login.html");
		config.setNeedLoginFirst(needLoginFirst);
		config.setPermissionService(permissionService);
		config.setSystemService(SystemService.class);
	}
}
