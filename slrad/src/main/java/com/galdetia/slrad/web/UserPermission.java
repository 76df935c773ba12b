package com.galdetia.slrad.web;

import java.util.Map;
import java.util.Set;

/**
 * Contract for permission queries keyed by a user id; implementations decide how the table and
 * sets are built.
 */
public interface UserPermission {
    Map<String, String[]> getPermissionTable();

    boolean hasPermission(String userId, String[] permissionIds);

    Set<String> getServiceViewList(String userId, String service);

    Set<String> getPermissionList(String userId);
}
