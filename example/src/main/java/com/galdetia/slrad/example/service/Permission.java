package com.galdetia.slrad.example.service;

import com.galdetia.slrad.plugin.PermissionPlugin;

import java.sql.Connection;

/**
 * The permission service over the pool 'main', which the broker injects.
 */
public class Permission extends PermissionPlugin {
	public Connection main;

	@Override
	public Connection getConnection() {
		return main;
	}
}
