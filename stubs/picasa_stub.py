#!/usr/bin/env python3
"""Stand-in for the Picasa web-albums service, which can't be had here.

Usage: picasa_stub.py PORT DATA_DIR USER PASSWORD
Sign-in is a plain stand-in: USER with PASSWORD gets a token, anything else is refused with
BadAuthentication. The user's albums are the folders under DATA_DIR, listed as an Atom feed; a
posted photo entry's image (its base64 content) is stored in the album's folder.
"""
import base64
import os
import re
import secrets
import sys
import urllib.parse
import xml.etree.ElementTree as ET
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ATOM = '{http://www.w3.org/2005/Atom}'
KIND = ("<category scheme='http://schemas.google.com/g/2005#kind' "
        "term='http://schemas.google.com/photos/2007#%s'/>")
EXTENSIONS = {'image/png': 'png', 'image/jpeg': 'jpg', 'image/gif': 'gif'}
port, data, user, password = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[4]
token = secrets.token_hex(16)


def now():
    return datetime.now(timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.000Z')


def escape(text):
    return text.replace('&', '&amp;').replace('<', '&lt;')


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype='application/atom+xml; charset=UTF-8'):
        body = body.encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def user_path(self):
        """What follows /data/feed/api/user/USER; None, answered, for no token or another user."""
        path = urllib.parse.urlsplit(self.path).path
        prefix = '/data/feed/api/user/' + user
        if self.headers.get('Authorization') != 'GoogleLogin auth=' + token:
            self.answer(401, 'Token invalid', 'text/plain')
        elif path != prefix and not path.startswith(prefix + '/'):
            self.answer(404, 'Unknown user', 'text/plain')
        else:
            return path[len(prefix):]
        return None

    def do_GET(self):
        if self.user_path() is None:
            return
        url = 'http://%s/data/feed/api/user/%s' % (self.headers['Host'], user)
        entries = ''.join(
            "<entry><id>%s/albumid/%s</id><updated>%s</updated><title>%s</title>%s"
            "<gphoto:name>%s</gphoto:name></entry>" % (url, escape(n), now(), escape(n), KIND % 'album', escape(n))
            for n in sorted(os.listdir(data)) if os.path.isdir(os.path.join(data, n)))
        self.answer(200, "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom' "
                    "xmlns:gphoto='http://schemas.google.com/photos/2007'><id>%s</id><updated>%s</updated>"
                    "<title>%s</title>%s%s</feed>" % (url, now(), escape(user), KIND % 'user', entries))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.path == '/accounts/ClientLogin':
            form = urllib.parse.parse_qs(body.decode())
            if form.get('Email') == [user] and form.get('Passwd') == [password]:
                return self.answer(200, 'SID=%s\nLSID=%s\nAuth=%s\n' % (token, token, token), 'text/plain')
            return self.answer(403, 'Error=BadAuthentication\n', 'text/plain')
        rest = self.user_path()
        if rest is None:
            return
        match = re.fullmatch(r'/album(id)?/([^/]+)', rest)
        album = match and urllib.parse.unquote_plus(match.group(2))
        if not album or album in ('.', '..') or album != 'default' and not os.path.isdir(os.path.join(data, album)):
            return self.answer(404, 'No such album', 'text/plain')
        folder = os.path.join(data, album)
        os.makedirs(folder, exist_ok=True)
        entry = ET.fromstring(body)
        content = entry.find(ATOM + 'content')
        title = re.sub(r'[^\w.-]', '_', entry.findtext(ATOM + 'title') or '') or 'photo'
        name = '%d-%s.%s' % (len(os.listdir(folder)) + 1, title, EXTENSIONS.get(content.get('type'), 'bin'))
        with open(os.path.join(folder, name), 'wb') as f:
            f.write(base64.b64decode(content.text))
        url = 'http://%s%s/photoid/%s' % (self.headers['Host'], urllib.parse.urlsplit(self.path).path, name)
        ET.SubElement(entry, ATOM + 'id').text = url
        ET.SubElement(entry, ATOM + 'updated').text = now()
        ET.SubElement(entry, ATOM + 'link', rel='self', type='application/atom+xml', href=url)
        self.answer(201, ET.tostring(entry, encoding='unicode'))


ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
