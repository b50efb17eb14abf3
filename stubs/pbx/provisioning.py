# stubs/pbx/provisioning.py: the PBX stand-in's provisioning web server, plain HTTP on 127.0.0.1:80.
# Serves RUN/www (PROVISIONING/sysconf_8815_sip.cfg, CHAIN/chainca.pem, ROOT/rootca.pem); a device's
# LOCAL_CA/<name>.pem and LOCAL_KEY/<name>.key are made by `start device <name>` on first request.
import functools, http.server, os, re, subprocess, sys

RUN = sys.argv[1]

class Handler(http.server.SimpleHTTPRequestHandler):
	def do_GET(self):
		m = re.fullmatch(r'/PROVISIONING/LOCAL_(?:CA/([\w-]*)\.pem|KEY/([\w-]*)\.key)', self.path)
		if m:
			name = m[1] if m[1] is not None else m[2]
			if not os.path.exists(os.path.join(RUN, 'www/PROVISIONING/LOCAL_CA', name + '.pem')):
				subprocess.run([os.path.join(os.path.dirname(__file__), 'start'), 'device', name], check=True)
		super().do_GET()

http.server.ThreadingHTTPServer(('127.0.0.1', 80), functools.partial(Handler, directory=os.path.join(RUN, 'www'))).serve_forever()
