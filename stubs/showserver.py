#!/usr/bin/env python3
"""Stand-in for the show's servers, for tests and tries on this machine.

It answers for every host name the app names (stubs/hosts points them at 127.0.0.1), on port 80
(http) and 443 (https): the sync server (show database, current revision, newest alert), the
settings and device server (show config, update, friends, messages, profile pictures), the
sign-in stand-in (login, online-account and badge links), the licence stand-in (feature access
codes, always refused), the ad service stand-in (ad feed) and the asset hosts (images, PDFs).
It builds the show database from show/schema.sql and show/data.sql, and keeps each device's
state in memory while it runs.

    showserver.py --certs DIR   make DIR/cert.pem, key.pem and truststore.p12 (password changeit)
    showserver.py DIR           serve, with the certificate in DIR
"""
import email.parser
import gzip
import html
import json
import os
import re
import sqlite3
import ssl
import subprocess
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SHOW = os.path.join(HERE, 'show')
ABBR = 'truckworld2012'


def load_json(name):
    with open(os.path.join(SHOW, name), encoding='utf-8') as f:
        return json.load(f)


def build_show():
    db = sqlite3.connect(':memory:', check_same_thread=False)
    for name in ('schema.sql', 'data.sql'):
        with open(os.path.join(SHOW, name), encoding='utf-8') as f:
            db.executescript(f.read())
    return db, gzip.compress(db.serialize())


SHOW_DB, SHOW_GZ = build_show()
LOCK = threading.Lock()
DEVICES = {}    # install_id -> fm_id
ACCOUNTS = {}   # fm_id -> the account's state
REMOVED = set() # frozenset({fm_id, fm_id}) of friends removed with defriend


