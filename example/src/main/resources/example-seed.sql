-- Seed rows of the example, written only into empty tables.
INSERT INTO tbl_slrad_user SELECT * FROM (VALUES ('u1', 'Alice'), ('u2', 'Bob')) AS v(a, b)
  WHERE NOT EXISTS (SELECT 1 FROM tbl_slrad_user);
INSERT INTO tbl_slrad_role SELECT * FROM (VALUES ('admin', 'Administrators')) AS v(a, b)
  WHERE NOT EXISTS (SELECT 1 FROM tbl_slrad_role);
INSERT INTO tbl_slrad_user_role SELECT * FROM (VALUES ('u1', 'admin')) AS v(a, b)
  WHERE NOT EXISTS (SELECT 1 FROM tbl_slrad_user_role);
INSERT INTO tbl_slrad_perm_res SELECT * FROM (VALUES ('sys', '', 'System'), ('users', 'sys', 'Users'),
  ('roles', 'sys', 'Roles')) AS v(a, b, c) WHERE NOT EXISTS (SELECT 1 FROM tbl_slrad_perm_res);
INSERT INTO tbl_slrad_perm_map SELECT * FROM (VALUES ('Permission.getPermissionTree', 'sys'),
  ('Permission.getUsers', 'users'), ('Permission.getRoles', 'roles')) AS v(a, b)
  WHERE NOT EXISTS (SELECT 1 FROM tbl_slrad_perm_map);
INSERT INTO tbl_slrad_auth SELECT * FROM (VALUES ('u2', '1', 'users'), ('admin', '2', 'sys'),
  ('admin', '2', 'users'), ('admin', '2', 'roles')) AS v(a, b, c) WHERE NOT EXISTS (SELECT 1 FROM tbl_slrad_auth);
