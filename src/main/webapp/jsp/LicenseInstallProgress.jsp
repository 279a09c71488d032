<%@ page contentType="text/html; charset=UTF-8" %><% session.setAttribute("com.hp.GalteVo.CurrentPage", "LicenseInstallProgress"); %><!DOCTYPE html>
<html>
<head><title>Licence registration progress</title><script src="galtevo.js"></script></head>
<body>
<h1>Licence registration progress</h1>
<table id="blades"></table>
<p id="message"></p>
<input type="button" value="Cancel" onclick="cancelTasks('LIP')">
<input type="button" value="Finish" onclick="finish()">
<p id="blurb"></p>
<script>
get("../OpenVMSUIHelper?ReqType=OpenVMSLicenseLogin", function (answer) {
	answer.MP.length = 1;
	bladeRows(answer);
	runTask("InstallLicense", "LIPB0", 0);
});
blurbs();
</script>
</body>
</html>
