<%@ page session="false" contentType="text/html; charset=UTF-8" %>
<%-- the login page; opens no session: Controller's guard rests on that --%>
<html><head><title>Task manager</title></head><body>
<h1>Task manager</h1>
<% if (request.getAttribute("loginError") != null) { %><p><%= request.getAttribute("loginError") %></p><% } %>
<form method="post" action="Controller"><input type="hidden" name="action" value="LoginAction">
Username <input name="username"> Password <input type="password" name="password"> <button>Log in</button></form>
</body></html>
