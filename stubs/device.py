#!/usr/bin/env python3
"""Stand-in for the fiscal register (a Pirit-protocol KKT); a device is not rebuilt here.

A TCP server on 127.0.0.1 that speaks the Pirit framing and answers the commands the agent sends
from its own state: status bits, shift, configuration tables, FN data, registration and FN close
with growing document numbers, cash info from the last registration, the Kabinet flag and licences.
The state is kept in a JSON file, so it survives a restart. Key activation always refuses.

    python3 stubs/device.py [port] [--factory-number N] [--fns-url URL] [--unregistered]
                            [--shift-open] [--fn-expires-in DAYS] [--fn-almost-full] [--state FILE]
"""
import argparse, datetime, hashlib, json, os, socket, socketserver, threading, urllib.request, uuid
from urllib.parse import urlparse

FS, STX, ETX, ENQ, ACK = '\x1c', 0x02, 0x03, 0x05, 0x06
ENC = 'cp866'
LOCK = threading.Lock()


def crc(data: bytes) -> int:
    value = 0
    for b in data:
        value ^= b
    return value


def frame(packet_id: int, cmd: int, error: int, fields) -> bytes:
    data = ''.join('%s%s' % (f, FS) for f in fields)
    body = bytes([packet_id]) + ('%02X%02X' % (cmd, error)).encode() + data.encode(ENC) + bytes([ETX])
    return bytes([STX]) + body + ('%02X' % crc(body)).encode()


def now():
    return datetime.datetime.now()


def ddmmyy(d):
    return d.strftime('%d%m%y')


class DeviceError(Exception):
    def __init__(self, code, detail=0, text=''):
        self.code, self.detail, self.text = code, detail, text


