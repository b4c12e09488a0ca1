#!/usr/bin/env python3
"""Stand-in for Logstash's HTTP input: answers every POST with 200, appends its body as one line to
the file named by the first argument, and prints it."""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Receiver(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8").replace("\n", " ")
        with open(sys.argv[1], "a", encoding="utf-8") as out:
            out.write(body + "\n")
        print(body, flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.end_headers()
        self.wfile.write(b"ok")

    def log_message(self, *args):
        pass


HTTPServer(("127.0.0.1", 8090), Receiver).serve_forever()
