#!/usr/bin/env python3
"""Stand-in for the device server that the Lite player talks to (data/DeviceApi.kt).

A plain replacement that lets the player's code run here: it keeps real state (pairing codes,
tokens, packages built from files, stored heartbeats, command acks, proof events, update
downloads) and answers every DeviceApi call. It is not the real server.

    python3 stubs/device_server.py [--port 8080] [--content DIR]

Content (default stubs/content): config.json, package.json with the files it names in media/,
feeds.json, and app/adnav-player-<versionCode>.apk for updates. Admin calls for whoever runs it:
    POST /admin/pair {"code": "123456"}                      confirm a pairing code
    POST /admin/command {"kind": "...", "payload": {...}}    queue a command for the screens
    GET  /admin/state                                         what the server has received
"""
import argparse
import hashlib
import json
import mimetypes
import os
import re
import secrets
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API = "/api/v1/device/"
CODE_TTL_S = 600
TOKEN_TTL_S = 3600
PROOF_FIELDS = ("publication_id", "playlist_item_id", "screen_id", "content_version_id",
                "started_at", "outcome", "idempotency_key")


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def digest(data):
    return hashlib.sha256(data).hexdigest()


def read_bytes(path):
    with open(path, "rb") as f:
        return f.read()


class State:
    """Everything the server knows; one lock guards it all."""

    def __init__(self, content):
        self.content = content
        self.lock = threading.Lock()
        self.registrations = {}   # registration id -> {code, expires, screen_id, confirmed}
        self.access = {}          # access token -> screen id
        self.refresh = {}         # refresh token -> (screen id, current access token)
        self.commands = []        # queued, not yet handed out
        self.received = {"heartbeats": [], "acks": [], "events": {}, "downloads": [], "commands_sent": []}

    def path(self, *parts):
        return os.path.join(self.content, *parts)

    def read_json(self, name):
        try:
            with open(self.path(name), "rb") as f:
                return json.load(f)
        except FileNotFoundError:
            return None


