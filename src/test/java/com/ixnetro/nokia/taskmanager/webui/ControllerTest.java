/*
 * Runs the webapp from src/main/webapp in an embedded Jetty and drives it over HTTP in two ways.
 * As a browser, it posts forms to Controller and keeps the session in cookies. As a phone, it
 * sends GET queries and gets plain text back, with fields separated by #. start() must run first,
 * because request() builds every URL from base, and newBrowser() clears cookies before each test.
 * The database persists between runs, so each test makes its own users and tasks with names from
 * name(). addUser and addTask log in as admin first, which leaves the caller's session as the
 * administrator's.
 */
package com.ixnetro.nokia.taskmanager.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs, run over HTTP against the webapp in an embedded Jetty and the
 * MariaDB that db/setup.sh starts
 * 
 */
public class ControllerTest {
	/**
	 * Posting these fields both logs in as admin and returns the main page.
	 */
	private static final String ADMIN = "action=LoginAction&username=admin&password=admin";
	private static final String NOT_LOGGED_IN = "Error: Not logged in";
	private static Server server;
	private static String base; // the webapp's url
	/**
	 * The current time in base 36 keeps one run's logins and descriptions apart from those left by
	 * earlier runs.
	 */
	private static String run = Long.toString(System.currentTimeMillis(), 36); // fresh names each run
	private static int names = 0;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, and base reads the bound port once the server
		// has started.
		server = new Server(0);
		Configuration.ClassList.setServerDefault(server).addBefore(
				JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName()); // compiles the JSPs
		// The relative resource path resolves against the working directory, so the tests must run
		// from the project root.
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		base = "http://localhost:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void newBrowser() { // every test starts without a session
		// HttpURLConnection stores and sends cookies through the default CookieHandler, so a new
		// CookieManager drops the previous test's session cookie.
		CookieHandler.setDefault(new CookieManager());
	}

	// gets the path, or posts the form fields to it
	private static String request(String path, String fields) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// setDoOutput turns the request into a POST with the fields as its body; with null fields
		// it stays a GET.
		if (fields != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(fields.getBytes("UTF-8"));
		}
		// The \A delimiter makes next() return the whole body as one token, and an empty body
		// gives "". An error status makes getInputStream throw, which fails the test.
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return in.hasNext() ? in.next() : "";
		}
	}

	private static String post(String fields) throws Exception {
		return request("Controller", fields);
	}

	private static String phone(String query) throws Exception {
		return request("Controller?" + query, null);
	}

	/**
	 * If run is "k", the calls give "tk0", then "tk1", and so on.
	 */
	private static String name() {
		return "t" + run + names++;
	}

	/**
	 * The assertion fails with the regex as its message when nothing matches, instead of group(1)
	 * throwing.
	 */
	private static String find(String page, String regex) { // the first group
		Matcher matcher = Pattern.compile(regex).matcher(page);
		assertTrue(regex, matcher.find());
		return matcher.group(1);
	}

	// as the administrator: adds a user with the password pw, answers the user_id
	private static String addUser(String login, String group) throws Exception {
		post(ADMIN);
		// The regex reads the user_id hidden field that directly precedes this login's input on
		// the admin page.
		return find(post("action=AddNewUserAction&pw=pw&phone=555&group=" + group + "&user=" + login),
				"user_id\" value=\"(\\d+)\"><input name=\"user\" value=\"" + login + "\"");
	}

	// as the administrator: adds a task, answers its taskId
	private static String addTask(String ownerId, String description) throws Exception {
		post(ADMIN);
		return find(post("action=AddNewTaskAction&state=NOT_DONE&owner=" + ownerId + "&description=" + description),
				"taskId\" value=\"(\\d+)\"><input name=\"description\" value=\"" + description + "\"");
	}

	@Test
	public void login() throws Exception {
		assertTrue(post(ADMIN).contains("Task manager: admin"));
		// An empty password gets the missing-field error, not a failed lookup.
		assertTrue(post("action=LoginAction&username=admin&password=").contains("Error: username and/or password not provided."));
		// The password check is case-sensitive, and the next line shows an extended password fails
		// too.
		assertTrue(post("action=LoginAction&username=admin&password=ADMIN").contains("Invalid username or password"));
		assertTrue(post("action=LoginAction&username=admin&password=admin678901234567890").contains("Invalid username or password"));
	}

	@Test
	public void logout() throws Exception {
		post(ADMIN);
		assertTrue(post("action=LogoutAction").contains("LoginAction"));
		assertTrue(post("action=SendSMSAction").contains(NOT_LOGGED_IN));
	}

	@Test
	public void addTask() throws Exception {
		String login = name(), owner = addUser(login, "2");
		// %23 is a URL-encoded #. The page shows it as a space, which is why the regex below looks
		// for "a " + login.
		String page = post("action=AddNewTaskAction&state=NOT_DONE&owner=" + owner + "&description=a%23" + login);
		assertTrue(page.contains("#-characters are illegal and were removed."));
		// [^\n] keeps the match on the line that holds the owner's heading, so the task must be
		// listed under that owner.
		find(page, "(<h3>" + login + "</h3>\\s*<form[^\n]*value=\"a " + login + "\")"); // under its owner
		post("action=LoginAction&password=pw&username=" + login); // a worker's task is their own
		// The owner=1 sent here doesn't count: the new task still shows on the worker's own page.
		assertTrue(post("action=AddNewTaskAction&state=NOT_DONE&owner=1&description=b" + login).contains("value=\"b" + login + "\""));
	}

	@Test
	public void saveTask() throws Exception {
		String first = addUser(name(), "2"), login = name(), second = addUser(login, "2"), description = name();
		String task = addTask(first, description);
		post("action=LoginAction&password=pw&username=" + login); // a worker can't take another's task
		// The worker's change must be ignored, and the next line confirms this from the admin
		// page.
		post("action=SaveTaskAction&state=DONE&taskId=" + task + "&owner=" + second + "&description=x" + description);
		assertFalse(post(ADMIN).contains("x" + description));
		// The session is the admin's again, so this change applies the new description, owner and
		// DONE state together.
		String page = post("action=SaveTaskAction&state=DONE&taskId=" + task + "&owner=" + second + "&description=new" + description);
		find(page, "(value=\"" + task + "\"><input name=\"description\" value=\"new" + description
				+ "\".*<option value=\"" + second + "\" selected>.*<option selected>DONE)");
	}

	@Test
	public void deleteTask() throws Exception {
		String owner = addUser(name(), "2"), login = name(), task = addTask(owner, name());
		addUser(login, "2");
		post("action=LoginAction&password=pw&username=" + login); // a worker can't delete another's task
		post("action=DeleteTaskAction&taskId=" + task + "&owner=" + owner);
		assertTrue(post(ADMIN).contains("taskId\" value=\"" + task + "\""));
		// As admin the delete goes through, and the page no longer lists the task.
		assertFalse(post("action=DeleteTaskAction&taskId=" + task + "&owner=" + owner).contains("taskId\" value=\"" + task + "\""));
	}

	@Test
	public void changePassword() throws Exception {
		String login = name();
		addUser(login, "2");
		post("action=LoginAction&password=pw&username=" + login);
		assertTrue(post("action=ChangePasswordAction&currentpw=wrong&pw=new").contains("Current password was incorrect."));
		assertTrue(post("action=ChangePasswordAction&currentpw=pw&pw=new").contains("Password changed succesfully."));
		assertTrue(post("action=LoginAction&password=new&username=" + login).contains("Task manager: " + login));
	}

	@Test
	public void addUser() throws Exception {
		String login = name();
		addUser(login, "2");
		// A second user with the same login is refused, and the first user can still log in.
		assertTrue(post("action=AddNewUserAction&pw=pw&phone=555&group=2&user=" + login).contains("An SQL error occurred while adding a user."));
		assertTrue(post("action=LoginAction&password=pw&username=" + login).contains("Task manager: " + login));
	}

	@Test
	public void saveUser() throws Exception {
		String id = addUser(name(), "2"), login = name();
		// The session is the admin's from addUser, and group=1 promotes the user, which the Users
		// heading on the next login confirms.
		String page = post("action=SaveUserAction&pw=pw2&phone=999&group=1&user_id=" + id + "&user=" + login);
		find(page, "(value=\"" + id + "\"><input name=\"user\" value=\"" + login
				+ "\"> <input name=\"pw\" value=\"pw2\"> <input name=\"phone\" value=\"999\"> <select name=\"group\"><option value=\"1\">)");
		assertTrue(post("action=LoginAction&password=pw2&username=" + login).contains("<h2>Users</h2>")); // an administrator now
	}

	@Test
	public void deleteUser() throws Exception {
		String login = name(), id = addUser(login, "2"), description = name();
		addTask(id, description);
		post("action=LoginAction&password=pw&username=" + login); // a worker can't delete users
		// An admin-only action from a worker gets the same reply as having no session.
		assertTrue(post("action=DeleteUserAction&user_id=" + id).contains(NOT_LOGGED_IN));
		post(ADMIN);
		String page = post("action=DeleteUserAction&user_id=" + id);
		assertFalse(page.contains(login) || page.contains(description));
		// The phone interface refuses the deleted user's credentials.
		assertEquals("#Error: invalid username and/or password.", phone("action=GetTasksAction&password=pw&username=" + login));
	}

	@Test
	public void sendSMS() throws Exception {
		post(ADMIN);
		assertTrue(post("action=SendSMSAction").contains("The SMS notice was sent."));
	}

	@Test
	public void getTasks() throws Exception {
		String login = name(), owner = addUser(login, "2"), credentials = "&password=pw&username=" + login;
		String open = addTask(owner, "open" + login), done = addTask(owner, "done" + login);
		// The session is the admin's from addTask, so this marks the second task DONE.
		post("action=SaveTaskAction&state=DONE&description=done&taskId=" + done + "&owner=" + owner);
		// Only the NOT_DONE task comes back, written as #id#description#.
		assertEquals("#" + open + "#open" + login + "#", phone("action=GetTasksAction" + credentials));
		assertEquals("#Error: username and/or password not provided.", phone("action=GetTasksAction&username=" + login));
		assertEquals("#Error: invalid username and/or password.", phone("action=GetTasksAction&password=no&username=" + login));
	}

	@Test
	public void setTaskDone() throws Exception {
		String login = name(), owner = addUser(login, "2"), credentials = "&password=pw&username=" + login;
		String task = addTask(owner, login);
		assertEquals("#OK", phone("action=SetTaskDoneAction&task_id=" + task + credentials));
		find(post(ADMIN), "(value=\"" + task + "\">.*<option selected>DONE)");
		assertEquals("#Error: task id not provided.", phone("action=SetTaskDoneAction" + credentials));
		// task_id 0 matches no row, so nothing is updated and the marking fails.
		assertEquals("#Error: Task marking failed.", phone("action=SetTaskDoneAction&task_id=0" + credentials));
		String other = name(); // nor another user's task
		addUser(other, "2");
		// Correct credentials still can't mark a task that another user owns.
		assertEquals("#Error: Task marking failed.", phone("action=SetTaskDoneAction&password=pw&task_id=" + task + "&username=" + other));
		assertEquals("#Error: invalid username and/or password.", phone("action=SetTaskDoneAction&password=no&task_id=" + task + "&username=" + login));
	}

	@Test
	public void guard() throws Exception {
		request("index.jsp", null);
		// Without a session, main.jsp shows the login page instead.
		assertFalse(request("main.jsp", null).contains("Task manager:")); // shows index.jsp
		assertTrue(post("action=AddNewTaskAction&description=x&owner=1&state=DONE").contains(NOT_LOGGED_IN));
		post(ADMIN);
		// An unknown action gets the not-logged-in reply even with an admin session.
		assertTrue(post("action=NoSuchAction").contains(NOT_LOGGED_IN));
	}
}
