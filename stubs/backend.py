#!/usr/bin/env python3
"""Backend stand-in: one small HTTPS server on 127.0.0.1:443 for the four origins that the app
names (auth.service.example, admin.service.example, pdf-gateway.example, backend.example); the
JVM reaches it through stubs/hosts and trusts the certificate that stubs/tls.sh makes.

Parts, all over in-memory state:
- sign-in: register, email/verify, email/resend, login, password-reset/*; the codes it "mails"
  are random and land in its outbox (logged, and GET /stub/outbox?email=).
- account: access, session, devices, device-transfer/*, subscription/auto-renew, documents, usage
  (GET /stub/usage lists the reports).
- licence: offline-snapshot (the reader grant) always refuses.
- billing: payments/*; the bank declines (unpaid) until a test's own POST /stub/billing sets
  {"priceKopecks": n, "outcome": "decline" | "3ds" | "processing" | "approve"}.
- files: pdf/ping, pdf/prepare, pdf/file (a real PDF made for each prepared item) and asset?path=
  (an image and a sound that it makes, with Range for media).

Usage: python3 stubs/backend.py CERT.pem KEY.pem [PORT]
"""
import io, json, re, secrets, ssl, struct, sys, threading, time, uuid, wave, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API = "/api/mobile/v5/"
APPLICATION_ID = "konspekt"
lock = threading.Lock()
accounts, sessions, transfers, checkouts, attempts, pdfs, outbox, usage = {}, {}, {}, {}, {}, {}, {}, []
billing = {"priceKopecks": 49900, "outcome": "decline"}
replayed = {}


