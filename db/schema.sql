-- The task manager's database, its user and one administrator (admin/admin).
-- Safe to load again: it creates only what is missing.
CREATE DATABASE IF NOT EXISTS taskmanager CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'taskmanager'@'localhost' IDENTIFIED BY 'taskmanager';
GRANT ALL PRIVILEGES ON taskmanager.* TO 'taskmanager'@'localhost';
USE taskmanager;

CREATE TABLE IF NOT EXISTS users (
	user_id INT AUTO_INCREMENT PRIMARY KEY,
	login VARCHAR(20) NOT NULL UNIQUE,
	password VARCHAR(20) COLLATE utf8mb4_bin NOT NULL, -- compared case-sensitively
	mobile VARCHAR(20),
	group_id INT NOT NULL -- 1 administrator, 2 worker
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS tasks (
	task_id INT AUTO_INCREMENT PRIMARY KEY,
	owner_id INT NOT NULL,
	description VARCHAR(255) NOT NULL,
	status ENUM('NOT_DONE', 'DONE') NOT NULL DEFAULT 'NOT_DONE',
	up_to_date BOOLEAN NOT NULL DEFAULT FALSE, -- the phone has fetched it as it is
	FOREIGN KEY (owner_id) REFERENCES users (user_id) ON DELETE CASCADE
) ENGINE=InnoDB;

INSERT IGNORE INTO users (login, password, group_id) VALUES ('admin', 'admin', 1);
