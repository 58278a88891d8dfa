#!/usr/bin/env python3
"""
Cloud stand-in: one server for the two services the GarbeVel kiosk app reaches at
AppState.getLicenseServer(), so the app can run and be tried without them:

1. the LICENCE SERVER (LicenseManager). This stand-in ALWAYS REFUSES: it issues no licence and
   no token, whatever the device, token or date. Licensing stays with the real server.
     POST /heartbeat      {"device_hash", "token"}  -> 403 {"ok": false, "error": "LICENSE_REFUSED"}
     POST /trial_expired  {"device_hash"}           -> 200 {"ok": true, "recorded": true}
                          (only a report: it is recorded and counted; it grants nothing)

2. the EARNINGS CLOUD (cloud/EarningsSyncManager, EarningsOverlay's pairing). It keeps in memory
   which owner claimed which device, the devices' tokens and each device's daily totals.
   Pairing: the tablet shows a QR carrying PairingTokenBuilder's code, base64url(JSON
   {device_hash, device_name, nonce, exp_unix_ms, sig}) with sig = lowercase hex
   HMAC-SHA256(secret, device_hash + nonce + str(exp_unix_ms)). The owner's app submits the
   scanned code (here: POST /owner/claim); the cloud checks the HMAC with the shared secret and
   the expiry, marks the device claimed and holds a token pair for it, which the tablet fetches
   by polling /pairing_status with the same code. Access tokens are JWTs (HS256, signed with a
   key made at start) with sub = device hash, cid = claim id and exp; refresh tokens are random
   and rotate on each refresh. A new claim of the device voids its earlier tokens.
     POST /pairing_status {"code"}              -> {"ok", "claimed": false}
                                                   | {"ok", "claimed": true, "access_token", "refresh_token"}
                                                   (the pair is handed out once)
     POST /refresh_token  {"refresh_token"}     -> {"ok", "access_token", "refresh_token", "expires_in"}
     POST /sync_earnings  Authorization: Bearer <access token>
                          {"device_hash", "entries": [{"date": "yyyy-MM-dd", "php": n >= 0}, ...]}
                          -> {"ok", "synced_count", "server_time_iso"}; each day's total is stored
                             as sent (0 removes the day)
   Errors are {"ok": false, "error": CODE, "message"}: UNAUTHORIZED (401: missing, bad, expired or
   voided token), DEVICE_NOT_OWNED (403: device not claimed, or not the token's device),
   RATE_LIMITED (429: more than --rate-limit syncs a minute for one device), SYNC_FAILED (400: bad
   payload); pairing: INVALID_CODE, CODE_EXPIRED, CODE_ALREADY_USED, DEVICE_OWNED_BY_OTHER,
   ALREADY_DELIVERED, PAIRING_NOT_CONFIGURED (no secret given).

Operator calls (the owner's app role; not called by the tablet):
  POST /owner/claim    {"code": "<scanned QR text>", "owner": "name"}   owner defaults to "owner"
  POST /owner/unclaim  {"device_hash"}      releases the device (its syncs then get DEVICE_NOT_OWNED)
  GET  /owner/devices                       every device: owner, claim state, name, last sync, days
  GET  /owner/earnings?device_hash=H        {"device_hash", "days": {date: php}, "total"}
  GET  /op/licence_log                      heartbeats refused, trial_expired reports received

Usage:
  python3 stubs/cloud_server.py PORT [PAIRING_SECRET_BASE64] [--access-ttl SECS] [--rate-limit N]
    PORT 0 picks a free port. PAIRING_SECRET_BASE64 is the app's build-time secret
    (mvn -Dqr.pairing.secret=...); without it pairing answers PAIRING_NOT_CONFIGURED.
    --access-ttl: access token lifetime (default 3600 s); --rate-limit: syncs per device per
    minute (default 30).
  e.g. SECRET=$(python3 -c 'import os,base64;print(base64.b64encode(os.urandom(32)).decode())')
       python3 stubs/cloud_server.py 8766 "$SECRET"
       then AppState.setLicenseServer(ctx, "http://127.0.0.1:8766"); build with -Dqr.pairing.secret=$SECRET
  curl -s -X POST http://127.0.0.1:8766/owner/claim -d '{"code": "<the QR text>"}'
  curl -s 'http://127.0.0.1:8766/owner/earnings?device_hash=<hash>'
It prints "Cloud stand-in listening on http://127.0.0.1:PORT" once it serves, then one line per request.
"""
import argparse
import base64
import binascii
import hashlib
import hmac
import json
import re
import secrets
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATE_RE = re.compile(r"^\d{4}-\d{2}-\d{2}$")


