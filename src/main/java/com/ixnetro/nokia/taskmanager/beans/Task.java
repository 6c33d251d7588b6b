package com.ixnetro.nokia.taskmanager.beans;

/**
 * One task as read from the tasks table
 * 
 */
public class Task {
	private int taskId;
	private String description;
	private String status; // NOT_DONE or DONE

	/**
	 * Holds the row's values as read; status is not checked against NOT_DONE or DONE.
	 */
	public Task(int taskId, String description, String status) {
		this.taskId = taskId;
		this.description = description;
		this.status = status;
	}

	public int getTaskId() {
		return taskId;
	}

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}
}
