#!/usr/bin/env python3
"""Stand-in for the statistics server (served by the vendor, not rebuilt here).

Accepts POST /viki/stats and keeps every body, one JSON per line, in <data>/stats.jsonl;
GET /stats answers them as a list.

    python3 stubs/statistics.py [port] [--data DIR]
"""
import argparse, json, os, threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def path_of_log(self):
        return os.path.join(self.server.data, 'stats.jsonl')

    def do_POST(self):
        if self.path != '/viki/stats':
            return self.send(404, {'status': 404})
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        with LOCK, open(self.path_of_log(), 'a', encoding='utf-8') as f:
            f.write(json.dumps(body, ensure_ascii=False) + '\n')
        self.send(200, {'status': 0})

    def do_GET(self):
        if self.path != '/stats':
            return self.send(404, {'status': 404})
        with LOCK:
            lines = open(self.path_of_log(), encoding='utf-8').read().splitlines() if os.path.exists(self.path_of_log()) else []
        self.send(200, [json.loads(l) for l in lines])

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('port', nargs='?', type=int, default=8083)
    parser.add_argument('--data', default=os.path.join(HERE, 'data', 'statistics'))
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.data = args.data
    print('statistics stand-in on 127.0.0.1:%d' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
