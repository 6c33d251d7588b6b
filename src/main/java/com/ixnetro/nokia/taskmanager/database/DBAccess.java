package com.ixnetro.nokia.taskmanager.database;

import com.ixnetro.nokia.taskmanager.beans.Task;
import com.ixnetro.nokia.taskmanager.beans.User;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The task manager's one connection to its database
 * 
 */
public class DBAccess {
	private Connection connection = null;
	private Properties settings = new Properties(); // url, user and password

	public DBAccess() throws IOException, ClassNotFoundException {
		// The file is looked up on the classpath; the stream is closed even when loading it fails.
		InputStream in = DBAccess.class.getClassLoader().getResourceAsStream(
				"database.properties");
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		Class.forName("org.mariadb.jdbc.Driver"); // loads the driver, connect()
													// forms the connection
	}

	/**
	 * Every query method needs this to have run first, since prepare uses the connection field; a
	 * second call replaces the connection without closing the old one.
	 */
	public void connect() throws SQLException {
		connection = DriverManager.getConnection(settings.getProperty("url"),
				settings.getProperty("user"), settings.getProperty("password"));
	}

	public boolean testConnection() { // true while the connection works
		try {
			// isValid waits up to 5 seconds for an answer.
			return connection != null && connection.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	public void terminateConnection() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
		}
	}

	// prepares sql with the values as its parameters, in order
	private PreparedStatement prepare(String sql, String... values)
			throws SQLException {
		// Values bind as strings in order, so values[0] is parameter 1; ids and group numbers are
		// passed as strings too.
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			statement.setString(i + 1, values[i]);
		return statement;
	}

	// runs an INSERT, UPDATE or DELETE: the number of rows, -1 on an SQL error
	private int update(String sql, String... values) {
		try (PreparedStatement statement = prepare(sql, values)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			return -1;
		}
	}

	public UserInfo validateUser(String login, String password)
			throws SQLException {
		try (PreparedStatement statement = prepare(
				"SELECT user_id, group_id FROM users WHERE login = ? AND password = ?",
				login, password); ResultSet rs = statement.executeQuery()) {
			if (!rs.next())
				return new UserInfo(false); // no such user
			// user_id is read as a String for the session; only the first matching row is used.
			return new UserInfo(rs.getString("user_id"), rs.getInt("group_id"));
		}
	}

	public List getTasks(String userId) { // the owner's tasks, null on an SQL error
		List tasks = new ArrayList();
		try (PreparedStatement statement = prepare(
				"SELECT task_id, description, status FROM tasks WHERE owner_id = ? ORDER BY task_id",
				userId); ResultSet rs = statement.executeQuery()) {
			// Tasks come in task_id order; an owner with no tasks gives an empty list, not null.
			while (rs.next())
				tasks.add(new Task(rs.getInt("task_id"), rs
						.getString("description"), rs.getString("status")));
			return tasks;
		} catch (SQLException e) {
			return null;
		}
	}

	public List getUsers() { // every user, null on an SQL error
		List users = new ArrayList();
		try (PreparedStatement statement = prepare(
				"SELECT user_id, login, password, mobile, group_id FROM users ORDER BY user_id");
				ResultSet rs = statement.executeQuery()) {
			while (rs.next())
				users.add(new User(rs.getInt("user_id"), rs.getString("login"),
						rs.getString("password"), rs.getString("mobile"), rs
								.getInt("group_id")));
			return users;
		} catch (SQLException e) {
			return null;
		}
	}

	public boolean markTasksUpToDate(String userId) { // the phone has them now
		// >= 0 means zero changed rows still counts as success; only an SQL error gives false.
		return update(
				"UPDATE tasks SET up_to_date = TRUE WHERE owner_id = ? AND status = 'NOT_DONE'",
				userId) >= 0;
	}

	// false also for an unknown id or another user's task
	public boolean markTaskDone(String taskId, String ownerId) {
		// Unlike the other updates this needs > 0, so a task that matched no row is a failure.
		return update(
				"UPDATE tasks SET status = 'DONE' WHERE task_id = ? AND owner_id = ?",
				taskId, ownerId) > 0;
	}

	// a new or changed task is not up to date, so that the phone fetches it
	public boolean addNewTask(String ownerId, String description, String state) {
		return update(
				"INSERT INTO tasks (owner_id, description, status, up_to_date) VALUES (?, ?, ?, FALSE)",
				ownerId, description, state) >= 0;
	}

	// changes the task only while currentOwnerId owns it, any task when null
	public boolean changeTask(String ownerId, String description,
			String state, String taskId, String currentOwnerId) {
		// IFNULL(?, owner_id) compares owner_id with itself when currentOwnerId is null, so the
		// owner check passes for every row; a task that matches no row still returns true.
		return update(
				"UPDATE tasks SET owner_id = ?, description = ?, status = ?, up_to_date = FALSE WHERE task_id = ? AND owner_id = IFNULL(?, owner_id)",
				ownerId, description, state, taskId, currentOwnerId) >= 0;
	}

	public boolean deleteTask(String taskId, String ownerId) {
		// True even when no row matched, since only an SQL error gives -1.
		return update("DELETE FROM tasks WHERE task_id = ? AND owner_id = ?",
				taskId, ownerId) >= 0;
	}

	public boolean checkCurrentPassword(String password, String userId) {
		try (PreparedStatement statement = prepare(
				"SELECT user_id FROM users WHERE user_id = ? AND password = ?",
				userId, password); ResultSet rs = statement.executeQuery()) {
			// True only if one row has both this user_id and this password.
			return rs.next();
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean changePassword(String newPassword, String userId) {
		return update("UPDATE users SET password = ? WHERE user_id = ?",
				newPassword, userId) >= 0;
	}

	public boolean addNewUser(String login, String pw, String mobile,
			String group) {
		return update(
				"INSERT INTO users (login, password, mobile, group_id) VALUES (?, ?, ?, ?)",
				login, pw, mobile, group) >= 0;
	}

	public boolean changeUser(String login, String pw, String mobile,
			String groupId, String userId) {
		return update(
				"UPDATE users SET login = ?, password = ?, mobile = ?, group_id = ? WHERE user_id = ?",
				login, pw, mobile, groupId, userId) >= 0;
	}

	public boolean deleteUser(String userId) { // the user's tasks go with it
		return update("DELETE FROM users WHERE user_id = ?", userId) >= 0;
	}
}
