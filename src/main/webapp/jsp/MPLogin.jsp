<%@ page contentType="text/html; charset=UTF-8" %><% session.setAttribute("com.hp.GalteVo.CurrentPage", "MPLogin"); %><!DOCTYPE html>
<html>
<head><title>MP Login</title><script src="galtevo.js"></script></head>
<body>
<h1>Log in to the MPs</h1>
<form id="login" method="post" action="../PageHandlerServlet" onsubmit="return validate()">
	<table id="blades"></table>
	<p>Timeout (minutes): <input name="Timeout" id="Timeout"></p>
	<div id="infoserver" hidden>
		<p>InfoServer IP address: <input name="bootpIP" id="bootpIP"></p>
		<p>InfoServer service: <input name="bootpServiceName" id="bootpServiceName"></p>
		<p>Loader location: <input name="loaderLocation" id="loaderLocation"></p>
	</div>
	<p id="message"></p>
	<input type="submit" value="Next">
</form>
<script>
var infoServer = false;
get("../OpenVMSUIHelper?ReqType=MPLogin", function (answer) {
	var rows = "<tr><th>MP</th><th>IP address</th><th>User</th><th>Password</th></tr>";
	for (var i = 0; i < answer.MP.length; i++)
		rows += "<tr><td>" + answer.MP[i].Name + "</td><td>" + answer.MP[i].IP + "</td>"
			+ "<td><input name='unameMPLogin" + i + "'></td><td><input type='password' name='pwordMPLogin" + i + "'></td></tr>";
	document.getElementById("blades").innerHTML = rows;
	document.getElementById("Timeout").value = answer.Timeout;
	infoServer = answer.Media == "InfoServer";
	if (infoServer) {
		document.getElementById("infoserver").hidden = false;
		document.getElementById("bootpServiceName").value = answer.InfoService;
		document.getElementById("loaderLocation").value = answer.LoaderLocation;
	}
});

function validate() {
	if (!infoServer)
		return true;
	var ip = document.getElementById("bootpIP").value;
	get("../OpenVMSUIHelper?ReqType=ValidateBootPIP&IP=" + encodeURIComponent(ip), function (answer) {
		if (answer && answer.Status == "true")
			document.getElementById("login").submit();
		else
			show("message", ip + " is not a valid InfoServer address.");
	});
	return false;
}
</script>
</body>
</html>
