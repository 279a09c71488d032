<%@ page contentType="text/html; charset=UTF-8" %><% session.setAttribute("com.hp.GalteVo.CurrentPage", "OpenVMSInstallProgress"); %><!DOCTYPE html>
<html>
<head><title>OpenVMS installation progress</title><script src="galtevo.js"></script></head>
<body>
<h1>OpenVMS installation progress</h1>
<table id="blades"></table>
<p id="message"></p>
<input type="button" value="Cancel" onclick="cancelTasks('OIP')">
<input type="button" value="Finish" onclick="finish()">
<p id="blurb"></p>
<script>
get("../OpenVMSUIHelper?ReqType=ChooseInstallDisk", function (all) {
	get("../OpenVMSUIHelper?ReqType=OpenVMSInstallProgress", function (answer) {
		bladeRows(answer);
		// a task's id carries the blade's index in the backing bean: its place in the list of all blades
		var taken = [];
		for (var row = 0; row < answer.MP.length; row++) {
			for (var i = 0; i < all.MP.length; i++) {
				if (!taken[i] && all.MP[i].Name == answer.MP[row].Name) {
					taken[i] = true;
					runTask("OpenVMSInstall", "IPPB" + i, row);
					break;
				}
			}
		}
	});
});
blurbs();
</script>
</body>
</html>
