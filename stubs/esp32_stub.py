#!/usr/bin/env python3
"""
ESP32 stand-in: a stand-in for the ESP32 coin-slot and charging board that the
GarbeVel kiosk app talks to (AppState.getEsp32Base). It serves the board's HTTP
API on 127.0.0.1 so the app can run and be tried without the real board.

It keeps the board's state in memory:
  - coin slot: a pulse counter (one pulse = one peso, monotonic within a boot),
    a boot epoch (changes on every reboot) and the accept switch;
  - coin-slot lease: which tablet holds the slot and for how long;
  - charging channels: battery (from /battery), min/max thresholds, relay,
    manual override, slot id and mode. The relay follows the thresholds
    (ON below min, OFF at or above max, unchanged in between) unless a manual
    override was set by /relay/on or /relay/off.

Board API (what the app calls):
  GET  /credit                    {"pulse_count", "boot_epoch", "accepting"}      (CoinslotManager)
  POST /accept        {"accept": true|false}  sets what /credit reports as accepting (LicenseGate)
  GET  /owner?tablet_id=T         {"is_free", "owner_tablet_id", "lease_remaining_secs", "is_self"}
                                                                                    (OwnerStatusPoller)
  POST /battery?channel=i         {"battery": N}   0..100                         (BatterySenderService)
  GET  /status                    {"charging": {"channels": [{"channel_index", "battery", "relay": "ON"|"OFF",
                                   "min_threshold", "max_threshold", "manual_override", "slot_id", "mode"}]}}
  POST /set-threshold?channel=i   {"min": N, "max": N}   min < max, 0..100       (SmartChargingManager)
  POST /relay/on?channel=i        manual override, relay ON
  POST /relay/off?channel=i       manual override, relay OFF
  POST /config?channel=i          {"slot_id": "...", "mode": "..."}  (either); mode "auto" clears the override
  GET  /v2/discover               {"channels": [{"channel_index", "slot_id"}]}
  Success is HTTP 200 with a JSON body; a bad channel or body gives 400/404 with {"ok": false, "error"}.

Operator calls (for tries, not called by the app):
  POST /op/drop?pesos=N           N coins' worth of pulses reach the counter (counted whatever the accept
                                  switch says, as the app's CoinslotManager expects: case D)
  POST /op/reboot                 new boot_epoch, pulse count back to 0, lease freed, relays off,
                                  battery readings and manual overrides cleared (thresholds, slot ids,
                                  modes and the accept switch are kept, as the board keeps them in flash)
  POST /op/lease?tablet_id=X&secs=N   hands the coin-slot lease to tablet X for N seconds (secs=0 frees it)

Usage:
  python3 stubs/esp32_stub.py PORT [CHANNELS]      (CHANNELS defaults to 4; PORT 0 picks a free port)
  e.g. python3 stubs/esp32_stub.py 8765
       then AppState.setEsp32Base(ctx, "http://127.0.0.1:8765")
  curl -s http://127.0.0.1:8765/credit
  curl -s -X POST 'http://127.0.0.1:8765/op/drop?pesos=5'
  curl -s -X POST http://127.0.0.1:8765/accept -d '{"accept": false}'
  curl -s -X POST 'http://127.0.0.1:8765/op/lease?tablet_id=tablet_2&secs=60'
  curl -s 'http://127.0.0.1:8765/owner?tablet_id=tablet_1'
  curl -s -X POST 'http://127.0.0.1:8765/battery?channel=0' -d '{"battery": 20}'
  curl -s http://127.0.0.1:8765/status
  curl -s -X POST http://127.0.0.1:8765/op/reboot
It prints "ESP32 stand-in listening on http://127.0.0.1:PORT" once it serves, then one line per request.
"""

