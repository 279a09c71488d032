/* The calls the pages share: the servlets answer JSON built by hand. */

function get(url, callback) {
	var xhr = new XMLHttpRequest();
	xhr.onreadystatechange = function () {
		if (xhr.readyState != 4)
			return;
		var answer = null;
		try {
			answer = JSON.parse(xhr.responseText);
		} catch (e) {
		}
		if (callback)
			callback(answer);
	};
	xhr.open("GET", url, true);
	xhr.send();
}

function show(id, text) {
	document.getElementById(id).textContent = text;
}

/* A fact about OpenVMS or the BladeSystem while the user waits, renewed now and then. */
function blurbs() {
	get("../OpenVMSBlurbServlet?ReqType=OpenVMSBlurb", function (answer) {
		if (answer)
			show("blurb", answer.bladesFact);
	});
	setTimeout(blurbs, 20000);
}

/* Lists the blades of the answer, one row each, with cells for progress. */
function bladeRows(answer, extra) {
	var rows = "";
	for (var i = 0; i < answer.MP.length; i++)
		rows += "<tr><td>" + answer.MP[i].Name + "</td><td id='pct" + i + "'></td><td id='txt" + i + "'></td>"
			+ (extra ? extra(i) : "") + "</tr>";
	document.getElementById("blades").innerHTML = rows;
}

/* Starts a task and polls its status until it ends; done(answer) gets its last status. */
function runTask(jobType, reqId, row, done) {
	var url = "../OpenVMSTaskServlet?JobType=" + jobType + "&ReqId=" + reqId + "&Operation=";
	var update = function (answer) {
		if (!answer)
			return;
		show("pct" + row, answer.Percent + " %");
		show("txt" + row, answer.Text);
		if (answer.Status == "1" && answer.Percent != "100")
			setTimeout(function () { get(url + "Status", update); }, 3000);
		else if (done)
			done(answer);
	};
	get(url + "Start", update);
}

function cancelTasks(jobType) {
	get("../OpenVMSTaskServlet?Operation=Cancel&JobType=" + jobType + "&ReqId=" + jobType, function (answer) {
		if (answer)
			show("message", answer.Msg);
	});
}

function finish() {
	get("../OpenVMSTaskServlet?Operation=Cleanup&JobType=Cleanup&ReqId=Cleanup", function () {
		window.location = "../";
	});
}
