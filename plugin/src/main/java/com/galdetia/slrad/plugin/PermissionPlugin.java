/*
 * Answers permission questions for users from database tables, and serves the request actions that
 * list and grant permissions, users and roles. A grant row in tbl_slrad_auth holds a pid and a
 * uid, and its utype says how to read the uid: '1' means a user id, and '2' means a role id, which
 * reaches users through tbl_slrad_user_role. The check methods run bound SQL through query. The
 * action methods read params and leave their reply through WebContext or through the Dataset,
 * Treeset and DataAccess helpers. Subclasses supply the Connection, and params must be set before
 * any action method runs.
 */
package com.galdetia.slrad.plugin;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.data.DataAccess;
import com.galdetia.slrad.data.Dataset;
import com.galdetia.slrad.data.Treeset;
import com.galdetia.slrad.web.UserPermission;
import com.galdetia.slrad.web.WebContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class PermissionPlugin implements UserPermission {

	/**
	 * Request parameters read by the action methods; grantUserAuths also renames an entry and adds
	 * one.
	 */
	public Params params;
	
	/**
	 * Called for each query or helper; query closes its statement and result set but leaves this
	 * connection open.
	 */
	public abstract Connection getConnection();
	
	// Runs a query with bound string parameters and returns its rows
	private ArrayList<Object[]> query(String sql, String... args) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConnection().prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				// Every argument is bound as a string, and a null argument becomes the text "null"
				// through String.valueOf.
				ps.setString(i + 1, String.valueOf(args[i]));
			}
			rs = ps.executeQuery();
			int cols = rs.getMetaData().getColumnCount();
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[cols];
				for (int c = 0; c < cols; c++) {
					row[c] = rs.getObject(c + 1);
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			// SQL errors surface as an unchecked IllegalStateException, so the public check
			// methods declare no checked exceptions.
			throw new IllegalStateException(e);
		} finally {
			// Closing runs in finally even after a failure, and errors while closing are dropped
			// so they cannot replace the original exception.
			try { if (rs != null) rs.close(); } catch (SQLException e) { }
			try { if (ps != null) ps.close(); } catch (SQLException e) { }
		}
	}
	
	public Set<String> getPermissionList(String userid) {
		// The same userid fills both placeholders: once for direct user grants and once for grants
		// to any role the user holds.
		ArrayList<Object[]> datas = query(new StringBuilder("SELECT pid FROM tbl_slrad_auth WHERE ")
				.append("(uid=? AND utype='1') ")
				.append("OR (utype='2' AND uid IN ")
				.append("(SELECT role_id FROM tbl_slrad_user_role WHERE user_id=?))")
				.toString(), userid, userid);
		
		// A set, so a pid granted both directly and through a role appears once.
		HashSet<String> perms = new HashSet<String>();
		for (Object[] row : datas) {
			perms.add(String.valueOf(row[0]));
		}
		return perms;
	}
	
	/**
	 * Maps each service view to the sorted pids attached to it; duplicate rows keep duplicate
	 * pids.
	 */
	public Map<String, String[]> getPermissionTable() {
		Dataset da = new Dataset(getConnection());
		da.setAutoAppendWhere(false);
		da.setEnablePaging(false);
		
		ArrayList<Object[]> datas = da.list("SELECT service_view,pid FROM tbl_slrad_perm_map");
		
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (Object[] row : datas) {
			String sv = String.valueOf(row[0]);
			String pid = String.valueOf(row[1]);
			
			String[] pids = map.get(sv);
			if (pids == null) {
				pids = new String[1];
			} else {
				// The array grows by one per row: rows (v1,p2),(v1,p1) give [p2], then [p2,p1],
				// which is sorted below to [p1,p2].
				pids = Arrays.copyOf(pids, pids.length + 1);
			}
			pids[pids.length - 1] = pid;
			map.put(sv, pids);
		}
		
		for (String sv : map.keySet()) {
			// Sorting compares strings, so "10" comes before "9".
			Arrays.sort(map.get(sv));
		}
		
		return map;
	}
	
	/**
	 * Returns the service views of permissions whose parent_id is pid and which the user holds
	 * directly or through a role; the arguments bind pid first, then userid twice.
	 */
	public Set<String> getServiceViewList(String userid, String pid) {
		ArrayList<Object[]> datas = query(new StringBuilder("SELECT service_view FROM tbl_slrad_perm_map WHERE pid IN (")
				.append("SELECT pr.pid FROM tbl_slrad_perm_res AS pr,tbl_slrad_auth AS au ").append("WHERE pr.pid=au.pid AND parent_id=? ")
				.append("AND ((uid=? and utype='1') ")
				.append("OR (utype='2' AND uid IN (SELECT role_id FROM tbl_slrad_user_role WHERE user_id=?))))")
				.toString(), pid, userid, userid);
		
		HashSet<String> services = new HashSet<String>();
		for (Object[] row : datas) {
			services.add(String.valueOf(row[0]));
		}
		return services;
	}
	
	/**
	 * True as soon as any one of pids is granted to the user, directly or through a role.
	 */
	public boolean hasPermission(String userid, String[] pids) {
		StringBuffer pidString = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		// A null or empty pids still yields one placeholder, bound to an empty string, so the IN
		// list always has an entry.
		if (pids == null || pids.length == 0) {
			pidString.append(",?");
			args.add("");
		} else {
			for (String pid : pids) {
				pidString.append(",?");
				args.add(pid);
			}
		}
		// Arguments follow placeholder order: all pids first, then userid for the direct branch
		// and for the role branch.
		args.add(userid);
		args.add(userid);
		
		// substring(1) drops the leading comma, turning ",?,?" into "?,?".
		ArrayList<Object[]> priv = query(new StringBuilder("SELECT * FROM tbl_slrad_auth WHERE pid IN (")
				.append(pidString.substring(1)).append(")")
				.append(" AND ((uid=? AND utype='1') OR (utype='2' AND uid IN ")
				.append("(SELECT role_id FROM tbl_slrad_user_role WHERE user_id=?)))")
				.toString(), args.toArray(new String[0]));
		
		if (!priv.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds the tree from tbl_slrad_perm_res, linking pid to parent_id and labelling nodes with
	 * explain, then writes it as the response.
	 */
	public void getPermissionTree() {
		Treeset ts = new Treeset(getConnection(), "tbl_slrad_perm_res", "pid", "parent_id", "explain");
		ts.getTree();
		ts.respMsg();
	}
	
	/**
	 * Replies with the pids granted to user_id or to role_id, or with a failure message when
	 * neither is given.
	 */
	public void getUserAuths() {
		if (params.isBlankOrNull("user_id") && params.isBlankOrNull("role_id")) {
			WebContext.setRespMsg(false, "请求参数中不存在user_id或role_id，请检查设置");
			return;
		}
		
		String userid = params.getString("user_id");
		String roleid = params.getString("role_id");
		
		String sql = "SELECT pid FROM tbl_slrad_auth WHERE uid=? AND utype='1'";
		String uid = userid;
		// When both ids are present, role_id wins and the role's grants (utype '2') are listed.
		if (roleid!=null && !roleid.isEmpty()) {
			sql = "SELECT pid FROM tbl_slrad_auth WHERE uid=? AND utype='2'";
			uid = roleid;
		}
		
		ArrayList<Object[]> datas = query(sql, uid);
		
		ArrayList<String> auths = new ArrayList<String>();
		for (Object[] row : datas) {
			auths.add(String.valueOf(row[0]));
		}
		
		RespMsg resp = new RespMsg();
		resp.setDataObject(auths);
		WebContext.setRespMsg(resp);
	}
	
	/**
	 * Replaces all grants of one user or role with the pid values in params.
	 */
	public void grantUserAuths() {
		if (!params.isBlankOrNull("user_id")) {
			// Here user_id takes precedence over role_id; renaming it to uid and setting utype
			// lets the ${uid} and ${utype} placeholders below select the grant rows.
			params.rename("user_id", "uid");
			params.set("utype", "1");
		} else if (!params.isBlankOrNull("role_id")) {
			params.rename("role_id", "uid");
			params.set("utype", "2");
		} else {
			WebContext.setRespMsg(false, "请求参数中不存在user_id或role_id，请检查设置");
			return;
		}
		
		DataAccess da = new DataAccess(getConnection(), "tbl_slrad_auth");
		// Old grants are deleted before the append, so the call replaces grants rather than adding
		// to them; one row is appended per pid value.
		da.deleteByCondition("uid=${uid} AND utype=${utype}");
		da.setMultitermSize(params.getValues("pid").length);
		da.append();
		da.respMsg();
	}
	
	public void getUsers() {
		Dataset ds = new Dataset(getConnection());
		ds.setAutoAppendWhere(false);
		ds.setEnablePaging(false);
		ds.list("SELECT user_id,username FROM tbl_slrad_user");
		ds.toOptionRespMsg();
	}
	
	public void getRoles() {
		Dataset ds = new Dataset(getConnection());
		ds.setAutoAppendWhere(false);
		ds.setEnablePaging(false);
		ds.list("SELECT role_id,role_name FROM tbl_slrad_role");
		ds.toOptionRespMsg();
	}
	
	/**
	 * Lists as options the roles held by the user_id parameter.
	 */
	public void getRolesByUser() {
		Dataset ds = new Dataset(getConnection());
		ds.setAutoAppendWhere(false);
		ds.setEnablePaging(false);
		ds.list("SELECT r.role_id,r.role_name FROM tbl_slrad_role AS r,tbl_slrad_user_role AS ur "
				+ "WHERE r.role_id=ur.role_id AND ur.user_id=${user_id}");
		ds.toOptionRespMsg();
	}
	
	/**
	 * Replaces every role of user_id with the role_id values; deleting first leaves no old links
	 * behind.
	 */
	public void grantUserRoles() {
		DataAccess da = new DataAccess(getConnection(), "tbl_slrad_user_role");
		da.deleteByCondition("user_id=${user_id}");
		da.setMultitermSize(params.length("role_id"));
		da.append();
		da.respMsg();
	}
	
	public void getUsersByRole() {
		Dataset ds = new Dataset(getConnection());
		ds.setAutoAppendWhere(false);
		ds.setEnablePaging(false);
		ds.list("SELECT u.user_id,u.username FROM tbl_slrad_user AS u,tbl_slrad_user_role AS ur "
				+ "WHERE u.user_id=ur.user_id AND ur.role_id=${role_id}");
		ds.toOptionRespMsg();
	}
	
	/**
	 * Replaces every user of role_id with the user_id values, the mirror of grantUserRoles.
	 */
	public void grantRoleUsers() {
		DataAccess da = new DataAccess(getConnection(), "tbl_slrad_user_role");
		da.deleteByCondition("role_id=${role_id}");
		da.setMultitermSize(params.length("user_id"));
		da.append();
		da.respMsg();
	}
	
}
