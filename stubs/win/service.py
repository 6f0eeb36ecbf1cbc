"""Shared part of the stand-ins for the Windows tools wmic, net and reg (a host program is not rebuilt).

The ComProxy service is the register's route: "running" means something answers on the
agent_data_port of ComProxy.ini, i.e. the device stand-in, which net start starts and net stop ends.
Its folder and the registry live under $STUBS_DATA (stubs/data by default), out of git.
"""
import json, os, socket, subprocess, sys, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.environ.get('STUBS_DATA') or os.path.join(HERE, '..', 'data')
FOLDER = os.path.abspath(os.path.join(DATA, 'comproxy'))


def folder():
    """The service's install folder, laid out on first use like an installed ComProxy."""
    if not os.path.exists(os.path.join(FOLDER, 'ComProxy.ini')):
        os.makedirs(FOLDER, exist_ok=True)
        with open(os.path.join(FOLDER, 'ComProxy.ini'), 'w') as f:
            f.write('agent_data_port = 9998\nphysical_port = COM3\nvirtual_port = COM10\nvirtual_port_out = COM11\n')
        open(os.path.join(FOLDER, 'ComProxySrv.exe'), 'wb').close()
        with zipfile.ZipFile(os.path.join(FOLDER, 'ComProxy.jar'), 'w') as jar:
            jar.writestr('META-INF/MANIFEST.MF', 'Manifest-Version: 1.0\r\nComProxyVersion: 3.1.0\r\n\r\n')
    return FOLDER


def port():
    for line in open(os.path.join(folder(), 'ComProxy.ini')):
        key, _, value = line.partition('=')
        if key.strip() == 'agent_data_port':
            return int(value.strip())
    return 9998


def running():
    with socket.socket() as s:
        s.settimeout(1)
        return s.connect_ex(('127.0.0.1', port())) == 0


def start():
    subprocess.Popen([sys.executable, os.path.join(HERE, '..', 'device.py'), str(port()), '--state',
                      os.path.join(DATA, 'device-%d.json' % port())],
                     stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL, start_new_session=True)


def stop():
    subprocess.call(['pkill', '-f', 'device.py %d' % port()])


def registry_path():
    return os.path.join(DATA, 'registry.json')


def registry():
    path = registry_path()
    return json.load(open(path, encoding='utf-8')) if os.path.exists(path) else {}


def save_registry(values):
    os.makedirs(DATA, exist_ok=True)
    with open(registry_path(), 'w', encoding='utf-8') as f:
        json.dump(values, f, ensure_ascii=False, indent=1)
