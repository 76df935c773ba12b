-- Tables of the slrad permission service (PermissionPlugin).
-- tbl_slrad_auth.utype: '1' when uid is a user, '2' when it is a role.
-- tbl_slrad_perm_res: the permission tree; its top entries have parent_id ''.
CREATE TABLE IF NOT EXISTS tbl_slrad_user (
  user_id VARCHAR(64) NOT NULL PRIMARY KEY,
  username VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS tbl_slrad_role (
  role_id VARCHAR(64) NOT NULL PRIMARY KEY,
  role_name VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS tbl_slrad_user_role (
  user_id VARCHAR(64) NOT NULL,
  role_id VARCHAR(64) NOT NULL,
  PRIMARY KEY (user_id, role_id)
);
CREATE TABLE IF NOT EXISTS tbl_slrad_auth (
  uid VARCHAR(64) NOT NULL,
  utype VARCHAR(1) NOT NULL,
  pid VARCHAR(64) NOT NULL,
  PRIMARY KEY (uid, utype, pid)
);
CREATE TABLE IF NOT EXISTS tbl_slrad_perm_res (
  pid VARCHAR(64) NOT NULL PRIMARY KEY,
  parent_id VARCHAR(64) NOT NULL,
  explain VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS tbl_slrad_perm_map (
  service_view VARCHAR(200) NOT NULL,
  pid VARCHAR(64) NOT NULL,
  PRIMARY KEY (service_view, pid)
);
