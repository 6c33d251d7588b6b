<%@ page session="false" contentType="text/html; charset=UTF-8" import="java.util.*,com.ixnetro.nokia.taskmanager.beans.*,com.ixnetro.nokia.taskmanager.database.DBAccess" %>
<%-- the page after login; opens no session: Controller's guard rests on that --%>
<%!
	String h(Object value) { // escapes a value for HTML
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	String owners(List users, boolean admin, String selected) { // the owner field
		if (!admin) // a worker's tasks are their own
			return "<input type=\"hidden\" name=\"owner\" value=\"" + selected + "\">";
		String field = "<select name=\"owner\">";
		for (Iterator i = users.iterator(); i.hasNext();) {
			User user = (User) i.next();
			field += "<option value=\"" + user.getUserId() + "\"" + (selected.equals("" + user.getUserId()) ? " selected" : "") + ">" + h(user.getLogin()) + "</option>";
		}
		return field + "</select>";
	}

	String states(String selected) { // the state field
		return "<select name=\"state\"><option>NOT_DONE</option><option" + ("DONE".equals(selected) ? " selected" : "") + ">DONE</option></select>";
	}

	String groups(int selected) { // the group field
		return "<select name=\"group\"><option value=\"1\">administrator</option><option value=\"2\"" + (selected == 2 ? " selected" : "") + ">worker</option></select>";
	}
%>
<%
	if (request.getAttribute("cameFromController") == null) { // only Controller forwards here
		request.getRequestDispatcher("/index.jsp").forward(request, response);
		return;
	}
	HttpSession userSession = request.getSession(false);
	DBAccess database = (DBAccess) application.getAttribute("database");
	String userId = (String) userSession.getAttribute("userId");
	boolean admin = Integer.valueOf(1).equals(userSession.getAttribute("userRole"));
	List users = database.getUsers();
%>
<html><head><title>Task manager</title></head><body>
<h1>Task manager: <%= h(userSession.getAttribute("username")) %></h1>
<% if (userSession.getAttribute("sqlError") != null) { %><p><%= h(userSession.getAttribute("sqlError")) %></p><% } %>
<% if ("true".equals(request.getAttribute("smsSent"))) { %><p>The SMS notice was sent.</p><% } %>
<form method="post" action="Controller"><button name="action" value="LogoutAction">Log out</button> <button name="action" value="SendSMSAction">Send SMS notice</button></form>

<h2>Tasks</h2>
<% for (Iterator u = users.iterator(); u.hasNext();) {
	User owner = (User) u.next();
	String ownerId = "" + owner.getUserId();
	if (!admin && !ownerId.equals(userId)) continue; // a worker sees only their own %>
<h3><%= h(owner.getLogin()) %></h3>
<% for (Iterator t = database.getTasks(ownerId).iterator(); t.hasNext();) {
	Task task = (Task) t.next(); %>
<form method="post" action="Controller"><input type="hidden" name="taskId" value="<%= task.getTaskId() %>"><input name="description" value="<%= h(task.getDescription()) %>" size="50"> <%= owners(users, admin, ownerId) %> <%= states(task.getStatus()) %> <button name="action" value="SaveTaskAction">Save</button> <button name="action" value="DeleteTaskAction">Delete</button></form>
<% } } %>
<h3>New task</h3>
<form method="post" action="Controller"><input type="hidden" name="action" value="AddNewTaskAction"><input name="description" size="50"> <%= owners(users, admin, userId) %> <%= states("NOT_DONE") %> <button>Add</button></form>

<h2>Change password</h2>
<form method="post" action="Controller"><input type="hidden" name="action" value="ChangePasswordAction">Current <input type="password" name="currentpw"> New <input type="password" name="pw"> <button>Change</button></form>
<% if (admin) { %>
<h2>Users</h2>
<p>Login, password, phone, group</p>
<% for (Iterator u = users.iterator(); u.hasNext();) {
	User user = (User) u.next(); %>
<form method="post" action="Controller"><input type="hidden" name="user_id" value="<%= user.getUserId() %>"><input name="user" value="<%= h(user.getLogin()) %>"> <input name="pw" value="<%= h(user.getPassword()) %>"> <input name="phone" value="<%= h(user.getMobile() == null ? "" : user.getMobile()) %>"> <%= groups(user.getGroupId()) %> <button name="action" value="SaveUserAction">Save</button> <button name="action" value="DeleteUserAction">Delete</button></form>
<% } %>
<h3>New user</h3>
<form method="post" action="Controller"><input type="hidden" name="action" value="AddNewUserAction"><input name="user"> <input name="pw"> <input name="phone"> <%= groups(2) %> <button>Add</button></form>
<% } %>
</body></html>
