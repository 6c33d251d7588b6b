/*
 * Holds one users row as fields set once by the constructor and read back only through the
 * getters; login, password, mobile and groupId can be checked against each other only by a caller.
 */
package com.ixnetro.nokia.taskmanager.beans;

/**
 * One user as read from the users table
 * 
 */
public class User {
	private int userId;
	private String login;
	private String password;
	private String mobile;
	private int groupId; // 1 administrator, 2 worker

	public User(int userId, String login, String password, String mobile,
			int groupId) {
		this.userId = userId;
		this.login = login;
		this.password = password;
		this.mobile = mobile;
		this.groupId = groupId;
	}

	public int getUserId() {
		return userId;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getMobile() {
		return mobile;
	}

	public int getGroupId() {
		return groupId;
	}
}
