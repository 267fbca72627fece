"""Stand-in for the MelvaLin web server, written for this app from its callers (see README).

Usage: python3 melvalin_server.py PORT DATA_JSON ASSETS_DIR

Listens on 127.0.0.1:PORT. /flashdata answers the modes that MelvaLinService asks for from the data
file, read anew for each request:
  {"dealers": [{"id": "7", "code": "champs", "name": "...", "flurry_key": "...",
                "locations": [{"latitude": 40.5, "longitude": -80.25}],
                "categories": [{"id": 1, "name": "...",
                                "products": [{"id": 42, "name": "...", "gallery_count": 2}]}],
                "notifications": [{"id": 1, "message": "...", "geo": false}]}]}
Every mode but get_all_accounts needs a dealer's matching id and code, or is refused with 403.
/assets/... serves the files under ASSETS_DIR (backgrounds, gallery pictures).
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT, DATA, ASSETS = int(sys.argv[1]), sys.argv[2], os.path.realpath(sys.argv[3])


def answer(mode, query, dealers):
    """Returns (status, body) for one /flashdata request."""
    if mode == "get_all_accounts":
        return 200, {"dealers": [{k: d[k] for k in ("id", "code", "name")} for d in dealers]}
    dealer = next((d for d in dealers if d["id"] == query.get("id") and d["code"] == query.get("code")), None)
    if dealer is None:
        return 403, {"error": "unknown dealer id or code"}
    if mode == "get_flurry_code1":
        return 200, {"flurry_api_key": dealer["flurry_key"]}
    if mode == "get_template_list_iphone":
        return 200, {"categories": [{"id": c["id"], "name": c["name"]} for c in dealer["categories"]],
                     "locations": dealer["locations"]}
    if mode == "get_display_data_iphone":
        category = next((c for c in dealer["categories"] if str(c["id"]) == query.get("template_compid")), None)
        if category is None:
            return 404, {"error": "unknown category"}
        return 200, {"products": category["products"]}
    if mode == "get_notifications":
        geo = query.get("geo") == "true"
        return 200, {"notifications": [{"id": n["id"], "message": n["message"]}
                                       for n in dealer["notifications"] if n.get("geo", False) == geo]}
    return 400, {"error": "unknown mode"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/flashdata":
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            with open(DATA, encoding="utf-8") as f:
                status, body = answer(query.get("mode"), query, json.load(f)["dealers"])
            self.send(status, json.dumps(body).encode("utf-8"), "application/json")
            return
        path = os.path.realpath(os.path.join(ASSETS, url.path[len("/assets/"):]))
        if url.path.startswith("/assets/") and path.startswith(ASSETS + os.sep) and os.path.isfile(path):
            with open(path, "rb") as f:
                self.send(200, f.read(), "application/octet-stream")
        else:
            self.send(404, b"not found", "text/plain")

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
