<%@ page contentType="text/html; charset=UTF-8" %><% session.setAttribute("com.hp.GalteVo.CurrentPage", "OpenVMSTcpipLogin"); %><!DOCTYPE html>
<html>
<head><title>Configure TCP/IP</title></head>
<body>
<h1>Configure TCP/IP</h1>
<form method="post" action="../PageHandlerServlet">
	<p>MP user: <input name="unameMPLogin"> password: <input type="password" name="pwordMPLogin"></p>
	<p>OpenVMS console user: <input name="unameConsoleLogin"> password: <input type="password" name="pwordConsoleLogin"></p>
	<input type="submit" value="Next">
</form>
</body>
</html>
