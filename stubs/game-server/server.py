#!/usr/bin/env python3
"""Stand-in for the game platform server, the program on the family PC that the app's GameStore
talks to (the real one can't be had here). Python 3's standard library only.

    python3 server.py PORT

Listens on 127.0.0.1:PORT.  POST /api takes JSON, with the device id in the X-Device-Id header:
  {"action":"list"}                -> {"ok":true,"games":[{id,type,name,emoji,desc,version,downloads[,url]}]}
  {"action":"getHtml","id":"..."}  -> {"ok":true,"html":"..."}, counting one download per device id
anything else                      -> {"ok":false,"error":"..."}
The catalogue is catalog.json beside this file, read on every request; an html game's page is the
file it names under games/.  A url game whose url starts with "/" is served here too (GET), and its
url is given out as an absolute address on the host the app asked.  Download counts live in memory.
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
GAMES = os.path.join(HERE, "games")
downloads = {}  # game id -> set of device ids
lock = threading.Lock()


def catalog():
    with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False))

    def do_GET(self):
        name = self.path.split("?")[0]
        path = os.path.realpath(os.path.join(HERE, name.lstrip("/")))
        if not path.startswith(GAMES + os.sep) or not os.path.isfile(path):
            return self.send(404, "not found", "text/plain; charset=utf-8")
        with open(path, encoding="utf-8") as f:
            self.send(200, f.read(), "text/html; charset=utf-8")

    def do_POST(self):
        if self.path != "/api":
            return self.send(404, "not found", "text/plain; charset=utf-8")
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.answer({"ok": False, "error": "bad json"})
        device = self.headers.get("X-Device-Id", "")
        action = req.get("action")
        try:
            games = catalog()
        except (OSError, ValueError):
            return self.answer({"ok": False, "error": "catalogue unreadable"})
        if action == "list":
            out = []
            for g in games:
                item = {k: g[k] for k in ("id", "type", "name", "emoji", "desc", "version")}
                with lock:
                    item["downloads"] = len(downloads.get(g["id"], ()))
                if g["type"] == "url":
                    url = g["url"]
                    item["url"] = "http://" + self.headers.get("Host", "") + url if url.startswith("/") else url
                out.append(item)
            return self.answer({"ok": True, "games": out})
        if action == "getHtml":
            g = next((g for g in games if g["id"] == req.get("id") and g["type"] == "html"), None)
            if g is None:
                return self.answer({"ok": False, "error": "no such game"})
            with open(os.path.join(GAMES, g["file"]), encoding="utf-8") as f:
                html = f.read()
            if device:
                with lock:
                    downloads.setdefault(g["id"], set()).add(device)
            return self.answer({"ok": True, "html": html})
        return self.answer({"ok": False, "error": "unknown action"})

    def log_message(self, fmt, *args):
        sys.stderr.write("game-server: " + fmt % args + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("game-server on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
