package com.ixnetro.nokia.taskmanager.database;

/**
 * What a login check tells about a user
 * 
 */
public class UserInfo {
	public boolean userValid;
	public String userId; // kept in the session as a String
	public int userRole; // the user's group id: 1 administrator, 2 worker

	/**
	 * For a failed match: userId stays null and userRole 0.
	 */
	public UserInfo(boolean userValid) { // a user that didn't match
		this.userValid = userValid;
	}

	public UserInfo(String userId, int userRole) { // a valid user
		this.userValid = true;
		this.userId = userId;
		this.userRole = userRole;
	}
}