class Handler(BaseHTTPRequestHandler):
    server_version = "device-stand-in"
    state = None  # set in main()

    # ---- plumbing ------------------------------------------------------------------------

    def log_message(self, fmt, *args):
        pass

    def note(self, code, extra=""):
        print(f"{time.strftime('%H:%M:%S')} {self.command} {self.path} -> {code}{' ' + extra if extra else ''}", flush=True)

    def base(self):
        return f"http://{self.headers.get('Host', '127.0.0.1')}"

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw) if raw else {}
        except ValueError:
            return None

    def send(self, code, data=None, headers=None, extra=""):
        raw = b"" if data is None else (data if isinstance(data, bytes) else json.dumps(data, ensure_ascii=False).encode())
        self.send_response(code)
        if data is not None and not isinstance(data, bytes):
            self.send_header("Content-Type", "application/json; charset=utf-8")
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        if code not in (204, 304):
            self.wfile.write(raw)
        self.note(code, extra)

    def tagged(self, data, etag, extra=""):
        """200 with the ETag, or 304 when the player already has it."""
        if self.headers.get("If-None-Match") == etag:
            return self.send(304, extra=extra)
        self.send(200, data, {"ETag": etag}, extra)

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:] if auth.startswith("Bearer ") else None

    def screen(self):
        """The paired screen of a live access token, or None (the caller answers 401)."""
        with self.state.lock:
            return self.state.access.get(self.bearer())

    # ---- routing -------------------------------------------------------------------------

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path, _, query = self.path.partition("?")
        if path.startswith("/admin/"):
            return self.admin(method, path[len("/admin/"):])
        if path.startswith("/media/"):
            return self.media(path[len("/media/"):])
        if not path.startswith(API):
            return self.send(404, {"error": "not found"})
        call = path[len(API):]
        if (method, call) == ("POST", "announce"):
            return self.announce()
        if (method, call) == ("POST", "activate"):
            return self.activate()
        if (method, call) == ("POST", "auth/refresh"):
            return self.refresh_token()
        screen = self.screen()
        if screen is None:
            return self.send(401, {"error": "unauthorized"})
        m = re.fullmatch(r"commands/([^/]+)/ack", call)
        d = re.fullmatch(r"app/download/(\d+)", call)
        l = re.fullmatch(r"logo-access/([^/]+)", call)
        handlers = {
            ("GET", "config"): lambda: self.config(screen),
            ("GET", "packages/current"): self.package,
            ("POST", "assets-access"): self.assets_access,
            ("GET", "feeds"): self.feeds,
            ("POST", "heartbeat"): lambda: self.heartbeat(screen),
            ("GET", "commands/next"): lambda: self.next_commands(screen),
            ("POST", "events/playback"): self.playback_events,
            ("GET", "app/latest"): self.latest_app,
        }
        if method == "POST" and m:
            return self.ack(screen, m.group(1))
        if method == "GET" and d:
            return self.download_app(int(d.group(1)))
        if method == "POST" and l:
            return self.logo_access(l.group(1))
        handler = handlers.get((method, call))
        if handler is None:
            return self.send(404, {"error": "not found"})
        handler()

    # ---- pairing and tokens --------------------------------------------------------------

    def announce(self):
        code = f"{secrets.randbelow(1_000_000):06d}"
        reg = str(uuid.uuid4())
        expires = time.time() + CODE_TTL_S
        with self.state.lock:
            self.state.registrations[reg] = {"code": code, "expires": expires, "confirmed": False,
                                             "screen_id": f"screen-{reg[:8]}"}
        self.send(200, {"registration_id": reg, "pairing_code": code, "pairing_code_expires_at": iso(expires),
                        "poll_interval_seconds": 3, "poll_max_wait_seconds": 30}, extra=f"pairing code {code}")

    def activate(self):
        b = self.body() or {}
        with self.state.lock:
            r = self.state.registrations.get(b.get("registration_id"))
            if r is None or r["code"] != b.get("pairing_code") or r["expires"] < time.time():
                return self.send(404, {"error": "unknown or expired code"})
            if not r["confirmed"]:
                return self.send(204)
            access, refresh = secrets.token_hex(16), secrets.token_hex(16)
            self.state.access[access] = r["screen_id"]
            self.state.refresh[refresh] = (r["screen_id"], access)
            del self.state.registrations[b["registration_id"]]
        self.send(200, {"access_token": access, "refresh_token": refresh, "expires_in": TOKEN_TTL_S,
                        "tenant_id": "tenant-1", "screen_id": r["screen_id"], "description": "Stand-in screen"},
                  extra=f"paired {r['screen_id']}")

    def refresh_token(self):
        token = self.bearer()
        with self.state.lock:
            known = self.state.refresh.get(token)
            if known is None:
                return self.send(401, {"error": "unknown refresh token"})
            screen, old = known
            self.state.access.pop(old, None)
            access = secrets.token_hex(16)
            self.state.access[access] = screen
            self.state.refresh[token] = (screen, access)
        self.send(200, {"access_token": access, "refresh_token": token, "expires_in": TOKEN_TTL_S})

    # ---- config, package, media, feeds ---------------------------------------------------

    def config(self, screen):
        config = self.state.read_json("config.json") or {}
        config.update({"registration_id": "stand-in", "tenant_id": "tenant-1", "screen_id": screen})
        logo = config.get("owner_logo")
        if logo:
            logo["access_url"] = f"{self.base()}{API}logo-access/{logo['asset_id']}"
        body = json.dumps(config, ensure_ascii=False, sort_keys=True).encode()
        self.tagged(json.loads(body), f'"{digest(body)[:16]}"')

    def logo_access(self, asset_id):
        logo = (self.state.read_json("config.json") or {}).get("owner_logo") or {}
        if logo.get("asset_id") != asset_id:
            return self.send(404, {"error": "unknown logo"})
        self.send(200, {"data": {"version_id": f"logo-{asset_id}", "url": f"{self.base()}/media/{logo['file']}",
                                 "expires_at": iso(time.time() + 3600)}})

    def package(self):
        pkg = self.state.read_json("package.json")
        if pkg is None:
            return self.send(204)
        h = hashlib.sha256(json.dumps(pkg["items"], sort_keys=True).encode())
        for version, name in sorted(pkg.get("media", {}).items()):
            h.update(version.encode())
            h.update(read_bytes(self.state.path("media", name)))
        package_hash = h.hexdigest()
        body = {key: pkg.get(key) for key in ("publication_id", "version_no", "effective_from", "effective_to")}
        body.update({"package_hash": package_hash, "items": pkg["items"],
                     "media": {"assets_access_url": f"{self.base()}{API}assets-access"}})
        self.tagged(body, f'"{package_hash[:16]}"', extra=f"package {package_hash[:8]}")

    def assets_access(self):
        asked = (self.body() or {}).get("version_ids") or []
        files = (self.state.read_json("package.json") or {}).get("media", {})
        expires = iso(time.time() + 3600)
        urls = {v: {"url": f"{self.base()}/media/{files[v]}", "expires_at": expires} for v in asked if v in files}
        self.send(200, {"data": {"urls": urls}}, extra=f"{len(urls)}/{len(asked)} urls")

    def media(self, name):
        path = self.state.path("media", os.path.basename(name))
        if not os.path.isfile(path):
            return self.send(404, {"error": "no such file"})
        data = read_bytes(path)
        kind = mimetypes.guess_type(path)[0] or "application/octet-stream"
        self.send(200, data, {"Content-Type": kind}, extra=f"{len(data)} bytes")

    def feeds(self):
        try:
            raw = read_bytes(self.state.path("feeds.json"))
        except FileNotFoundError:
            return self.send(204)
        feeds = json.loads(raw)
        feeds["generated_at"] = iso(time.time())
        self.tagged(feeds, f'"{digest(raw)[:16]}"')

    # ---- reports -------------------------------------------------------------------------

    def heartbeat(self, screen):
        beat = dict(self.body() or {}, screen_id=screen, received_at=iso(time.time()))
        with self.state.lock:
            self.state.received["heartbeats"].append(beat)
        self.send(200, {"ok": True, "next_poll_interval_seconds": 30},
                  extra=f"{beat.get('playback_status')} pub={beat.get('current_publication_id')}")

    def next_commands(self, screen):
        with self.state.lock:
            out, self.state.commands = self.state.commands, []
            self.state.received["commands_sent"] += [dict(c, screen_id=screen) for c in out]
        self.send(200, {"commands": out}, extra=f"{len(out)} commands")

    def ack(self, screen, command_id):
        reason = (self.body() or {}).get("failure_reason")
        with self.state.lock:
            self.state.received["acks"].append({"command_id": command_id, "screen_id": screen,
                                                "failure_reason": reason, "at": iso(time.time())})
        self.send(200, {"ok": True}, extra=f"{command_id} {reason or 'ok'}")

    def playback_events(self):
        events = (self.body() or {}).get("events") or []
        if any(not isinstance(e, dict) or any(e.get(k) in (None, "") for k in PROOF_FIELDS) for e in events):
            return self.send(422, {"error": "an event lacks a required field"}, extra=f"{len(events)} events")
        with self.state.lock:
            stored = self.state.received["events"]
            fresh = [e for e in events if e["idempotency_key"] not in stored]
            for e in fresh:
                stored[e["idempotency_key"]] = e
        self.send(200, {"batch_id": str(uuid.uuid4()), "received_count": len(events),
                        "deduplicated_count": len(events) - len(fresh)}, extra=f"{len(fresh)} new events")

    # ---- updates -------------------------------------------------------------------------

    def releases(self):
        found = {}
        for name in os.listdir(self.state.path("app")) if os.path.isdir(self.state.path("app")) else []:
            m = re.fullmatch(r"adnav-player-(\d+)\.apk", name)
            if m:
                found[int(m.group(1))] = self.state.path("app", name)
        return found

    def latest_app(self):
        releases = self.releases()
        if not releases:
            return self.send(204)
        code = max(releases)
        data = read_bytes(releases[code])
        self.send(200, {"version_code": code, "version_name": f"build {code}", "size_bytes": len(data),
                        "sha256": digest(data), "download_url": f"{self.base()}{API}app/download/{code}"},
                  extra=f"version {code}")

    def download_app(self, code):
        path = self.releases().get(code)
        if path is None:
            return self.send(404, {"error": "no such release"})
        data = read_bytes(path)
        with self.state.lock:
            self.state.received["downloads"].append({"version_code": code, "at": iso(time.time())})
        self.send(200, data, {"Content-Type": "application/vnd.android.package-archive"}, extra=f"{len(data)} bytes")

    # ---- admin ---------------------------------------------------------------------------

    def admin(self, method, call):
        if (method, call) == ("GET", "state"):
            with self.state.lock:
                r = self.state.received
                return self.send(200, {"screens": sorted(set(self.state.access.values())),
                                       "heartbeats": r["heartbeats"], "acks": r["acks"],
                                       "events": list(r["events"].values()), "downloads": r["downloads"],
                                       "commands_sent": r["commands_sent"], "queued_commands": self.state.commands})
        b = self.body() or {}
        if (method, call) == ("POST", "pair"):
            with self.state.lock:
                r = next((r for r in self.state.registrations.values()
                          if r["code"] == b.get("code") and r["expires"] >= time.time()), None)
                if r is not None:
                    r["confirmed"] = True
            if r is None:
                return self.send(404, {"error": "unknown or expired code"})
            return self.send(200, {"ok": True, "screen_id": r["screen_id"]}, extra=f"code {b.get('code')} confirmed")
        if (method, call) == ("POST", "command") and b.get("kind"):
            now = time.time()
            command = {"id": str(uuid.uuid4()), "command_kind": b["kind"], "payload": b.get("payload") or {},
                       "created_at": iso(now), "expires_at": iso(now + 3600)}
            with self.state.lock:
                self.state.commands.append(command)
            return self.send(200, command, extra=f"queued {b['kind']}")
        self.send(404, {"error": "not found"})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in device server for the Lite player")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--content", default=os.path.join(here, "content"))
    args = parser.parse_args()
    Handler.state = State(os.path.abspath(args.content))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"device stand-in on http://127.0.0.1:{args.port}/ with content {Handler.state.content}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