class Device:
    def __init__(self, args):
        self.path = args.state
        self.state = self.load() or self.initial(args)
        # Options given on the command line win over the saved state.
        if args.factory_number: self.state['factory_number'] = args.factory_number
        if args.fns_url: self.state['tables']['83'] = args.fns_url
        # Shift and FN fill are what the register is doing now: they follow the options of each start.
        self.state['shift_open'] = args.shift_open
        self.state['fn_almost_full'] = args.fn_almost_full
        if args.fn_expires_in is not None:
            self.state['fn_expiry'] = ddmmyy(now() + datetime.timedelta(days=args.fn_expires_in))
        self.last_error = (0, '')
        self.save()

    def initial(self, args):
        registered = not args.unregistered
        return {
            'uuid': str(uuid.uuid4()), 'factory_number': '0491000085', 'model_index': 3,
            'model_name': 'VIKI_PRINT_57_FN', 'readable_model': 'Вики Принт 57 Ф', 'registry_name': 'ВИКИ ПРИНТ 57 Ф',
            'firmware_id': 665, 'firmware': '665.4.12', 'wifi_version': '2.2.0', 'wifi_module': True,
            'fn_number': '9999078900012345', 'fn_version': 'fn-1.2', 'ffd_id': 4, 'fn_ffd': 4, 'fn_live': 1,
            'fn_registered': registered, 'fiscal': registered, 'archive_closed': False,
            'fn_expiry': ddmmyy(now() + datetime.timedelta(days=400)), 'fn_almost_full': False,
            'shift_open': False, 'kabinet_registered': False, 'document_number': 1 if registered else 0,
            'registration_time': now().strftime('%d%m%y%H%M%S') if registered else None, 'automat': 0,
            'unsent': 0, 'cash': 1500.0, 'sales': [1000.0, 250.5], 'returns': [100.0, 0.0],
            'registration': {
                'name': 'ООО Ромашка', 'address': 'г. Москва, ул. Ленина, 1', 'inn': '7814148471',
                'reg_number': '0000000001047282', 'tax_mask': 1, 'work_mask': 0, 'autonomic': 0,
                'ofd_name': 'ОФД Тест', 'ofd_inn': '7704211201', 'payment_place': 'Магазин',
            } if registered else None,
            'tables': {'77': 'ofd.example', '78': '7779', '81': 'ОФД Тест', '83': 'www.nalog.gov.ru',
                       '201': '', '202': '0'},
            # code;description;status;expiry - status bit0 activated, bit1 active
            'licenses': ['1;НДС 20%;0;', '5;ЭДО;0;', '8;Подписка;0;', '11;Интернет;0;'],
        }

    def load(self):
        if self.path and os.path.exists(self.path):
            with open(self.path, encoding='utf-8') as f:
                return json.load(f)

    def save(self):
        if self.path:
            os.makedirs(os.path.dirname(os.path.abspath(self.path)), exist_ok=True)
            with open(self.path + '.tmp', 'w', encoding='utf-8') as f:
                json.dump(self.state, f, ensure_ascii=False, indent=1)
            os.replace(self.path + '.tmp', self.path)

    def answer(self, cmd, fields):
        s = self.state
        sub = int(fields[0]) if fields and fields[0].strip().lstrip('-').isdigit() else None
        if cmd == 0x00:
            flags = (0 if s['fiscal'] else 2) | (4 if s['shift_open'] else 0) \
                | (16 if s['archive_closed'] else 0) | (0 if s['fn_registered'] else 32)
            return ['0', str(flags), '0']
        if cmd == 0x01:
            values = s['sales'] if sub == 3 else s['returns'] if sub == 5 else [0.0, 0.0]
            return [str(sub), '%.2f' % values[0], '%.2f' % values[1]] + ['0.00'] * 14
        if cmd == 0x02:
            info = {2: s['firmware_id'], 70: s['firmware'], 71: s['wifi_version'], 21: s['model_index'],
                    22: 8 | (16 if s['wifi_module'] else 0), 7: '%.2f' % s['cash']}
            if sub == 23:
                return ['23', '0', '0', str(s['automat'])]
            if sub not in info:
                raise DeviceError(2)
            return [str(sub), str(info[sub])]
        if cmd == 0x06:
            return ['1', str(self.last_error[0]), self.last_error[1]]
        if cmd in (0x10, 0x9F):
            return []
        if cmd == 0x11:
            return [s['tables'].get(fields[0], '')]
        if cmd == 0x12:
            s['tables'][fields[0]] = fields[2] if len(fields) > 2 else ''
            return []
        if cmd == 0x13:
            return [ddmmyy(now()), now().strftime('%H%M%S')]
        if cmd == 0x60:
            return self.register(fields)
        if cmd == 0x71:
            if not s['fn_registered'] or s['archive_closed']:
                raise DeviceError(3, 1, 'ФН не зарегистрирован или архив закрыт')
            s['archive_closed'] = True
            return self.fiscal_document()
        if cmd == 0x78:
            reg = s['registration_time'] or ''
            answers = {2: ['2', '0', '0', '4' if s['fn_almost_full'] else '0'],
                       4: ['4', reg[:6], reg[6:]],
                       7: ['7', '0', str(s['unsent']), '0', ddmmyy(now())],
                       14: ['14', s['fn_version'], str(s['fn_live']), str(s['ffd_id']), '0', '0'],
                       22: ['22', '0', str(s['fn_ffd'])]}
            if sub not in answers:
                raise DeviceError(2)
            return answers[sub]
        if cmd == 0x87:
            return self.update_firmware(sub, fields[1], fields[2])
        if cmd == 0xA6:
            r = s['registration'] or {}
            t = s['tables']
            return [r.get('name', ''), r.get('address', ''), r.get('inn', ''), s['fn_number'], '',
                    r.get('reg_number', ''), str(r.get('tax_mask', 0)), str(r.get('autonomic', 0)),
                    r.get('ofd_name', ''), r.get('ofd_inn', ''), t.get('77', ''), t.get('78', '0'), t.get('83', ''),
                    str(r.get('work_mask', 0)), s['fn_expiry'], ddmmyy(now()), now().strftime('%H%M%S'),
                    r.get('payment_place', '')]
        if cmd == 0xA7:
            return [s['uuid'], str(s['model_index']), s['model_name'], s['readable_model'], s['registry_name'],
                    s['factory_number'], '1']
        if cmd == 0xA8:
            s['kabinet_registered'] = sub == 1
            return []
        if cmd == 0xA9:
            return ['1' if s['kabinet_registered'] else '0']
        if cmd == 0xAA:
            if sub == 4:
                return ['4', '0', str(len(s['licenses']))] + s['licenses']
            # A licence check stays in force: no key is ever accepted.
            raise DeviceError(3, 1, 'Ключ активации не подходит')
        raise DeviceError(2)

    def fiscal_document(self):
        s = self.state
        s['document_number'] += 1
        s['registration_time'] = now().strftime('%d%m%y%H%M%S')
        sign = hashlib.md5(('%s%d' % (s['fn_number'], s['document_number'])).encode()).hexdigest()
        return [str(s['document_number']), str(int(sign[:8], 16)), ddmmyy(now()), now().strftime('%H%M%S')]

    def register(self, f):
        s = self.state
        if s['shift_open']:
            raise DeviceError(3, 2, 'Смена открыта')
        if s['archive_closed']:
            raise DeviceError(3, 3, 'Архив ФН закрыт')
        reg_type = int(f[0])
        if reg_type == 1 and s['fn_registered']:
            raise DeviceError(3, 4, 'ФН уже зарегистрирован')
        r = dict(s['registration'] or {})
        r.update({'reg_number': f[1], 'inn': f[2], 'tax_mask': int(f[3] or 0), 'work_mask': int(f[4] or 0)})
        if len(f) > 19:
            r.update({'name': (f[8] + ' ' + f[9]).strip(), 'address': (f[10] + ' ' + f[11]).strip(),
                      'payment_place': f[12], 'ofd_name': f[14], 'ofd_inn': f[15],
                      'autonomic': 1 if int(f[4] or 0) & 2 else 0})
            s['tables']['81'] = f[14]
            s['tables']['83'] = f[17]
            s['automat'] = int(f[18] or 0)
            s['ffd_id'] = int(f[19] or s['ffd_id'])
        s['registration'] = r
        s['fn_registered'] = s['fiscal'] = True
        return self.fiscal_document()

    def update_firmware(self, kind, url, md5):
        try:  # only an address of this machine can be bound
            with socket.socket() as probe:
                probe.bind((urlparse(url).hostname, 0))
        except OSError:
            raise DeviceError(3, 5, 'Адрес прошивки не на этой машине')
        with urllib.request.urlopen(url, timeout=30) as response:
            data = response.read()
        if hashlib.md5(data).hexdigest().lower() != md5.lower():
            raise DeviceError(3, 6, 'Контрольная сумма прошивки не совпадает')
        key = 'firmware' if kind == 1 else 'wifi_version'
        text = data[:32].decode('ascii', 'ignore').strip()
        if text.count('.') == 2 and text.replace('.', '').isdigit():
            self.state[key] = text
        return []


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        buf = b''
        while True:
            chunk = self.request.recv(4096)
            if not chunk:
                return
            buf += chunk
            while buf:
                if buf[0] == ENQ:
                    self.request.sendall(bytes([ACK]))
                    buf = buf[1:]
                    continue
                if buf[0] != STX:
                    buf = buf[1:]
                    continue
                end = buf.find(bytes([ETX]))
                if end < 0 or len(buf) < end + 3:
                    break
                packet, buf = buf[:end + 3], buf[end + 3:]
                self.request.sendall(self.server.reply(packet))


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True

    def __init__(self, port, device):
        super().__init__(('127.0.0.1', port), Handler)
        self.device = device

    def reply(self, packet: bytes) -> bytes:
        packet_id, cmd = packet[5], int(packet[6:8], 16)
        fields = packet[8:-3].decode(ENC).split(FS)[:-1]
        if crc(packet[1:-2]) != int(packet[-2:], 16):
            return frame(packet_id, cmd, 1, [])
        with LOCK:
            try:
                answer = self.device.answer(cmd, fields)
                self.device.save()
                return frame(packet_id, cmd, 0, answer)
            except DeviceError as e:
                self.device.last_error = (e.detail, e.text)
                return frame(packet_id, cmd, e.code, [])
            except Exception as e:
                self.device.last_error = (99, str(e))
                return frame(packet_id, cmd, 3, [])


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('port', nargs='?', type=int, default=9998)
    parser.add_argument('--factory-number')
    parser.add_argument('--fns-url')
    parser.add_argument('--unregistered', action='store_true')
    parser.add_argument('--shift-open', action='store_true')
    parser.add_argument('--fn-expires-in', type=int)
    parser.add_argument('--fn-almost-full', action='store_true')
    parser.add_argument('--state')
    args = parser.parse_args()
    if args.state is None:
        args.state = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'device-%d.json' % args.port)
    server = Server(args.port, Device(args))
    print('device stand-in on 127.0.0.1:%d, factory number %s' % (args.port, server.device.state['factory_number']),
          flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
