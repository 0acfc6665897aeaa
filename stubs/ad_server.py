#!/usr/bin/env python3
"""Stand-in for the outside ad server, on this machine only: not the real service.

GET /offers?unit_id=U answers with the offers that the JSON file holds for unit U (an empty array for
others), "{server}" in them replaced by this server's url. Every other request (events, tracking urls)
is answered 200. Each request is printed on a line: method, path, body.
Start: python3 stubs/ad_server.py PORT OFFERS.json   (PORT 0 takes a free one; the first line is the url)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def answer(self, body=""):
        sys.stdout.write(f"{self.command} {self.path} {body}\n")  # one write: threads don't mix lines
        sys.stdout.flush()
        url = urlparse(self.path)
        data = "ok"
        if url.path == "/offers":
            with open(sys.argv[2]) as file:
                offers = json.load(file).get(parse_qs(url.query).get("unit_id", [""])[0], [])
            data = json.dumps(offers).replace("{server}", base)
        self.send_response(200)
        self.send_header("Content-Length", str(len(data.encode())))
        self.end_headers()
        self.wfile.write(data.encode())

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
base = f"http://127.0.0.1:{server.server_port}"
print("listening on", base, flush=True)
server.serve_forever()