def server_date(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime('%Y/%m/%d %H:%M:%S +0000')


def device_date(text):
    """The app sends dates as yyMMddHHmm in GMT."""
    return datetime.strptime(text, '%y%m%d%H%M').replace(tzinfo=timezone.utc).timestamp()


def account(fm_id):
    if fm_id not in ACCOUNTS:
        ACCOUNTS[fm_id] = {'profile': None, 'pversion': 0, 'schedule': [], 'exhibitors': [],
                           'statistics': [], 'ratings': [], 'surveys': [], 'inbox': [],
                           'picture': None, 'next_item_id': 1}
    return ACCOUNTS[fm_id]


def account_for(install_id, fmid=None):
    """The account of an install: the one it was linked to, else the fm_id it names, else a new one."""
    if install_id not in DEVICES:
        DEVICES[install_id] = fmid if fmid else 'fm-' + uuid.uuid4().hex[:12]
    return DEVICES[install_id]


def check_account(username, password):
    for a in load_json('accounts.json'):
        if a['username'].lower() == (username or '').lower() and a['password'] == password:
            return a
    return None


def update(q, body, host):
    install = body['install_id']
    fm_id = account_for(install, q.get('fmid'))
    acct = account(fm_id)
    names = {v: k for k, v in body.get('sn', {}).items()}
    ids = {v: k for k, v in body.get('i', {}).items()}
    for s in body.get('s', []):
        acct['statistics'].append({'action': names[s['n']], 'date': device_date(s['d']),
                                   'id': ids.get(s.get('o')), 'subId': ids.get(s.get('i')), 'duration': s.get('s')})
    for r in body.get('r', []):
        acct['ratings'].append({'schedule_id': ids[r['s']], 'date': device_date(r['d']), 'rating': r['r'],
                                'answers': [r.get('q%d' % n) for n in range(1, 6)], 'comments': r.get('c')})
    new_ids = []
    for item in body.get('si', []):
        if not item.get('id'):
            item['id'] = acct['next_item_id']
            acct['next_item_id'] += 1
        new_ids.append(item['id'])
        acct['schedule'].append(dict(item, origin=install))
    for kind in ('eb', 'ev'):
        for e in body.get(kind, []):
            acct['exhibitors'].append(dict(e, kind=kind, origin=install))
    for s in body.get('survey', []):
        acct['surveys'].append(dict(s, origin=install))
    p = body.get('p') or {}
    fields = {'first_name': p.get('fn'), 'last_name': p.get('ln'), 'email': p.get('e'), 'title': p.get('t'),
              'company': p.get('c'), 'phone': p.get('p'), 'twitter_profile': p.get('tp')}
    if any(fields.values()) and fields != acct['profile'] and p.get('v', 0) > acct['pversion']:
        acct['profile'], acct['pversion'] = fields, p['v']

    si, ei = int(q.get('si') or 0), int(q.get('ei') or 0)
    schedule, custom = [], []
    for item in acct['schedule'][si:]:
        if item['origin'] == install:
            continue
        if item.get('ssid'):
            schedule.append({'schedule_id': item['ssid'], 'is_deleted': item['del']})
        else:
            custom.append({'start': server_date(device_date(item['date'])), 'minutes_long': int(item.get('dur') or 0),
                           'title': item.get('n') or '', 'schedule_id': '', 'is_external': item.get('ex', False),
                           'location_description': item.get('l') or '', 'notes': item.get('not') or '',
                           'color': item.get('c') or 0, 'exhibitor_id': item.get('esid') or '',
                           'deleted': item['del'], 'id': item['id']})
    tags = {'eb': [], 'ev': []}
    for e in acct['exhibitors'][ei:]:
        if e['origin'] != install:
            tags[e['kind']].append({'exhibitor_id': e['esi'], 'deleted': e['del']})
    answer = {'new_schedule_ids': new_ids, 'schedule': schedule, 'custom_schedule': custom,
              'exhibitors': tags['eb'], 'exhibitors_visited': tags['ev'],
              'si': len(acct['schedule']), 'ei': len(acct['exhibitors']), 'fm_id': fm_id,
              'beta': False, 'pversion': acct['pversion'], 'inbox': acct['inbox']}
    if acct['profile']:
        answer['profile'] = acct['profile']
    return answer


def friends(q, host):
    me = account_for(q['install_id'])
    out = []
    for fm_id, acct in ACCOUNTS.items():
        p = acct['profile']
        if fm_id == me or not p or frozenset((me, fm_id)) in REMOVED:
            continue
        picture = 'https://%s/%s/android/profilePicture/%s.jpg' % (host, ABBR, fm_id) if acct['picture'] else ''
        out.append({'id': fm_id, 'first_name': p['first_name'] or '', 'last_name': p['last_name'] or '',
                    'title': p['title'] or '', 'company': p['company'] or '', 'email': p['email'] or '',
                    'twitter_profile': p['twitter_profile'] or '', 'phone': p['phone'] or '',
                    'profile_image_url': picture, 'profile_thumb_url': picture, 'status': '',
                    'status_date': 0, 'status_exhibitor_id': '', 'sending_schedule': 0,
                    'sharing_schedule': 0, 'ts': acct['pversion']})
    return {'friends': out}


def send_message(form):
    sender = account_for(form['install_id'])
    if form.get('to') not in ACCOUNTS:
        return 404, 'unknown recipient'
    ACCOUNTS[form['to']]['inbox'].append({'_id': uuid.uuid4().hex, 'date': server_date(time.time()),
                                          'from_attendee_id': sender, 'from_exhibitor_id': '',
                                          'message': form.get('message', ''), 'subject': form.get('subject', '')})
    return 200, 'OK'


def upload_picture(headers, data):
    parts = email.parser.BytesParser().parsebytes(
        b'Content-Type: ' + headers['Content-Type'].encode() + b'\r\n\r\n' + data)
    fields = {p.get_param('name', header='content-disposition'): p.get_payload(decode=True) for p in parts.get_payload()}
    acct = account(account_for(fields['install_id'].decode()))
    acct['picture'] = fields['image']
    return 200, 'OK'


def link_badge(q):
    for b in load_json('badges.json'):
        if b['badge'] == q.get('badge') and b['profile']['last_name'].lower() == (q.get('lastname') or '').lower():
            return {'error': False, 'profile': b['profile']}
    return {'error': True}


def newest_alert():
    row = SHOW_DB.execute('SELECT serverId, status, description FROM conferenceAlerts WHERE android <> 0 AND date < ? '
                          'ORDER BY date DESC LIMIT 1', (int(time.time()),)).fetchone()
    return {'_id': row[0], 'title': row[1], 'description': row[2]} if row else None


def news_page(feed):
    items = ''.join('<h2>%s</h2><p class="date">%s</p><p>%s</p>' % (html.escape(n['title']), n['date'], html.escape(n['body']))
                    for n in load_json('news.json') if not feed or n['feed'] == feed)
    return '<html><body><h1>News</h1>%s</body></html>' % items


TYPES = {'.png': 'image/png', '.jpg': 'image/jpeg', '.gif': 'image/gif', '.pdf': 'application/pdf',
         '.html': 'text/html; charset=utf-8', '.json': 'application/json'}


class Handler(BaseHTTPRequestHandler):

    def send(self, status, body, ctype='application/json'):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        url = urlsplit(self.path)
        host = (self.headers.get('Host') or '').split(':')[0]
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        data = self.rfile.read(int(self.headers.get('Content-Length') or 0)) if method == 'POST' else b''
        m = re.match(r'^/%s/(.+)$' % ABBR, url.path)
        path = m.group(1) if m else None
        with LOCK:
            if path == 'data/currentVersion':
                return self.send(200, str(SHOW_DB.execute('SELECT currentRevision FROM shows').fetchone()[0]), 'text/plain')
            if path == 'data/db.sqlite3.gz':
                return self.send(200, SHOW_GZ, 'application/x-gzip')
            if path == 'data/alert.android.json':
                alert = newest_alert()
                return self.send(200, alert) if alert else self.send(404, {})
            if path == 'settings/json':
                return self.send(200, load_json('settings.json'))
            if path == 'android/update' and method == 'POST':
                return self.send(200, update(q, json.loads(data), host))
            if path == 'android/friends' and method == 'POST':
                return self.send(200, friends(q, host))
            if path == 'android/defriend':
                REMOVED.add(frozenset((account_for(q['install_id']), q['friend_id'])))
                return self.send(200, 'OK', 'text/plain')
            if path == 'android/sendMessage' and method == 'POST':
                form = {k: v[0] for k, v in parse_qs(data.decode('utf-8'), keep_blank_values=True).items()}
                return self.send(*send_message(form), 'text/plain')
            if path == 'android/uploadProfilePicture' and method == 'POST':
                return self.send(*upload_picture(self.headers, data), 'text/plain')
            m = re.match(r'^android/profilePicture/(.+)\.jpg$', path or '')
            if m and m.group(1) in ACCOUNTS and ACCOUNTS[m.group(1)]['picture']:
                return self.send(200, ACCOUNTS[m.group(1)]['picture'], 'image/jpeg')
            if path == 'android/linkAccount' and method == 'POST':
                login = {k: v[0] for k, v in parse_qs(data.decode('utf-8'), keep_blank_values=True).items()}
                a = check_account(login.get('username'), login.get('password'))
                if a:
                    DEVICES[q['install_id']] = a['fm_id']
                    acct = account(a['fm_id'])
                    if acct['profile'] is None:
                        acct['profile'], acct['pversion'] = a['profile'], 1
                return self.send(200, {'error': a is None})
            if path == 'android/linkBadge':
                return self.send(200, link_badge(q))
            m = re.match(r'^unlock/(.+)$', path or '')
            if m:
                # The sign-in stand-in checks the login (code = password); feature access codes are refused.
                ok = 'username' in q and check_account(q['username'], m.group(1)) is not None
                return self.send(200, {'result': 'OK' if ok else 'refused'})
            if path == 'ads/android.json':
                return self.send(200, load_json('ads.json'))
            if path == 'news/android':
                return self.send(200, news_page(q.get('feedName')), 'text/html; charset=utf-8')
        return self.static(host, url.path)

    def static(self, host, path):
        file = os.path.normpath(os.path.join(SHOW, 'files', host, path.lstrip('/')))
        if not file.startswith(os.path.join(SHOW, 'files')) or not os.path.isfile(file):
            return self.send(404, 'not found', 'text/plain')
        with open(file, 'rb') as f:
            self.send(200, f.read(), TYPES.get(os.path.splitext(file)[1], 'application/octet-stream'))

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def log_message(self, fmt, *args):
        pass


def make_certs(folder):
    os.makedirs(folder, exist_ok=True)
    if os.path.exists(os.path.join(folder, 'truststore.p12')):
        return
    with open(os.path.join(HERE, 'hosts')) as f:
        names = [line.split()[1] for line in f if line.strip() and not line.startswith('#')]
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
                    '-subj', '/CN=showserver', '-addext', 'subjectAltName=' + ','.join('DNS:' + n for n in names),
                    '-keyout', os.path.join(folder, 'key.pem'), '-out', os.path.join(folder, 'cert.pem')],
                   check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'showserver', '-storetype', 'PKCS12',
                    '-file', os.path.join(folder, 'cert.pem'), '-keystore', os.path.join(folder, 'truststore.p12'),
                    '-storepass', 'changeit'], check=True, capture_output=True)


def serve(folder):
    plain = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    secure = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(folder, 'cert.pem'), os.path.join(folder, 'key.pem'))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print('showserver: serving on 127.0.0.1:80 and :443', flush=True)
    plain.serve_forever()


if __name__ == '__main__':
    if sys.argv[1] == '--certs':
        make_certs(sys.argv[2])
    else:
        serve(sys.argv[1])
