package com.ixnetro.nokia.taskmanager.webui;

import com.ixnetro.nokia.taskmanager.beans.Task;
import com.ixnetro.nokia.taskmanager.database.DBAccess;
import com.ixnetro.nokia.taskmanager.database.UserInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class Controller
 * 
 */
public class Controller extends HttpServlet {
	/**
	 * Each value must equal the index of its name in COMMANDS, since identifyAction() returns that
	 * index and the switch in doPost() compares it with these constants.
	 */
	private static final int ERROR = -1; // these constants are the
	private static final int ADD_NEW_TASK = 0; // indices of the valid requests
	private static final int CHANGE_PASSWORD = 1; // in COMMANDS, used to
	private static final int DELETE_TASK = 2; // interpret those requests
	private static final int LOGIN = 3; // as commands
	private static final int LOGOUT = 4;
	private static final int SAVE_TASK = 5;
	private static final int SEND_SMS = 6;
	private static final int ADD_NEW_USER = 7;
	private static final int SAVE_USER = 8;
	private static final int DELETE_USER = 9;
	private static final int SET_TASK_DONE = 10; // these two are allowed
	private static final int GET_TASKS = 11; // without a session
	private static final int EMPTY = 12;
	private static final char SEPARATOR = '#'; // our communication protocol's
												// separator char
	private static final String[] COMMANDS = { "AddNewTaskAction",
			"ChangePasswordAction", "DeleteTaskAction", "LoginAction",
			"LogoutAction", "SaveTaskAction", "SendSMSAction",
			"AddNewUserAction", "SaveUserAction", "DeleteUserAction",
			"SetTaskDoneAction", "GetTasksAction", "" };
	// these indicators are used to interpret the requests (must
	// have the same order as above)

	private static final long serialVersionUID = 1L;
	private DBAccess database = null;
	private boolean databaseNotInUse = false; // used if forming a connection to
												// a database failed

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	public void init() {
		// get application context attribute "database"
		database = (DBAccess) getServletContext().getAttribute("database");

		// One DBAccess is shared through the context attribute, so only the first servlet to start
		// creates it. A failure here leaves every request on the database error page.
		if (database == null) { // no database reference allocated yet
			try {
				database = new DBAccess();
				getServletContext().setAttribute("database", database);
			} catch (Exception e) {
				System.out.println("database not in use");
				databaseNotInUse = true;
			}
		}
	}

	/**
	 * @see Servlet#destroy()
	 */
	public void destroy() {
		super.destroy(); // calls servlets destroy()

		if (database != null) // cut the database connection
			database.terminateConnection();

		// The shared attribute is removed even when database is null.
		getServletContext().removeAttribute("database"); // remove the
															// attribute
	}

	/**
	 * A missing action parameter (null) matches nothing and gives ERROR. An empty one matches ""
	 * and gives EMPTY.
	 */
	private int identifyAction(String action) { // makes sense of the action
												// variable
		for (int i = 0; i < COMMANDS.length; i++) {
			if (COMMANDS[i].equals(action)) { // if parameter f.ex. is
												// LoginAction, return the
												// index (here 3)
				return i;
			}
		}

		return ERROR; // essentially an error (-1)
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response); // do get and post only assign control to the
		// other function
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String nextPage = ""; // the page it will be returned to
		int action = identifyAction(request.getParameter("action")); // assign
																		// requests
																		// action
																		// a
																		// number

		if (databaseNotInUse || !(database.testConnection())) { // if the connection isn't working
			// When init() could not build a DBAccess, database stays null and the flag stays true
			// for the servlet's lifetime. The flag is tested first so testConnection() is never
			// called on null, and the throw routes that case to the same error page as a failed
			// connect().
			try {
				if (databaseNotInUse) // init() could make no database object
					throw new SQLException("database not in use");
				database.connect(); // try to form it
			} catch (SQLException e) { // or fail
				request.setAttribute("loginError",
						"Error: Database connection forming failed.");
				request.setAttribute("cameFromController", "true");
				RequestDispatcher rd = getServletContext()
						.getRequestDispatcher("/index.jsp");
				rd.forward(request, response);
				return;
			}
		}

