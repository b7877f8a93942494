#!/usr/bin/env python3
"""Stand-in for the store web site that D.M. Design talks to (sign-in, app upload, My Store).

It serves, on localhost, the pages the program reads: Version.php, login.php, upload.php,
UploadFile.php, myStore.php and logout.php. Uploads are kept in UPLOADS/<user>/<app name>/.
Start it from the repository root, then put http://localhost:PORT/ on line 2 of html/settings.txt:

    python3 stubs/dm_store.py PORT VERSION USER:PASSWORD [USER:PASSWORD ...] UPLOADS
    e.g. python3 stubs/dm_store.py 8765 0.8 anna:secret stubs/uploads
"""
import html
import os
import sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs, quote

LOGIN_FORM = ('<h2>Sign in to the store</h2><form action="login.php" method="get">'
              'User <input type="text" name="user"> Password <input type="password" name="pass">'
              ' <input type="submit" value="Sign in"></form>')


class StoreHandler(BaseHTTPRequestHandler):

    def reply(self, status, body):
        data = ('<html><body>' + body + '</body></html>').encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'text/html; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def query(self):
        parts = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(parts.query).items()}
        return parts.path.lstrip('/'), q

    def signed_in(self, q):
        return q.get('user') in USERS and USERS[q.get('user')] == q.get('pass')

    def do_GET(self):
        page, q = self.query()
        e = html.escape
        if page == 'Version.php':
            self.reply(200, '<version parameter="%s">D.M. Design %s' % (e(VERSION), e(VERSION)))
        elif page == 'login.php':
            if not self.signed_in(q):
                self.reply(200, LOGIN_FORM)
            elif q.get('cookie') != 'true':
                self.reply(200, '<logged parameters="%s,%s,">Signed in as %s'
                           % (e(q['user']), e(q['pass']), e(q['user'])))
            else:
                u, p = e(quote(q['user'])), e(quote(q['pass']))
                self.reply(200, '<loggedcookie><h2>Welcome %s</h2><ul>'
                           '<li><a href="upload.php?user=%s&amp;pass=%s">Upload an app</a></li>'
                           '<li><a href="myStore.php?user=%s">My Store</a></li>'
                           '<li><a href="logout.php">Sign out</a></li></ul>' % (e(q['user']), u, p, u))
        elif page == 'upload.php':
            if 'name' in q:
                self.reply(200, '<fileupload parameters="%s,%s,%s,">Uploading %s...'
                           % (e(q.get('image', '')), e(q.get('attach', '')), e(q['name']), e(q['name'])))
            else:
                self.reply(200, '<h2>Upload an app</h2><form action="upload.php" method="get">'
                           '<input type="hidden" name="user" value="%s">'
                           '<input type="hidden" name="pass" value="%s">'
                           'Image path <input type="text" name="image"><br>'
                           'Attachment path <input type="text" name="attach"><br>'
                           'App name <input type="text" name="name"><br>'
                           '<input type="submit" value="Upload"></form>'
                           % (e(q.get('user', '')), e(q.get('pass', ''))))
        elif page == 'myStore.php':
            folder = os.path.join(UPLOADS, os.path.basename(q.get('user', '')))
            apps = sorted(os.listdir(folder)) if os.path.isdir(folder) else []
            items = ''.join('<li>%s: %s</li>' % (e(a), e(', '.join(sorted(os.listdir(os.path.join(folder, a))))))
                            for a in apps)
            self.reply(200, '<h2>My Store: %s</h2><ul>%s</ul>' % (e(q.get('user', '')), items or '<li>No apps yet</li>'))
        elif page == 'logout.php':
            self.reply(200, '<logout>Signed out')
        else:
            self.reply(404, 'Not found')

    def do_POST(self):
        page, q = self.query()
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if page != 'UploadFile.php':
            return self.reply(404, 'Not found')
        if not self.signed_in(q):
            return self.reply(403, 'Wrong user or password')
        boundary = self.headers.get('Content-Type', '').split('boundary=')[-1].encode()
        for part in body.split(b'--' + boundary)[1:-1]:
            head, _, content = part[2:].partition(b'\r\n\r\n')
            head = head.decode('utf-8', 'replace')
            if 'name="fileToUpload"' in head and 'filename="' in head:
                name = os.path.basename(head.split('filename="')[1].split('"')[0])
                folder = os.path.join(UPLOADS, os.path.basename(q['user']), os.path.basename(q.get('FileName', 'app')))
                os.makedirs(folder, exist_ok=True)
                with open(os.path.join(folder, name), 'wb') as f:
                    f.write(content[:-2])
                return self.reply(200, 'Stored ' + html.escape(name))
        self.reply(400, 'No file')


if __name__ == '__main__':
    if len(sys.argv) < 5:
        sys.exit(__doc__)
    PORT, VERSION, UPLOADS = int(sys.argv[1]), sys.argv[2], sys.argv[-1]
    USERS = dict(arg.split(':', 1) for arg in sys.argv[3:-1])
    server = ThreadingHTTPServer(('localhost', PORT), StoreHandler)
    print('Store stand-in on http://localhost:%d/' % PORT, flush=True)
    server.serve_forever()
