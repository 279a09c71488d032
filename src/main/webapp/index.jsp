<%@ page contentType="text/html; charset=UTF-8" %><%
	if ("POST".equals(request.getMethod())) {
		String operation = request.getParameter("Operation");
		String media = request.getParameter("Media");
		int count = 0;
		for (int i = 0; i < 8; i++) {
			String name = request.getParameter("MPName" + i);
			String ip = request.getParameter("MPIP" + i);
			if (ip == null || ip.trim().equals(""))
				continue;
			session.setAttribute("com.hp.GalteVo.MPName" + count, name == null || name.trim().equals("") ? ip.trim() : name.trim());
			session.setAttribute("com.hp.GalteVo.MPIP" + count, ip.trim());
			count++;
		}
		String title = "MyStart" + operation + ("vMedia".equals(media) ? "vMedia" : "");
		if ("License".equals(operation))
			title = "MyStartInstallLicense";
		else if ("Tcpip".equals(operation))
			title = "MyStartConfigureTcpip";
		session.setAttribute("com.hp.GalteVo.Operation", operation);
		session.setAttribute("com.hp.GalteVo.Media", media);
		session.setAttribute("com.hp.GalteVo.MPCount", Integer.toString(count));
		session.setAttribute("com.hp.GalteVo.CurrentPage", title);
		response.sendRedirect(response.encodeRedirectURL("PageHandlerServlet"));
		return;
	}
%><!DOCTYPE html>
<html>
<head><title>GalteVo OpenVMS Provisioning</title></head>
<body>
<h1>GalteVo OpenVMS Provisioning</h1>
<form method="post" action="index.jsp">
	<p>Operation:
		<select name="Operation">
			<option value="Install">Install OpenVMS</option>
			<option value="Upgrade">Upgrade OpenVMS</option>
			<option value="License">Register licence PAKs</option>
			<option value="Tcpip">Configure TCP/IP</option>
		</select>
		Media:
		<select name="Media">
			<option value="InfoServer">InfoServer</option>
			<option value="vMedia">vMedia</option>
		</select>
	</p>
	<table>
		<tr><th>Blade</th><th>MP name</th><th>MP IP address</th></tr>
		<% for (int i = 0; i < 8; i++) { %>
		<tr><td><%= i + 1 %></td><td><input name="MPName<%= i %>"></td><td><input name="MPIP<%= i %>"></td></tr>
		<% } %>
	</table>
	<p>For a licence or TCP/IP, the first blade is used.</p>
	<input type="submit" value="Next">
</form>
</body>
</html>
