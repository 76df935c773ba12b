/*
 * Permission service for the plugin tests, giving PermissionPlugin the connection held in main.
 */
package com.galdetia.slrad.test;

import com.galdetia.slrad.plugin.PermissionPlugin;

import java.sql.Connection;

public class Perm extends PermissionPlugin {
	public Connection main;

	@Override
	public Connection getConnection() {
		return main;
	}
}
