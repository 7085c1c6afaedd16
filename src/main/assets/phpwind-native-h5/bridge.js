// Calls Java through prompt(): the app's JSWebChromeClient reads the text with JavaInterfaceParser.
// Array arguments reach Java as String[]. Answers the result text, or null when the call failed.
function callNative(fn, args) {
	var answer = prompt(JSON.stringify({functionName: fn, args: args || []}));
	try {
		var r = JSON.parse(answer);
		return r.code == 'ok' ? r.result : null;
	} catch (e) {
		return null;
	}
}

// Calls the forum site's api/NAME with form parameters and the signed-in user's key; done gets
// the JSON answer, or null (with a tip shown) when the site cannot be reached.
function api(name, params, done) {
	var body = [], key = callNative('getSecurityKey');
	if (key) params.securityKey = key;
	for (var p in params) body.push(encodeURIComponent(p) + '=' + encodeURIComponent(params[p]));
	var xhr = new XMLHttpRequest();
	xhr.open('POST', callNative('getWebSite') + 'api/' + name);
	xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	xhr.onload = function () {
		var r = null;
		try { r = JSON.parse(xhr.responseText); } catch (e) {}
		done(r);
	};
	xhr.onerror = function () {
		callNative('showTip', ['Cannot reach the site']);
		done(null);
	};
	xhr.send(body.join('&'));
}

function esc(s) {
	return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/'/g, '&#39;');
}

// A link that calls Java: fn and args are written into the onclick handler as JSON.
function link(text, fn, args) {
	return '<a href="javascript:void(0)" onclick="' + esc('callNative(' + JSON.stringify(fn) + ',' + JSON.stringify(args) + ')') + '">' + esc(text) + '</a>';
}

function openPost(post) {
	return link(post.title, 'openPostDetailActivity', ['post_detail', [String(post.id)]]);
}

function openForum(id, name) {
	return link(name, 'openForumActivity', ['forum_posts', [id, 'new'], name, id, name]);
}

// One paragraph a post: title (opens it), forum (opens the forum), author (opens the author's page) and replies.
function renderPosts(posts) {
	var html = '';
	for (var i = 0; i < posts.length; i++) {
		var p = posts[i];
		html += '<p>' + openPost(p) + '<br>' + openForum(p.forumId, p.forumName) + ' · '
			+ link(p.author, 'openNewActivity', ['user_posts', [String(p.uid), p.author]]) + ' · ' + p.replies + ' replies</p>';
	}
	return html || '<p>No posts yet.</p>';
}

// Post text: faces ([name] known to the app) become images, picture URLs become pictures that open
// the picture viewer, other URLs become links opened in the app.
var pictures = [];
function renderText(text) {
	var html = '', last = 0, re = /\[[^\]\s]+\]|https?:\/\/[^\s<>"']+/g, m;
	while ((m = re.exec(text))) {
		html += esc(text.slice(last, m.index));
		last = re.lastIndex;
		var s = m[0], face = s.charAt(0) == '[' ? callNative('getFaceFile', [s]) : null;
		if (s.charAt(0) == '[') {
			html += face ? '<img src="' + esc(face) + '" alt="' + esc(s) + '">' : esc(s);
		} else if (/\.(png|jpe?g|gif)$/i.test(s)) {
			pictures.push(s);
			html += '<br><img src="' + esc(s) + '" style="max-width:100%" onclick="showPicture(' + (pictures.length - 1) + ')"><br>'
				+ link('Share picture', 'sharePicToAPP', [s, s]) + '<br>';
		} else {
			html += link(s, 'urlShareActivity', [s, [], s]);
		}
	}
	return html + esc(text.slice(last));
}

function showPicture(i) {
	callNative('showPictures', [pictures.join('|'), String(i)]);
}