		// Only these three actions pass without a session. GetTasks and SetTaskDone check username
		// and password on every request instead, and an empty action without a session also ends
		// up here as ERROR.
		if (request.getSession(false) == null && action != LOGIN
				&& action != GET_TASKS && action != SET_TASK_DONE) { // check if
																		// on
																		// server
																		// side,
																		// a
																		// session
																		// exists
			action = ERROR; // causes user to be returned to index.jsp with an
							// error message
		}
		// This runs after the session check, so any user-management action reaching
		// isAdministrator() has a session and getSession(false) is not null there.
		if ((action == ADD_NEW_USER || action == SAVE_USER || action == DELETE_USER)
				&& !isAdministrator(request)) { // only administrators manage users
			action = ERROR;
		}
		switch (action) {
		case ERROR:
			nextPage = doErrorAction(request, response); // use store the
															// action's next
															// page
			break;
		case ADD_NEW_TASK:
			nextPage = doAddNewTaskAction(request, response);
			break;
		case CHANGE_PASSWORD:
			nextPage = doChangePasswordAction(request, response);
			break;
		case DELETE_TASK:
			nextPage = doDeleteTaskAction(request, response);
			break;
		case LOGIN:
			nextPage = doLoginAction(request, response);
			break;
		case LOGOUT:
			nextPage = doLogoutAction(request, response);
			break;
		case SAVE_TASK:
			nextPage = doSaveTaskAction(request, response);
			break;
		case SEND_SMS:
			nextPage = doSendSMSAction(request, response);
			break;
		case ADD_NEW_USER:
			nextPage = doAddNewUserAction(request, response);
			break;
		case SAVE_USER:
			nextPage = doSaveUserAction(request, response);
			break;
		case DELETE_USER:
			nextPage = doDeleteUserAction(request, response);
			break;
		case SET_TASK_DONE:
			// These two actions write their reply straight into the response body. They return
			// instead of breaking, so no forward follows text already written.
			doSetTaskDoneAction(request, response);
			return;
		case GET_TASKS:
			doGetTasksAction(request, response);
			return;
		case EMPTY:
			nextPage = "/index.jsp";
			break;

		// Never reached while identifyAction() returns only -1 to 12, because every one of those
		// values has a case.
		default: // badly failed / unrecognized command
			nextPage = doErrorAction(request, response);
			break;

		}

