<%@ page contentType="text/html; charset=UTF-8" %><% session.setAttribute("com.hp.GalteVo.CurrentPage", "OpenVMSLicenseLogin"); %><!DOCTYPE html>
<html>
<head><title>Register licence PAKs</title><script src="galtevo.js"></script></head>
<body>
<h1>Register licence PAKs on <span id="blade"></span></h1>
<form id="login" method="post" action="../PageHandlerServlet" onsubmit="return validate()">
	<p>MP user: <input name="unameMPLogin"> password: <input type="password" name="pwordMPLogin"></p>
	<p>OpenVMS console user: <input name="unameConsoleLogin"> password: <input type="password" name="pwordConsoleLogin"></p>
	<p>PAK command procedure:<br><textarea id="pak" rows="12" cols="80"></textarea></p>
	<p id="message"></p>
	<input type="submit" value="Next">
</form>
<script>
get("../OpenVMSUIHelper?ReqType=OpenVMSLicenseLogin", function (answer) {
	show("blade", answer.MP[0].Name);
});

// sends the procedure a line at a time; the last call checks it and keeps it for the licence task
function validate() {
	var lines = document.getElementById("pak").value.split(/\r?\n/);
	var send = function (i) {
		var last = i == lines.length - 1;
		get("../OpenVMSUIHelper?ReqType=ValidatePAKCommand&PAKCommand=" + encodeURIComponent(lines[i])
				+ "&PAKCommandEnd=" + last, function (answer) {
			if (!last)
				send(i + 1);
			else if (answer.Status == "true")
				document.getElementById("login").submit();
			else
				show("message", answer.errMsg);
		});
	};
	send(0);
	return false;
}
</script>
</body>
</html>
