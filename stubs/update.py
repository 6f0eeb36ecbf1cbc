#!/usr/bin/env python3
"""Stand-in for the update server (served by the vendor, not rebuilt here).

Describes the releases it holds in <data>/<project>/<product>/*.json, each
{"version": "1.1.0", "file": "name", "paid": false, "description": [{"header": "...", "content": ["..."]}]}
with the file beside it. It answers the update check and the patch list by comparing the asked
version with what it holds (a paid release stays forbidden unless the request says avail=true) and
serves the files with Content-Length.

    python3 stubs/update.py [port] [--data DIR]
"""
import argparse, glob, json, os
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))


def version_key(text):
    return tuple(int(p) for p in (text.split('.') + ['0', '0'])[:3])


class Handler(BaseHTTPRequestHandler):
    def send(self, status, data, content_type='application/json; charset=utf-8'):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def do_HEAD(self):
        self.send(200, b'')

    def releases(self, project, product, asked, avail):
        folder = os.path.join(self.server.data, project, product)
        found = []
        for path in glob.glob(os.path.join(folder, '*.json')):
            with open(path, encoding='utf-8') as f:
                release = json.load(f)
            if asked is None or version_key(release['version']) > version_key(asked):
                found.append(release)
        found.sort(key=lambda r: version_key(r['version']))
        allowed = [r for r in found if avail or not r.get('paid')]
        return allowed, len(allowed) < len(found)

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip('/').split('/')
        avail = parse_qs(url.query).get('avail', ['false'])[0] == 'true'
        if parts[0] == 'files' and len(parts) == 4:
            path = os.path.join(self.server.data, *parts[1:])
            if not os.path.isfile(path):
                return self.send(404, b'')
            with open(path, 'rb') as f:
                data = f.read()
            # A download the agent resumes asks for the rest with "Range: bytes=N-".
            start = int(self.headers.get('Range', 'bytes=0-')[6:].split('-')[0] or 0)
            if start >= len(data) > 0:
                return self.send(416, b'{"message": "range not satisfiable"}')
            return self.send(206 if start else 200, data[start:], 'application/octet-stream')
        if parts[:2] != ['v2', 'projects'] or len(parts) < 6 or parts[3] != 'products' or parts[5] != 'updates':
            return self.send(404, b'{"status": 404}')
        project, product = parts[2], parts[4]
        if len(parts) == 8 and parts[6] == 'check':
            allowed, _ = self.releases(project, product, parts[7], avail)
            body = {'status': 0, 'data': {'version': allowed[-1]['version'] if allowed else None}}
        else:
            asked = parts[6] if len(parts) > 6 else None
            allowed, forbidden = self.releases(project, product, asked, avail)
            host, port = self.server.server_address
            body = {'status': 0, 'data': {
                'patches': [{'version': {'from': asked, 'to': r['version']},
                             'file': {'url': 'http://%s:%d/files/%s/%s/%s' % (host, port, project, product, r['file'])}}
                            for r in reversed(allowed)],
                'hasForbidden': forbidden,
                'description': {'info': allowed[-1].get('description', []) if allowed else []}}}
        self.send(200, json.dumps(body, ensure_ascii=False).encode())

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('port', nargs='?', type=int, default=8082)
    parser.add_argument('--data', default=os.path.join(HERE, 'data', 'updates'))
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.data = args.data
    print('update stand-in on 127.0.0.1:%d, releases in %s' % (args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