class ApiError(Exception):
    def __init__(self, code, error, message=""):
        super().__init__(message or error)
        self.code = code
        self.error = error
        self.message = message or error


def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def b64url_encode(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Cloud:
    """In-memory state of the licence log and the earnings cloud. All access holds the lock."""

    def __init__(self, pairing_secret, access_ttl, rate_limit):
        self.lock = threading.Lock()
        self.pairing_secret = pairing_secret      # raw bytes, or None
        self.jwt_key = secrets.token_bytes(32)
        self.access_ttl = access_ttl
        self.rate_limit = rate_limit
        self.heartbeats_refused = 0
        self.trial_reports = []
        self.devices = {}          # device_hash -> {owner, claimed, claim_id, name, days, last_sync, syncs}
        self.claims = {}           # nonce -> {device_hash, claim_id, tokens or None once delivered}
        self.refresh_tokens = {}   # refresh token -> (device_hash, claim_id)

    # ── licence (always refuses) ───────────────────────────────────────
    def heartbeat(self, body):
        self.heartbeats_refused += 1
        raise ApiError(403, "LICENSE_REFUSED", "this stand-in grants no licence")

    def trial_expired(self, body):
        self.trial_reports.append({"device_hash": str(body.get("device_hash", "")), "at": now_iso()})
        return {"ok": True, "recorded": True}

    def licence_log(self):
        return {"heartbeats_refused": self.heartbeats_refused, "trial_expired": self.trial_reports}

    # ── pairing ────────────────────────────────────────────────────────
    def verify_code(self, code):
        """The decoded pairing code if its HMAC matches the shared secret (expiry not checked here)."""
        if self.pairing_secret is None:
            raise ApiError(503, "PAIRING_NOT_CONFIGURED", "start the stand-in with the pairing secret")
        if not isinstance(code, str) or not code:
            raise ApiError(400, "INVALID_CODE", "missing code")
        try:
            fields = json.loads(b64url_decode(code.strip()))
        except (ValueError, binascii.Error):
            raise ApiError(400, "INVALID_CODE", "code is not base64url JSON")
        if not isinstance(fields, dict):
            raise ApiError(400, "INVALID_CODE", "code is not a JSON object")
        device_hash, nonce, exp, sig = (fields.get(k) for k in ("device_hash", "nonce", "exp_unix_ms", "sig"))
        if not (isinstance(device_hash, str) and device_hash and isinstance(nonce, str) and nonce
                and isinstance(exp, int) and not isinstance(exp, bool) and isinstance(sig, str)):
            raise ApiError(400, "INVALID_CODE", "code lacks device_hash, nonce, exp_unix_ms or sig")
        expected = hmac.new(self.pairing_secret, ("%s%s%d" % (device_hash, nonce, exp)).encode(),
                            hashlib.sha256).hexdigest()
        if not hmac.compare_digest(expected, sig):
            raise ApiError(400, "INVALID_CODE", "signature does not match")
        return fields

    def claim(self, body):
        fields = self.verify_code(body.get("code"))
        owner = body.get("owner") or "owner"
        if not isinstance(owner, str):
            raise ApiError(400, "INVALID_CODE", "owner must be a string")
        if fields["exp_unix_ms"] <= int(time.time() * 1000):
            raise ApiError(410, "CODE_EXPIRED", "the QR code has expired; refresh it on the tablet")
        if fields["nonce"] in self.claims:
            raise ApiError(409, "CODE_ALREADY_USED", "this QR code was already claimed")
        device_hash = fields["device_hash"]
        dev = self.devices.setdefault(device_hash, {"owner": None, "claimed": False, "claim_id": None,
                                                    "name": "", "days": {}, "last_sync": None, "syncs": []})
        if dev["claimed"] and dev["owner"] != owner:
            raise ApiError(409, "DEVICE_OWNED_BY_OTHER", "device is claimed by %s" % dev["owner"])
        # A new claim voids the device's earlier tokens.
        for rt in [rt for rt, (h, _) in self.refresh_tokens.items() if h == device_hash]:
            del self.refresh_tokens[rt]
        claim_id = secrets.token_hex(8)
        dev.update(owner=owner, claimed=True, claim_id=claim_id, name=str(fields.get("device_name", "")))
        self.claims[fields["nonce"]] = {"device_hash": device_hash, "claim_id": claim_id,
                                        "tokens": self.issue_tokens(device_hash, claim_id)}
        return {"ok": True, "device_hash": device_hash, "device_name": dev["name"], "owner": owner,
                "claimed_at": now_iso()}

    def unclaim(self, body):
        dev = self.devices.get(body.get("device_hash"))
        if dev is None or not dev["claimed"]:
            raise ApiError(404, "DEVICE_NOT_OWNED", "device is not claimed")
        dev.update(claimed=False, owner=None, claim_id=None)
        return {"ok": True, "device_hash": body.get("device_hash")}

    def pairing_status(self, body):
        fields = self.verify_code(body.get("code"))
        claim = self.claims.get(fields["nonce"])
        if claim is None:
            return {"ok": True, "claimed": False,
                    "expired": fields["exp_unix_ms"] <= int(time.time() * 1000)}
        if claim["tokens"] is None:
            raise ApiError(409, "ALREADY_DELIVERED", "the tokens of this claim were already handed out")
        tokens, claim["tokens"] = claim["tokens"], None
        return dict(ok=True, claimed=True, **tokens)

    # ── tokens ─────────────────────────────────────────────────────────
    def issue_tokens(self, device_hash, claim_id):
        now = int(time.time())
        header = b64url_encode(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
        payload = b64url_encode(json.dumps({"sub": device_hash, "cid": claim_id, "iat": now,
                                            "exp": now + self.access_ttl}).encode())
        sig = b64url_encode(hmac.new(self.jwt_key, ("%s.%s" % (header, payload)).encode(), hashlib.sha256).digest())
        refresh = secrets.token_urlsafe(32)
        self.refresh_tokens[refresh] = (device_hash, claim_id)
        return {"access_token": "%s.%s.%s" % (header, payload, sig), "refresh_token": refresh,
                "expires_in": self.access_ttl}

    def refresh(self, body):
        entry = self.refresh_tokens.pop(body.get("refresh_token"), None) \
            if isinstance(body.get("refresh_token"), str) else None
        if entry is None:
            raise ApiError(401, "UNAUTHORIZED", "unknown refresh token")
        device_hash, claim_id = entry
        dev = self.devices.get(device_hash)
        if dev is None or not dev["claimed"]:
            raise ApiError(403, "DEVICE_NOT_OWNED", "device is no longer claimed")
        if dev["claim_id"] != claim_id:
            raise ApiError(401, "UNAUTHORIZED", "refresh token of an earlier pairing")
        return dict(ok=True, **self.issue_tokens(device_hash, claim_id))

    def check_access(self, authorization):
        """The token's claims if it is a valid, unexpired, current access token; else UNAUTHORIZED."""
        if not authorization or not authorization.startswith("Bearer "):
            raise ApiError(401, "UNAUTHORIZED", "missing bearer token")
        parts = authorization[len("Bearer "):].strip().split(".")
        if len(parts) != 3:
            raise ApiError(401, "UNAUTHORIZED", "malformed token")
        try:
            header = json.loads(b64url_decode(parts[0]))
            claims = json.loads(b64url_decode(parts[1]))
            sig = b64url_decode(parts[2])
        except (ValueError, binascii.Error):
            raise ApiError(401, "UNAUTHORIZED", "malformed token")
        expected = hmac.new(self.jwt_key, ("%s.%s" % (parts[0], parts[1])).encode(), hashlib.sha256).digest()
        if not isinstance(header, dict) or header.get("alg") != "HS256" or not hmac.compare_digest(expected, sig):
            raise ApiError(401, "UNAUTHORIZED", "bad token signature")
        if not isinstance(claims.get("exp"), int) or claims["exp"] <= int(time.time()):
            raise ApiError(401, "UNAUTHORIZED", "token expired")
        dev = self.devices.get(claims.get("sub"))
        if dev is not None and dev["claimed"] and dev["claim_id"] != claims.get("cid"):
            raise ApiError(401, "UNAUTHORIZED", "token of an earlier pairing")
        return claims

    # ── sync ───────────────────────────────────────────────────────────
    def sync_earnings(self, authorization, body):
        claims = self.check_access(authorization)
        device_hash = claims["sub"]
        dev = self.devices.get(device_hash)
        if dev is None or not dev["claimed"] or body.get("device_hash") != device_hash:
            raise ApiError(403, "DEVICE_NOT_OWNED", "device is not claimed by this token's owner")
        now = time.monotonic()
        dev["syncs"] = [t for t in dev["syncs"] if now - t < 60]
        if len(dev["syncs"]) >= self.rate_limit:
            raise ApiError(429, "RATE_LIMITED", "more than %d syncs in a minute" % self.rate_limit)
        dev["syncs"].append(now)
        entries = body.get("entries")
        if not isinstance(entries, list):
            raise ApiError(400, "SYNC_FAILED", "entries must be a list")
        days = {}
        for e in entries:
            php = e.get("php") if isinstance(e, dict) else None
            date = e.get("date") if isinstance(e, dict) else None
            if not (isinstance(date, str) and DATE_RE.match(date)
                    and isinstance(php, int) and not isinstance(php, bool) and php >= 0):
                raise ApiError(400, "SYNC_FAILED", "each entry needs date yyyy-MM-dd and php >= 0")
            days[date] = php
        # All entries are checked before any is stored.
        for date, php in days.items():
            if php == 0:
                dev["days"].pop(date, None)
            else:
                dev["days"][date] = php
        dev["last_sync"] = now_iso()
        return {"ok": True, "synced_count": len(entries), "server_time_iso": dev["last_sync"]}

    # ── operator views ─────────────────────────────────────────────────
    def device_list(self):
        return {"devices": [{"device_hash": h, "owner": d["owner"], "claimed": d["claimed"], "name": d["name"],
                             "last_sync": d["last_sync"], "days": dict(sorted(d["days"].items()))}
                            for h, d in self.devices.items()]}

    def earnings(self, device_hash):
        dev = self.devices.get(device_hash)
        if dev is None:
            raise ApiError(404, "UNKNOWN_DEVICE", "no such device")
        return {"device_hash": device_hash, "days": dict(sorted(dev["days"].items())),
                "total": sum(dev["days"].values())}


class Handler(BaseHTTPRequestHandler):
    server_version = "CloudStub/1"

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        if not raw.strip():
            return {}
        try:
            body = json.loads(raw)
        except ValueError:
            raise ApiError(400, "BAD_REQUEST", "body is not JSON")
        if not isinstance(body, dict):
            raise ApiError(400, "BAD_REQUEST", "body must be a JSON object")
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
        cloud = self.server.cloud
        auth = self.headers.get("Authorization")
        get_routes = {
            "/owner/devices": lambda b: cloud.device_list(),
            "/owner/earnings": lambda b: cloud.earnings(q.get("device_hash", [""])[0]),
            "/op/licence_log": lambda b: cloud.licence_log(),
        }
        post_routes = {
            "/heartbeat": cloud.heartbeat,
            "/trial_expired": cloud.trial_expired,
            "/pairing_status": cloud.pairing_status,
            "/refresh_token": cloud.refresh,
            "/sync_earnings": lambda b: cloud.sync_earnings(auth, b),
            "/owner/claim": cloud.claim,
            "/owner/unclaim": cloud.unclaim,
        }
        routes, other = (get_routes, post_routes) if method == "GET" else (post_routes, get_routes)
        try:
            if path not in routes:
                if path in other:
                    raise ApiError(405, "METHOD_NOT_ALLOWED", "use %s" % ("POST" if method == "GET" else "GET"))
                raise ApiError(404, "NOT_FOUND", "no such endpoint %s" % path)
            # The body is read before the lock, so a slow client holds up no one else.
            body = self.read_json() if method == "POST" else {}
            with cloud.lock:
                result = routes[path](body)
            self.send_json(200, result)
        except ApiError as e:
            self.send_json(e.code, {"ok": False, "error": e.error, "message": e.message})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


def main(argv):
    parser = argparse.ArgumentParser(prog="cloud_server.py", description="Licence-server and earnings-cloud stand-in")
    parser.add_argument("port", type=int)
    parser.add_argument("secret", nargs="?", help="QR pairing secret, Base64 (as -Dqr.pairing.secret)")
    parser.add_argument("--access-ttl", type=int, default=3600)
    parser.add_argument("--rate-limit", type=int, default=30)
    args = parser.parse_args(argv[1:])
    secret = None
    if args.secret:
        try:
            secret = base64.b64decode(args.secret.strip(), validate=True)
        except (ValueError, binascii.Error):
            parser.error("the pairing secret must be Base64")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.cloud = Cloud(secret, args.access_ttl, args.rate_limit)
    print("Cloud stand-in listening on http://127.0.0.1:%d (licence: refuses; pairing %s)"
          % (server.server_address[1], "on" if secret else "off: no secret"), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
