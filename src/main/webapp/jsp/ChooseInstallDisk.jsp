<%@ page contentType="text/html; charset=UTF-8" %><% session.setAttribute("com.hp.GalteVo.CurrentPage", "ChooseInstallDisk"); %><!DOCTYPE html>
<html>
<head><title>Choose the install disk</title><script src="galtevo.js"></script></head>
<body>
<h1>Choose the install disk</h1>
<form id="disks" method="post" action="../PageHandlerServlet" onsubmit="return validate()">
	<table id="blades"></table>
	<p id="message"></p>
	<input type="submit" id="next" value="Next" disabled>
	<input type="button" value="Cancel" onclick="cancelTasks('CID')">
</form>
<p id="blurb"></p>
<script>
var install = false, left = 0, fetched = 0;
get("../OpenVMSUIHelper?ReqType=ChooseInstallDisk", function (answer) {
	install = answer.Operation == "INSTALL_OPENVMS";
	bladeRows(answer, function (i) {
		return "<td><select name='Disk" + i + "' id='Disk" + i + "'></select></td>"
			+ (install ? "<td>SCS node <input name='scsName" + i + "' required> SCS system id <input name='scsSystemId" + i + "' required></td>" : "");
	});
	left = answer.MP.length;
	for (var i = 0; i < answer.MP.length; i++)
		fetchDisks(i);
});
blurbs();

function fetchDisks(i) {
	runTask("FetchDisk", "CDPB" + i, i, function (answer) {
		if (answer.Status == "1") {
			var select = document.getElementById("Disk" + i);
			for (var d = 0; d < answer.Disk.length; d++)
				select.add(new Option(answer.Disk[d], answer.Disk[d]));
			fetched++;
		} else if (install) {
			document.getElementsByName("scsName" + i)[0].disabled = true;
			document.getElementsByName("scsSystemId" + i)[0].disabled = true;
		}
		if (--left == 0 && fetched > 0)
			document.getElementById("next").disabled = false;
	});
}

function validate() {
	if (!install)
		return true;
	var query = "";
	for (var i = 0; i < 8; i++) {
		var input = document.getElementsByName("scsSystemId" + i)[0];
		query += "&scsSystemId" + i + "=" + (input && !input.disabled ? encodeURIComponent(input.value) : "");
	}
	get("../OpenVMSUIHelper?ReqType=ValidateSCSSystemId" + query, function (answer) {
		if (answer.Status == "true")
			document.getElementById("disks").submit();
		else
			show("message", answer.errMsg);
	});
	return false;
}
</script>
</body>
</html>
