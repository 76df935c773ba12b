-- u1 holds 'users' and 'admin' through the role admin, u2 holds 'roles' itself, u3 and u4 hold nothing.
CREATE TABLE IF NOT EXISTS fruit (id INT PRIMARY KEY, name VARCHAR(20));
MERGE INTO tbl_slrad_user KEY (user_id) VALUES ('u1', 'Alice'), ('u2', 'Bob'), ('u3', 'Carol'), ('u4', 'Dan');
MERGE INTO tbl_slrad_role KEY (role_id) VALUES ('admin', 'Administrators'), ('guest', 'Guests');
MERGE INTO tbl_slrad_perm_res KEY (pid) VALUES ('sys', '', 'System'), ('users', 'sys', 'Users'), ('roles', 'sys', 'Roles'),
  ('admin', '', 'Administration');
MERGE INTO tbl_slrad_perm_map KEY (service_view, pid) VALUES ('Login.in', 'default'), ('Perm.getUsers', 'users'),
  ('Perm.getRoles', 'roles'), ('/secret.txt', 'roles'), ('Perm.getPermissionTree', 'admin'), ('Perm.getUserAuths', 'admin'),
  ('Perm.grantUserAuths', 'admin'), ('Perm.getRolesByUser', 'admin'), ('Perm.grantUserRoles', 'admin'),
  ('Perm.getUsersByRole', 'admin'), ('Perm.grantRoleUsers', 'admin');
INSERT INTO tbl_slrad_user_role SELECT * FROM (VALUES ('u1', 'admin')) AS v(a, b) WHERE NOT EXISTS (SELECT 1 FROM tbl_slrad_user_role);
INSERT INTO tbl_slrad_auth SELECT * FROM (VALUES ('admin', '2', 'users'), ('admin', '2', 'admin'), ('u2', '1', 'roles')) AS v(a, b, c)
  WHERE NOT EXISTS (SELECT 1 FROM tbl_slrad_auth);
CREATE SCHEMA IF NOT EXISTS arch;
CREATE TABLE IF NOT EXISTS arch.fruit (id INT PRIMARY KEY);
