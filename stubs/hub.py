#!/usr/bin/env python3
"""Stand-in for the Kabinet hub, a server that commands the agent; it is not rebuilt here.

An HTTP server on 127.0.0.1 that does the real work on what the agent sends: PINs of the accounts
file register a device under their owner, handshake comes before other calls, poll hands out the
tasks dropped as JSON files into <data>/tasks and records the results that come back, cash info,
counters and registration reports are kept, and logs are uploaded to the stand-in itself.
Everything it keeps is in <data>/state.json and answers GET /state.

    python3 stubs/hub.py [port] [--data DIR] [--accounts FILE] [--password PASSWORD]
"""
import argparse, base64, hashlib, json, os, threading, uuid
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()


class Hub:
    def __init__(self, args):
        self.data, self.password = args.data, args.password
        os.makedirs(os.path.join(self.data, 'tasks'), exist_ok=True)
        with open(args.accounts, encoding='utf-8') as f:
            self.accounts = json.load(f)
        path = os.path.join(self.data, 'state.json')
        self.state = json.load(open(path, encoding='utf-8')) if os.path.exists(path) else {
            'devices': {}, 'cash_info': {}, 'counters': {}, 'registration_reports': [],
            'task_results': [], 'handed_tasks': [], 'uploads': [], 'next_task_id': 1}
        self.handshaked = set()

    def save(self):
        path = os.path.join(self.data, 'state.json')
        with open(path + '.tmp', 'w', encoding='utf-8') as f:
            json.dump(self.state, f, ensure_ascii=False, indent=1)
        os.replace(path + '.tmp', path)

    def call(self, method, body):
        device = body.get('uuid')
        data = body.get('data') or {}
        s = self.state
        if method == 'handshake':
            self.handshaked.add(device)
            return {'result': 'OK'}
        if method != 'unregister' and device not in self.handshaked:
            return {'result': 'NEED_HANDSHAKE'}
        if method == 'register':
            owner = self.accounts.get(str(data.get('pin')))
            if owner is None:
                return {'result': 'USER_FAILURE', 'message': 'Неверный PIN-код'}
            s['devices'][device] = owner
            return {'result': 'OK', 'data': {'owner': owner}}
        if device not in s['devices']:
            return {'result': 'OK'} if method == 'unregister' else {'result': 'NEED_REGISTERED'}
        if method == 'unregister':
            del s['devices'][device]
            return {'result': 'OK'}
        if method == 'who_am_i':
            return {'result': 'OK', 'data': {'owner': s['devices'][device]}}
        if method == 'poll':
            s['task_results'].extend(data.get('taskResults') or [])
            return {'result': 'OK', 'data': {'tasks': self.take_tasks()}}
        if method == 'cash_info_report':
            s['cash_info'][device] = data
        elif method == 'counters_report':
            s['counters'][device] = data
        elif method == 'registration_report':
            s['registration_reports'].append(data)
        elif method != 'make_order':
            return {'result': 'REQUEST_FAILURE', 'message': 'Неизвестный метод ' + method}
        return {'result': 'OK'}

    def take_tasks(self):
        folder = os.path.join(self.data, 'tasks')
        tasks = []
        for name in sorted(os.listdir(folder)):
            if not name.endswith('.json'):
                continue
            with open(os.path.join(folder, name), encoding='utf-8') as f:
                task = json.load(f)
            os.remove(os.path.join(folder, name))
            task['taskId'] = self.state['next_task_id']
            self.state['next_task_id'] += 1
            tasks.append(task)
            self.state['handed_tasks'].append(task)
        return tasks


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body=None):
        data = json.dumps(body, ensure_ascii=False).encode() if body is not None else b''
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorised(self):
        expected = 'Basic ' + base64.b64encode(('viki:%s' % self.server.hub.password).encode()).decode()
        return self.headers.get('Authorization') == expected

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_POST(self):
        parts = urlparse(self.path).path.strip('/').split('/')
        if parts[:2] != ['viki', 'v1'] or len(parts) != 4:
            return self.reply(404, {'message': 'not found'})
        if not self.authorised():
            return self.reply(401, {'message': 'unauthorised'})
        hub = self.server.hub
        with LOCK:
            answer = hub.call(parts[2], json.loads(self.body() or b'{}'))
            hub.save()
        self.reply(200, answer)

    def do_GET(self):
        url = urlparse(self.path)
        hub = self.server.hub
        if url.path == '/state':
            with LOCK:
                return self.reply(200, hub.state)
        if url.path == '/viki/upload/v1':
            if not self.authorised():
                return self.reply(401, {'message': 'unauthorised'})
            query = parse_qs(url.query)
            upload_id = str(uuid.uuid4())
            with LOCK:
                hub.state['uploads'].append({'id': upload_id, 'uuid': query.get('uuid', [''])[0],
                                             'model': query.get('model', [''])[0],
                                             'version': query.get('version', [''])[0], 'md5': None})
                hub.save()
            host, port = self.server.server_address
            return self.reply(200, {'id': upload_id, 'url': 'http://%s:%d/uploads/%s' % (host, port, upload_id),
                                    'headers': {}, 'parameters': {}})
        self.reply(404, {'message': 'not found'})

    def do_PUT(self):
        upload_id = urlparse(self.path).path.rsplit('/', 1)[-1]
        data = self.body()
        hub = self.server.hub
        with LOCK:
            upload = next((u for u in hub.state['uploads'] if u['id'] == upload_id), None)
            if upload is None:
                return self.reply(404, {'message': 'unknown upload'})
            md5 = hashlib.md5(data).hexdigest()
            if self.headers.get('ETag', '').strip('"').lower() != md5:
                return self.reply(400, {'message': 'md5 mismatch'})
            with open(os.path.join(hub.data, 'upload-%s.cslog' % upload_id), 'wb') as f:
                f.write(data)
            upload['md5'], upload['size'] = md5, len(data)
            hub.save()
        self.reply(201)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('port', nargs='?', type=int, default=8081)
    parser.add_argument('--data', default=os.path.join(HERE, 'data', 'hub'))
    parser.add_argument('--accounts', default=os.path.join(HERE, 'hub-accounts.json'))
    parser.add_argument('--password', default='agent-secret')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.hub = Hub(args)
    print('hub stand-in on 127.0.0.1:%d, tasks from %s' % (args.port, os.path.join(args.data, 'tasks')), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