		// This is set on every forwarded request, the same as on the database failure path above.
		request.setAttribute("cameFromController", "true"); // mark the
															// request as
															// forwarded by
															// the controller
		RequestDispatcher rd = getServletContext().getRequestDispatcher(
				nextPage); // prepare for the forward
		rd.forward(request, response); // forward
	}

	private void doGetTasksAction(HttpServletRequest request,
			HttpServletResponse response) { // client requests list of
											// tasks
		PrintWriter out = null;
		try {
			out = response.getWriter();
		} catch (IOException e) {
		}

		String username = request.getParameter("username"); // gets parameters
		String password = request.getParameter("password"); // get parameters

		// A missing username and a missing password produce the same message.
		if (username != null && !username.equals("")) {
			if (password != null && !password.equals("")) {
				UserInfo uInfo;
				try {
					uInfo = validateUser(username, password);
					if (!uInfo.userValid) { // and is not valid
						out.print(SEPARATOR
								+ "Error: invalid username and/or password.");
						return;
					}
				} catch (SQLException e) {
					out.print(SEPARATOR + "Error: server-side database error.");
					return;
				}

				List tasks = database.getTasks(uInfo.userId);

				// Every reply starts with the separator, so an empty or missing list yields just
				// "#". Tasks 4 "Buy milk" and 7 "Call" give "#4#Buy milk#7#Call#".
				out.print(SEPARATOR); // sends the leading separator
				if (tasks == null || tasks.size() == 0) {
					return; // list is empty
				} else { // and compile list of tasks that have state 'NOT_DONE'
					Iterator iter = tasks.iterator();
					String taskList = "";
					while (iter.hasNext()) {
						Task task = (Task) iter.next();
						// Only tasks in state NOT_DONE are listed. Other states are skipped, but
						// they are still part of the list marked up to date below.
						if (task.getStatus().equals("NOT_DONE")) {
							taskList = taskList + task.getTaskId() + SEPARATOR
									+ task.getDescription() + SEPARATOR;
						}
					}
					// The marking happens after the list is built and before it is sent. On
					// failure the client gets "#Error: ..." and no tasks.
					if (!(database.markTasksUpToDate(uInfo.userId))) { // marks tasks up to date
						out.print("Error: server-side database error."); // after the leading separator
						return;
					}
					out.print(taskList);
				}
			} else { // password not provided
				out.print(SEPARATOR
						+ "Error: username and/or password not provided.");
			}
		} else { // username not provided
			out.print(SEPARATOR
					+ "Error: username and/or password not provided.");
		}
	}

	private void doSetTaskDoneAction(HttpServletRequest request,
			HttpServletResponse response) {
		PrintWriter out = null;
		try {
			out = response.getWriter();
		} catch (IOException e) {
		}

		String taskId = request.getParameter("task_id");
		String username = request.getParameter("username"); // gets parameters
		String password = request.getParameter("password"); // from the request

		if (username != null && !username.equals("")) { // checks if username
															// was provided
			if (password != null && !password.equals("")) {
				if (taskId != null && !taskId.equals("")) {
					UserInfo uInfo;
					try {
						uInfo = validateUser(username, password);
						if (!uInfo.userValid) { // and is not valid
							out
									.print(SEPARATOR
											+ "Error: invalid username and/or password.");
							return;
						}
						// authentication done
					} catch (SQLException e) {
						out.print(SEPARATOR
								+ "Error: server-side database error.");
						return;
					}

					// Both the task id and the validated user's id are passed, so the marking is
					// tied to the user who sent the credentials.
					if (!database.markTaskDone(taskId, uInfo.userId)) { // marks the
															// user's task done
						out.print(SEPARATOR
								+ "Error: Task marking failed.");
					} else {
						// A success reply is exactly "#OK".
						out.print(SEPARATOR + "OK");
					}
				} else { // task id not provided
					out.print(SEPARATOR
							+ "Error: task id not provided.");
				}
			} else { // password not provided
				out.print(SEPARATOR
						+ "Error: username and/or password not provided.");
			}
		} else { // username not provided
			out.print(SEPARATOR
					+ "Error: username and/or password not provided.");
		}
	}

	private String doDeleteUserAction(HttpServletRequest request,
			HttpServletResponse response) {
		// get user_id hidden field
		String userId = request.getParameter("user_id");

		// doPost() lets this action through only with a session, so getSession(false) is not null.
		// The reset keeps an earlier action's message from showing on main.jsp.
		request.getSession(false).setAttribute("sqlError", null); // reset sql
																	// error

		if (!database.deleteUser(userId)) { // try to delete a user
			// set error message
			request.getSession(false).setAttribute("sqlError",
					"An SQL error occurred while modifying a user.");
		}

		return "/main.jsp"; // set nextpage to main.jsp
	}

	private String doSaveUserAction(HttpServletRequest request,
			HttpServletResponse response) {
		// takes username, password, mobile number and group ID from passed
		// parameters
		String login = request.getParameter("user");
		String pw = request.getParameter("pw");
		String mobile = request.getParameter("phone");
		String groupId = request.getParameter("group");
		// take user_id hidden field
		String userId = request.getParameter("user_id");

		request.getSession(false).setAttribute("sqlError", null); // reset sql
																	// error

		if (!database.changeUser(login, pw, mobile, groupId, userId)) {
			// set error message
			request.getSession(false).setAttribute("sqlError",
					"An SQL error occurred while modifying a user.");
		}

		return "/main.jsp"; // set nextpage to main.jsp
	}

	private String doAddNewUserAction(HttpServletRequest request,
			HttpServletResponse response) {
		// takes username, password, mobile number and group ID from passed
		// parameters
		String login = request.getParameter("user");
		String pw = request.getParameter("pw");
		String mobile = request.getParameter("phone");
		String group = request.getParameter("group");

		request.getSession(false).setAttribute("sqlError", null); // reset sql
																	// error

		if (!database.addNewUser(login, pw, mobile, group)) { // try to add a
																// user
			// set error message
			request.getSession(false).setAttribute("sqlError",
					"An SQL error occurred while adding a user.");
		}

		return "/main.jsp"; // set nextpage to main.jsp
	}

	private String doErrorAction(HttpServletRequest request,
			HttpServletResponse response) {
		request.setAttribute("loginError", "Error: Not logged in"); // sets an
																	// error
																	// message
		return "/index.jsp"; // sets nextpage to index page (used if user is not
		// logged in or the request cannot be identified)
	}

	private String doAddNewTaskAction(HttpServletRequest request,
			HttpServletResponse response) {
		// takes description, owner and status from passed parameters
		String oldDescription = request.getParameter("description");
		String owner_id = request.getParameter("owner");
		// The owner parameter is ignored for non-administrators.
		if (!isAdministrator(request)) // a worker adds only their own tasks
			owner_id = (String) request.getSession(false).getAttribute("userId");
		String state = request.getParameter("state");
		String description;

		request.getSession(false).setAttribute("sqlError", null); // reset sql
																	// error

		// replace() returns the same instance when there was nothing to replace
		if ((description = oldDescription.replace(SEPARATOR, ' ')) != oldDescription) { // removes # characters
			// Descriptions are sent in GetTasksAction replies between '#' separators, so a '#'
			// inside one would shift every later field. For example, "a#b" is stored as "a b".
			// This notice shares the sqlError slot and is replaced if the insert below fails.
			request
					.getSession(false)
					.setAttribute(
							"sqlError",
							SEPARATOR
									+ "-characters are illegal and were removed.");
		}

		if (!(database.addNewTask(owner_id, description, state))) { // try to add
			// set error message
			request.getSession(false).setAttribute("sqlError",
					"An SQL error occurred while adding a task.");
		}

		return "/main.jsp"; // set nextpage to main.jsp
	}

	private String doChangePasswordAction(HttpServletRequest request,
			HttpServletResponse response) {
		// takes new and current password and user id from passed parameters
		String currentPw = request.getParameter("currentpw");
		String newPw = request.getParameter("pw");
		String userId = (String) request.getSession(false).getAttribute(
				"userId");

		request.getSession(false).setAttribute("sqlError", null); // reset sql
																	// error

		if (!database.checkCurrentPassword(currentPw, userId)) { // but only if
																	// current
																	// password
																	// was gotten
																	// right
			// set error message
			request.getSession(false).setAttribute("sqlError",
					"Current password was incorrect.");
		} else { // try to change password
			// sqlError also carries the success message, so main.jsp shows one message slot for
			// every outcome.
			if (!database.changePassword(newPw, userId)) {
				// set error message
				request.getSession(false).setAttribute("sqlError",
						"An SQL error occurred while changing password.");
			} else {
				// set success message
				request.getSession(false).setAttribute("sqlError",
						"Password changed succesfully.");
			}
		}
		return "/main.jsp";
	}

	private String doDeleteTaskAction(HttpServletRequest request,
			HttpServletResponse response) {
		String taskId = request.getParameter("taskId"); // takes task id and
														// owner id from passed
														// parameters
		String ownerId = request.getParameter("owner");
		// The owner parameter is ignored for non-administrators, so a worker can only name their
		// own tasks.
		if (!isAdministrator(request)) // a worker deletes only their own tasks
			ownerId = (String) request.getSession(false).getAttribute("userId");

		request.getSession(false).setAttribute("sqlError", null); // reset sql
																	// error

		if (!database.deleteTask(taskId, ownerId)) { // try to delete a task
			// set error message
			request.getSession(false).setAttribute("sqlError",
					"An SQL error occurred while deleting a task.");
		}
		return "/main.jsp"; // set nextpage to main.jsp
	}

	private String doLoginAction(HttpServletRequest request,
			HttpServletResponse response) {
		String username = request.getParameter("username"); // get username from
															// passed parameter
		String password = request.getParameter("password"); // get password from
															// passed parameter
		if (!(username == null || password == null || username.equals("") || password.equals(""))) {
			// username and password were provided
			if (!databaseNotInUse) {
				// database connection is available
				UserInfo uInfo;
				try {
					uInfo = validateUser(username, password);
				} catch (SQLException e) { // also an sql error may
											// occurred
					request.setAttribute("loginError",
							"An error occured while communicating with the database.");
					return "/index.jsp";
				}
				if (!uInfo.userValid) { // username or password didn't match
					request.setAttribute("loginError", "Invalid username or password");
					return "/index.jsp";
				} else { // username and password were correct
							// create a new session
							// will produce a unique session id
					HttpSession userSession = request.getSession(true);

					// save user-related details as attributes
					userSession.setAttribute("userId", uInfo.userId);
					// isAdministrator() reads this attribute on every user or task change.
					userSession.setAttribute("userRole", uInfo.userRole);
					userSession.setAttribute("username", username);

					return "/main.jsp";
				}
			} else {
				request.setAttribute("loginError", "Database connection couldn't be formed");
				return "/index.jsp";
			}
		} else {
			request.setAttribute("loginError", "Error: username and/or password not provided.");
			return "/index.jsp";
		}
	}

	private String doLogoutAction(HttpServletRequest request,
			HttpServletResponse response) {
		// log out
		request.getSession(false).invalidate(); // kill user's session
		return "/index.jsp"; // and return to login page
	}

	private String doSaveTaskAction(HttpServletRequest request,
			HttpServletResponse response) {
		// take task description, id, owner and status from passed parameters
		String oldDescription = request.getParameter("description");
		String taskId = request.getParameter("taskId");
		String ownerId = request.getParameter("owner");
		String state = request.getParameter("state");
		String description;
		// For administrators currentOwnerId stays null and the owner parameter is used as sent.
		// For workers both ids become the session's user id.
		String currentOwnerId = null; // an administrator changes any task
		if (!isAdministrator(request)) // a worker only their own
			ownerId = currentOwnerId = (String) request.getSession(false)
					.getAttribute("userId");

		request.getSession(false).setAttribute("sqlError", null); // reset sql
																	// error

		// replace() returns the same instance when there was nothing to replace
		if ((description = oldDescription.replace(SEPARATOR, ' ')) != oldDescription) { // removes # characters
			// Same '#' rule as for new tasks. This notice is overwritten if changeTask() fails.
			request
					.getSession(false)
					.setAttribute(
							"sqlError",
							SEPARATOR
									+ "-characters are illegal and were removed.");
		}

		if (!database.changeTask(ownerId, description, state, taskId,
				currentOwnerId)) { // try to
															// modify task
			// set error message
			request.getSession(false).setAttribute("sqlError",
					"An SQL error occurred while modifying a task.");
		}

		return "/main.jsp"; // set nextpage to main.jsp
	}

	/**
	 * No message is sent here. The request attribute is the only effect.
	 */
	private String doSendSMSAction(HttpServletRequest request,
			HttpServletResponse response) {
		request.setAttribute("smsSent", "true");
		return "/main.jsp";
	}

	/**
	 * The caller must have a session. Only an Integer equal to 1 stored as userRole counts, so a
	 * role stored as another type, such as the String "1", is not an administrator.
	 */
	private boolean isAdministrator(HttpServletRequest request) { // group 1
		return Integer.valueOf(1).equals(
				request.getSession(false).getAttribute("userRole"));
	}

	private UserInfo validateUser(String username, String password) throws SQLException {
		// Credentials longer than 20 characters never reach the database. They get the same
		// invalid result as a wrong password, so a 21-character name is reported as invalid.
		if (username.length() > 20 || password.length() > 20) { // overlong
																// credentials
																// are rejected
			return new UserInfo(false);
		}

		return database.validateUser(username, password);
	}
}