class Refusal(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


def iso(delta=timedelta()):
    return (datetime.now(timezone.utc) + delta).strftime("%Y-%m-%dT%H:%M:%SZ")


def mail(email, purpose):
    code = "%06d" % secrets.randbelow(1000000)
    outbox[email] = code
    print("outbox: %s code for %s: %s" % (purpose, email, code), file=sys.stderr, flush=True)
    return code


def png(size, rgb):
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def tone():
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(bytes(128 + (40 if (i // 9) % 2 else -40) for i in range(16000)))
    return out.getvalue()


ASSETS = {"images/cover.png": (png(64, (95, 143, 198)), "image/png"), "audio/sample.wav": (tone(), "audio/wav")}


def make_pdf(title, pages):
    text = re.sub(r"[^A-Za-z0-9 .-]", "", title) or "Konspekt"
    objects = ["<< /Type /Catalog /Pages 2 0 R >>",
               "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % (4 + 2 * i) for i in range(pages)), pages),
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    for i in range(pages):
        content = "BT /F1 18 Tf 72 760 Td (%s - %d / %d) Tj ET" % (text, i + 1, pages)
        objects.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents %d 0 R /Resources << /Font << /F1 3 0 R >> >> >>" % (5 + 2 * i))
        objects.append("<< /Length %d >>\nstream\n%s\nendstream" % (len(content), content))
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (number, body)).encode("ascii")
    start = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode("ascii")
    out += "".join("%010d 00000 n \n" % offset for offset in offsets).encode("ascii")
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, start)).encode("ascii")
    return bytes(out)


def user_of(account):
    return {"id": account["id"], "applicationId": APPLICATION_ID, "email": account["email"]}


def open_session(account, installation):
    token = secrets.token_urlsafe(24)
    sessions[token] = {"email": account["email"], "deviceId": installation, "generation": account["generation"]}
    return {"token": token, "deviceId": installation, "deviceBindingGeneration": account["generation"]}


def device(account, installation):
    return {"deviceId": installation, "name": account["names"].get(installation, "Android")}


def signed_in(handler):
    header = handler.headers.get("Authorization", "")
    session = sessions.get(header[7:]) if header.startswith("Bearer ") else None
    if session is None:
        raise Refusal(401, "SESSION_EXPIRED")
    return session, accounts[session["email"]]


def register(body, _query, _handler):
    email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
    legal = body.get("legalAcceptances") or {}
    if not (legal.get("agreementAndOfferAccepted") and legal.get("personalDataAccepted")):
        raise Refusal(400, "TWO_LEGAL_ACCEPTANCES_REQUIRED")
    if not 8 <= len(password) <= 20:
        raise Refusal(400, "INVALID_PASSWORD")
    if "@" not in email:
        raise Refusal(400, "INVALID_EMAIL")
    if email in accounts:
        raise Refusal(409, "ACCOUNT_EXISTS")
    accounts[email] = {"id": str(uuid.uuid4()), "email": email, "password": password, "verified": False,
                       "installation": None, "generation": 1, "names": {}, "state": "unpaid",
                       "autoRenew": False, "card": False}
    mail(email, "e-mail verification")
    return 201, {"status": "verification_required", "email": email}


def verify_email(body, _query, _handler):
    email = str(body.get("email", "")).strip().lower()
    account = accounts.get(email)
    if account is None or account["verified"] or outbox.get(email) != body.get("code"):
        raise Refusal(400, "CODE_INVALID")
    account["verified"] = True
    del outbox[email]
    return 200, {"verified": True}


def resend_email(body, _query, _handler):
    account = accounts.get(str(body.get("email", "")).strip().lower())
    if account is not None and not account["verified"]:
        mail(account["email"], "e-mail verification")
    return 200, {"sent": True}


def login(body, _query, _handler):
    account = accounts.get(str(body.get("email", "")).strip().lower())
    if account is None or account["password"] != body.get("password"):
        raise Refusal(401, "INVALID_CREDENTIALS")
    if not account["verified"]:
        raise Refusal(403, "EMAIL_NOT_VERIFIED")
    installation = str(body.get("installationId", ""))
    account["names"][installation] = str(body.get("deviceName", "Android"))
    reply = {"user": user_of(account)}
    if account["installation"] in (None, installation):
        account["installation"] = installation
        reply["status"] = "authenticated"
    else:
        token = secrets.token_urlsafe(24)
        transfers[token] = {"email": account["email"], "installation": installation, "code": None}
        reply.update(status="device_transfer_required", transferToken=token, expiresAt=iso(timedelta(minutes=30)),
                     activeDevice=device(account, account["installation"]), currentDevice=device(account, installation))
    reply["session"] = open_session(account, installation)
    return 200, reply


def reset_request(body, _query, _handler):
    email = str(body.get("email", "")).strip().lower()
    if email in accounts:
        mail(email, "password reset")
    return 200, {"ok": True}


def reset_confirm(body, _query, _handler):
    email = str(body.get("email", "")).strip().lower()
    if email not in accounts or outbox.get(email) != body.get("code"):
        raise Refusal(400, "CODE_INVALID")
    if not 8 <= len(str(body.get("newPassword", ""))) <= 20:
        raise Refusal(400, "INVALID_PASSWORD")
    accounts[email]["password"] = body["newPassword"]
    del outbox[email]
    return 200, {"ok": True}


def access(_body, _query, handler):
    _session, account = signed_in(handler)
    trial = account["state"] == "unpaid"
    return 200, {"plan": {"id": "monthly", "title": "Подписка на месяц", "trialDays": 7},
                 "price": {"amountKopecks": billing["priceKopecks"], "currency": "RUB"},
                 "trialOffer": {"available": trial, "durationDays": 7 if trial else 0},
                 "subscription": {"state": account["state"], "autoRenew": account["autoRenew"]}}


def current_session(_body, _query, handler):
    session, account = signed_in(handler)
    return 200, {"session": {"user": user_of(account), "deviceId": session["deviceId"],
                             "deviceBindingGeneration": session["generation"]}}


def devices(_body, _query, handler):
    session, account = signed_in(handler)
    return 200, {"devices": [dict(device(account, installation), active=installation == account["installation"],
                                  current=installation == session["deviceId"]) for installation in account["names"]]}


def transfer_of(body):
    transfer = transfers.get(body.get("transferToken"))
    if transfer is None:
        raise Refusal(410, "TRANSFER_INVALID")
    return transfer


def transfer_code(body, _query, handler):
    signed_in(handler)
    transfer = transfer_of(body)
    transfer["code"] = mail(transfer["email"], "device transfer")
    return 200, {"expiresAt": iso(timedelta(minutes=15))}


def transfer_confirm(body, _query, handler):
    signed_in(handler)
    transfer = transfer_of(body)
    if transfer["code"] is None or transfer["code"] != body.get("code"):
        raise Refusal(400, "TRANSFER_CODE_INVALID")
    account = accounts[transfer["email"]]
    del transfers[body["transferToken"]]
    for token in [t for t, s in sessions.items() if s["email"] == account["email"]]:
        del sessions[token]
    account["installation"] = transfer["installation"]
    account["generation"] += 1
    return 200, {"status": "authenticated", "user": user_of(account),
                 "session": open_session(account, transfer["installation"])}


def auto_renew(body, _query, handler):
    _session, account = signed_in(handler)
    if body.get("enabled") and not account["card"]:
        raise Refusal(409, "PAYMENT_METHOD_REQUIRED")
    account["autoRenew"] = bool(body.get("enabled"))
    return 200, {"autoRenew": account["autoRenew"]}


def documents(_body, _query, handler):
    signed_in(handler)
    return 200, {"items": [{"id": "offer-2026-1", "title": "Публичная оферта", "url": "https://admin.service.example/legal/offer"},
                           {"id": "privacy-2026-1", "title": "Политика конфиденциальности", "url": "https://admin.service.example/legal/privacy"}]}


def report_usage(body, _query, handler):
    session, _account = signed_in(handler)
    usage.append(dict(body, email=session["email"]))
    return 202, {}


def reader_grant(_body, _query, handler):
    signed_in(handler)
    raise Refusal(403, "READER_GRANT_REFUSED")


def payment_config(_body, _query, handler):
    signed_in(handler)
    return 200, {"payment": {"enabled": True, "provider": "cloudpayments", "mode": "test", "publicId": "stand-in-public-id",
                             "cardTokenConsentVersion": "card-token-consent-1",
                             "checkoutScriptUrl": "https://checkout.cloudpayments.ru/checkout.js"},
                 "legalVersionIds": ["offer-2026-1", "privacy-2026-1"]}


def checkout(body, _query, handler):
    _session, account = signed_in(handler)
    checkout_id = str(uuid.uuid4())
    checkouts[checkout_id] = {"email": account["email"], "result": {"status": "created"}}
    return 200, {"contract": {"checkoutId": checkout_id, "planId": body.get("planId"), "trialDays": 7,
                              "price": {"amountKopecks": billing["priceKopecks"], "currency": "RUB"}}}


def approve(checkout_id):
    account = accounts[checkouts[checkout_id]["email"]]
    account.update(state="trial", card=True, autoRenew=True)
    return {"status": "active", "checkout": {"checkoutId": checkout_id, "trialStarted": True}}


def binding_start(body, _query, handler):
    signed_in(handler)
    checkout_id = body.get("checkoutId")
    if checkout_id not in checkouts:
        raise Refusal(404, "CHECKOUT_NOT_FOUND")
    outcome = billing["outcome"]
    if outcome == "approve":
        result = approve(checkout_id)
    elif outcome == "3ds":
        attempt, md = str(uuid.uuid4()), str(secrets.randbelow(10 ** 9) + 10 ** 9)
        attempts[attempt] = {"checkoutId": checkout_id, "md": md}
        result = {"status": "three_ds_required", "attemptId": attempt,
                  "threeDs": {"md": md, "paReq": secrets.token_urlsafe(16), "acsUrl": "https://admin.service.example/stub/acs"}}
    else:
        result = {"status": "processing" if outcome == "processing" else "auth_rejected"}
    checkouts[checkout_id]["result"] = result
    return 200, {"result": result}


def binding_3ds(body, _query, handler):
    signed_in(handler)
    attempt = attempts.pop(body.get("attemptId"), None)
    if attempt is None or attempt["md"] != body.get("MD") or not body.get("PaRes"):
        return 200, {"result": {"status": "auth_rejected"}}
    result = approve(attempt["checkoutId"])
    checkouts[attempt["checkoutId"]]["result"] = result
    return 200, {"result": result}


def binding_status(_body, query, handler):
    signed_in(handler)
    checkout_id = query.get("checkoutId", [""])[0]
    if checkout_id not in checkouts:
        raise Refusal(404, "CHECKOUT_NOT_FOUND")
    # A card check that was still processing has finished by the time its status is asked for.
    if checkouts[checkout_id]["result"]["status"] == "processing":
        checkouts[checkout_id]["result"] = approve(checkout_id)
    return 200, {"result": checkouts[checkout_id]["result"]}


def pdf_auth(handler):
    try:
        return signed_in(handler)
    except Refusal:
        raise Refusal(401, "PDF_AUTH")


def pdf_ping(_body, _query, handler):
    pdf_auth(handler)
    return 200, {"ok": True}


def pdf_prepare(body, _query, handler):
    pdf_auth(handler)
    items = []
    for item in body.get("items") or []:
        key, pages = secrets.token_hex(8), max(1, min(int(item.get("pages", 2)), 5000))
        pdfs[key] = make_pdf(str(item.get("title", "")), pages)
        items.append({"blockId": item.get("blockId", ""), "nodeId": item.get("nodeId", ""), "scope": "block", "key": key,
                      "filename": "%s.pdf" % (item.get("title") or item.get("blockId") or "konspekt"), "size": len(pdfs[key])})
    if not items:
        raise Refusal(400, "PDF_ITEMS_REQUIRED")
    return 200, {"ok": True, "items": items}


ROUTES = {
    ("POST", "register"): register, ("POST", "email/verify"): verify_email, ("POST", "email/resend"): resend_email,
    ("POST", "login"): login, ("POST", "password-reset/request"): reset_request,
    ("POST", "password-reset/confirm"): reset_confirm, ("GET", "access"): access, ("GET", "session"): current_session,
    ("GET", "devices"): devices, ("POST", "device-transfer/request-code"): transfer_code,
    ("POST", "device-transfer/confirm-session"): transfer_confirm, ("POST", "subscription/auto-renew"): auto_renew,
    ("GET", "documents"): documents, ("POST", "usage"): report_usage, ("POST", "offline-snapshot"): reader_grant,
    ("GET", "payments/card-binding/config"): payment_config, ("POST", "payments/checkout"): checkout,
    ("POST", "payments/card-binding/start"): binding_start, ("POST", "payments/card-binding/3ds"): binding_3ds,
    ("GET", "payments/card-binding/status"): binding_status, ("GET", "pdf/ping"): pdf_ping,
    ("POST", "pdf/prepare"): pdf_prepare,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, body, kind="application/json", headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def serve(self, method):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if url.path == API + "pdf/file":
                return self.pdf_file(query)
            with lock:
                if url.path.startswith("/stub/") or url.path == "/pwa/payments/3ds-return":
                    return self.own(url.path, raw, query)
                if url.path == API + "asset":
                    return self.asset(query)
                route = ROUTES.get((method, url.path[len(API):])) if url.path.startswith(API) else None
                if route is None:
                    raise Refusal(404, "NOT_FOUND")
                key = self.headers.get("Idempotency-Key")
                if key and (url.path, key) in replayed:
                    return self.send(*replayed[(url.path, key)])
                status, reply = route(json.loads(raw) if raw else {}, query, self)
                if key:
                    replayed[(url.path, key)] = (status, reply)
            self.send(status, reply)
        except Refusal as refusal:
            self.send(refusal.status, {"code": refusal.code, "message": refusal.code})
        except (ValueError, KeyError, TypeError):
            self.send(400, {"code": "BAD_REQUEST", "message": "BAD_REQUEST"})

    def own(self, path, raw, query):
        if path == "/stub/outbox":
            email = query.get("email", [""])[0].lower()
            return self.send(200, {"code": outbox[email]}) if email in outbox else self.send(404, {"code": "NO_MAIL"})
        if path == "/stub/usage":
            return self.send(200, {"items": usage})
        if path == "/stub/billing":
            billing.update(json.loads(raw))
            return self.send(200, billing)
        form = {k: v[0] for k, v in parse_qs(raw.decode("utf-8")).items()}
        if path == "/stub/acs":
            page = ("<!doctype html><form method='post' action='%s'><input type='hidden' name='MD' value='%s'>"
                    "<input type='hidden' name='PaRes' value='stand-in-pares'><button>Подтвердить</button></form>"
                    % (form.get("TermUrl", ""), form.get("MD", "")))
            return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        if path == "/pwa/payments/3ds-return":
            data = json.dumps({"md": form.get("MD", ""), "paRes": form.get("PaRes", "")}).replace("<", "\\u003c")
            page = "<!doctype html><script type='application/json' id='konspekt-pwa-3ds-return'>%s</script>" % data
            return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        raise Refusal(404, "NOT_FOUND")

    def asset(self, query):
        signed_in(self)
        found = ASSETS.get(query.get("path", [""])[0])
        if found is None:
            raise Refusal(404, "ASSET_NOT_FOUND")
        data, kind = found
        match = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if match and kind.startswith("audio/"):
            start = int(match.group(1))
            end = min(int(match.group(2) or len(data) - 1), len(data) - 1)
            if start > end:
                return self.send(416, b"", kind, [("Content-Range", "bytes */%d" % len(data))])
            return self.send(206, data[start:end + 1], kind, [("Accept-Ranges", "bytes"),
                                                              ("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))])
        return self.send(200, data, kind, [("Accept-Ranges", "bytes")] if kind.startswith("audio/") else [])

    def pdf_file(self, query):
        with lock:
            pdf_auth(self)
            data = pdfs.get(query.get("key", [""])[0])
        if data is None:
            raise Refusal(404, "PDF_NOT_FOUND")
        self.send_response(200)
        self.send_header("Content-Type", "application/pdf")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        # Sent in parts with a pause between them, as a gateway streams a large file.
        for offset in range(0, len(data), 65536):
            self.wfile.write(data[offset:offset + 65536])
            self.wfile.flush()
            time.sleep(0.05)


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[3]) if len(sys.argv) > 3 else 443), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("backend stand-in listening on 127.0.0.1:%d" % server.server_address[1], file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