import json
import math
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class BadRequest(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


class Board:
    """In-memory state of the coin slot and the charging channels. All access holds the lock."""

    def __init__(self, channels):
        self.lock = threading.Lock()
        self.boot_epoch = 0
        self.accepting = True
        self.channels = [
            {"slot_id": "slot%d" % (i + 1), "mode": "auto", "min_threshold": 30, "max_threshold": 90}
            for i in range(channels)
        ]
        self.boot()

    # ── boot ───────────────────────────────────────────────────────────
    def boot(self):
        # A new epoch on every boot, strictly later than the last one even within the same second.
        self.boot_epoch = max(int(time.time()), self.boot_epoch + 1)
        self.pulse_count = 0
        self.lease_holder = ""
        self.lease_until = 0.0
        for ch in self.channels:
            ch["battery"] = -1
            ch["relay"] = False
            ch["manual_override"] = False

    def reboot(self):
        self.boot()
        return self.credit()

    # ── coin slot ──────────────────────────────────────────────────────
    def credit(self):
        return {"pulse_count": self.pulse_count, "boot_epoch": self.boot_epoch, "accepting": self.accepting}

    def drop(self, pesos):
        self.pulse_count += pesos
        return self.credit()

    def set_accept(self, accept):
        self.accepting = accept
        return {"ok": True, "accepting": self.accepting}

    # ── lease ──────────────────────────────────────────────────────────
    def lease_remaining(self):
        if not self.lease_holder:
            return 0
        left = self.lease_until - time.monotonic()
        if left <= 0:
            self.lease_holder = ""
            return 0
        return int(math.ceil(left))

    def owner(self, tablet_id):
        remaining = self.lease_remaining()
        holder = self.lease_holder
        return {
            "is_free": holder == "",
            "owner_tablet_id": holder,
            "lease_remaining_secs": remaining,
            "is_self": holder != "" and holder == tablet_id,
        }

    def lease(self, tablet_id, secs):
        if secs <= 0:
            self.lease_holder = ""
            self.lease_until = 0.0
        else:
            self.lease_holder = tablet_id
            self.lease_until = time.monotonic() + secs
        # The operator is no tablet, so the answer is /owner as any other tablet sees it.
        return self.owner("")

    # ── charging ───────────────────────────────────────────────────────
    def channel(self, index):
        if index < 0 or index >= len(self.channels):
            raise BadRequest(404, "no channel %d" % index)
        return self.channels[index]

    @staticmethod
    def follow_thresholds(ch):
        # Relay follows the thresholds unless manually overridden; between min and max it holds.
        if ch["manual_override"] or ch["battery"] < 0:
            return
        if ch["battery"] < ch["min_threshold"]:
            ch["relay"] = True
        elif ch["battery"] >= ch["max_threshold"]:
            ch["relay"] = False

    def channel_json(self, index):
        ch = self.channels[index]
        return {
            "channel_index": index,
            "battery": ch["battery"],
            "relay": "ON" if ch["relay"] else "OFF",
            "min_threshold": ch["min_threshold"],
            "max_threshold": ch["max_threshold"],
            "manual_override": ch["manual_override"],
            "slot_id": ch["slot_id"],
            "mode": ch["mode"],
        }

    def status(self):
        return {"charging": {"channels": [self.channel_json(i) for i in range(len(self.channels))]}}

    def discover(self):
        return {"channels": [{"channel_index": i, "slot_id": ch["slot_id"]}
                             for i, ch in enumerate(self.channels)]}

    def set_battery(self, index, battery):
        ch = self.channel(index)
        ch["battery"] = battery
        self.follow_thresholds(ch)
        return dict(ok=True, **self.channel_json(index))

    def set_threshold(self, index, lo, hi):
        ch = self.channel(index)
        if not (0 <= lo < hi <= 100):
            raise BadRequest(400, "need 0 <= min < max <= 100")
        ch["min_threshold"] = lo
        ch["max_threshold"] = hi
        self.follow_thresholds(ch)
        return dict(ok=True, **self.channel_json(index))

    def set_relay(self, index, on):
        ch = self.channel(index)
        ch["relay"] = on
        ch["manual_override"] = True
        return dict(ok=True, **self.channel_json(index))

    def config(self, index, slot_id, mode):
        ch = self.channel(index)
        if slot_id is not None:
            ch["slot_id"] = slot_id
        if mode is not None:
            ch["mode"] = mode
            if mode == "auto":
                ch["manual_override"] = False
                self.follow_thresholds(ch)
        return dict(ok=True, **self.channel_json(index))


def str_param(query, name):
    values = query.get(name)
    if not values or not values[0]:
        raise BadRequest(400, "missing %s" % name)
    return values[0]


def int_param(query, name, lowest=None):
    try:
        value = int(str_param(query, name))
    except ValueError:
        raise BadRequest(400, "%s must be an integer" % name)
    if lowest is not None and value < lowest:
        raise BadRequest(400, "%s must be at least %d" % (name, lowest))
    return value


def body_int(body, name, lo, hi):
    value = body.get(name)
    if isinstance(value, bool) or not isinstance(value, int) or not (lo <= value <= hi):
        raise BadRequest(400, "%s must be an integer %d..%d" % (name, lo, hi))
    return value


def body_bool(body, name):
    value = body.get(name)
    if not isinstance(value, bool):
        raise BadRequest(400, "%s must be true or false" % name)
    return value


def body_str(body, name):
    value = body.get(name)
    if value is not None and not isinstance(value, str):
        raise BadRequest(400, "%s must be a string" % name)
    return value


class Handler(BaseHTTPRequestHandler):
    server_version = "ESP32Stub/1"

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        if not raw.strip():
            return {}
        try:
            body = json.loads(raw)
        except ValueError:
            raise BadRequest(400, "body is not JSON")
        if not isinstance(body, dict):
            raise BadRequest(400, "body must be a JSON object")
        return body

    def send_json(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        q = parse_qs(url.query)
        board = self.server.board
        get_routes = {
            "/credit": lambda b: board.credit(),
            "/owner": lambda b: board.owner(q.get("tablet_id", [""])[0]),
            "/status": lambda b: board.status(),
            "/v2/discover": lambda b: board.discover(),
        }
        post_routes = {
            "/accept": lambda b: board.set_accept(body_bool(b, "accept")),
            "/battery": lambda b: board.set_battery(int_param(q, "channel"), body_int(b, "battery", 0, 100)),
            "/set-threshold": lambda b: board.set_threshold(int_param(q, "channel"),
                                                            body_int(b, "min", 0, 100), body_int(b, "max", 0, 100)),
            "/relay/on": lambda b: board.set_relay(int_param(q, "channel"), True),
            "/relay/off": lambda b: board.set_relay(int_param(q, "channel"), False),
            "/config": lambda b: board.config(int_param(q, "channel"), body_str(b, "slot_id"), body_str(b, "mode")),
            "/op/drop": lambda b: board.drop(int_param(q, "pesos", 1)),
            "/op/reboot": lambda b: board.reboot(),
            "/op/lease": lambda b: board.lease(str_param(q, "tablet_id"), int_param(q, "secs", 0)),
        }
        routes, other = (get_routes, post_routes) if method == "GET" else (post_routes, get_routes)
        try:
            if path not in routes:
                if path in other:
                    raise BadRequest(405, "use %s" % ("POST" if method == "GET" else "GET"))
                raise BadRequest(404, "no such endpoint %s" % path)
            # The body is read before the lock, so a slow client holds up no one else.
            body = self.read_json() if method == "POST" else {}
            with board.lock:
                result = routes[path](body)
            self.send_json(200, result)
        except BadRequest as e:
            self.send_json(e.code, {"ok": False, "error": e.message})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


def main(argv):
    if len(argv) < 2 or len(argv) > 3:
        sys.stderr.write("usage: python3 esp32_stub.py PORT [CHANNELS]\n")
        return 2
    port = int(argv[1])
    channels = int(argv[2]) if len(argv) == 3 else 4
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    server.board = Board(channels)
    print("ESP32 stand-in listening on http://127.0.0.1:%d (%d channels)" % (server.server_address[1], channels),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
