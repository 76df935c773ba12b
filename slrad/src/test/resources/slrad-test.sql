CREATE TABLE IF NOT EXISTS item (id INT PRIMARY KEY, name VARCHAR(50), qty INT, pic VARCHAR(100));
CREATE TABLE IF NOT EXISTS node (id VARCHAR(10) PRIMARY KEY, pid VARCHAR(10), name VARCHAR(20));
MERGE INTO node KEY (id) VALUES ('a', '', 'A'), ('b', 'a', 'B'), ('c', 'a', 'C'), ('d', 'b', 'D'), ('e', 'd', 'E');
CREATE SCHEMA IF NOT EXISTS arch;
CREATE TABLE IF NOT EXISTS arch.doc (id INT PRIMARY KEY, pic VARCHAR(100));
