#!/usr/bin/env python3
"""Stand-in for the messenger server, for local runs and tests. It is not the real service.

An HTTPS server that keeps everything in memory and implements the part of the protocol the
Android client uses (/api/...), plus control endpoints (/stub/...) through which a tester acts as
the other side. Python 3 standard library only, plus the openssl and keytool commands.

    python3 stubs/server.py --dir DIR [--port 443] [--host 127.0.0.1]

At start it writes to DIR: cert.pem and key.pem (self-signed, DNS:web.messenger.example),
truststore.p12 (PKCS12, password "stubstore"), hosts, jvm.args (one line of JVM flags) and,
once listening, ready. Files removed while it runs (by "mvn clean", say) are written again.
"""
import argparse, base64, errno, hashlib, hmac, json, math, os, random, re, secrets, signal
import socket, socketserver, ssl, struct, subprocess, sys, threading, time, traceback
from collections import OrderedDict, deque
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST_NAME, STORE_PASSWORD = "web.messenger.example", "stubstore"
IDENTITY_ERROR = "登录类别或设备声明无效"
# An 8x8 grey baseline JPEG (written once with javax.imageio), the default photo content.
JPEG = base64.b64decode(
    "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwc"
    "KDcpLDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAAIAAgBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QA"
    "tRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0"
    "NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2"
    "t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/AM/wd4O/1f7v9K//2Q==")


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


# ------------------------------------------------------------ state, guarded by COND
COND = threading.Condition()
USERS, SESSIONS, MESSAGES, APKS = {}, {}, {}, {}
LOG = deque(maxlen=500)
S = {"seq": 0, "log": 0, "release": None, "minimum_code": 0}


def now():
    return round(time.time(), 3)


def new_id():
    return secrets.token_urlsafe(18)  # 24 characters of [-_A-Za-z0-9]


def next_seq():
    S["seq"] += 1
    return S["seq"]


def is_int(value, low, high):
    return type(value) is int and low <= value <= high


def account(value, name="user"):
    if not is_int(value, 10_000, 999_999_999_999):
        raise Fail(400, f"{name}: 账号无效")
    return value


def text(value, low, high, name):
    if not isinstance(value, str) or not low <= len(value) <= high:
        raise Fail(400, f"{name}: 需要 {low} 到 {high} 个字符")
    return value


def opaque(value):
    return isinstance(value, str) and re.fullmatch(r"[-_A-Za-z0-9]{16,80}", value) is not None


def user(uid, nickname=None):
    u = USERS.get(uid)
    if u is None:
        u = USERS[uid] = {"id": uid, "nickname": f"用户{uid}", "status": "online", "friends": {},
                          "requests": OrderedDict(), "notices": OrderedDict(),
                          "inbox": OrderedDict(), "changed": False, "wake": 0,
                          "v14c": OrderedDict(), "v14m": OrderedDict()}
    if nickname is not None:
        u["nickname"] = text(nickname, 1, 64, "nickname")
    return u


def wake(u, changed=False):
    """Ends the user's long poll; changed also makes the next inbox page say state_changed."""
    u["wake"] += 1
    u["changed"] = u["changed"] or changed
    COND.notify_all()


# ------------------------------------------------------------ content hash, as bodyHash
ESCAPES = {"\\": "\\\\", '"': '\\"', "\b": "\\b", "\f": "\\f", "\n": "\\n", "\r": "\\r", "\t": "\\t"}


def canonical_string(value):
    # Rejoin split surrogate pairs; only lone surrogates remain as surrogate characters.
    value = value.encode("utf-16-le", "surrogatepass").decode("utf-16-le", "surrogatepass")
    out = []
    for ch in value:
        if ch in ESCAPES:
            out.append(ESCAPES[ch])
        elif ord(ch) < 0x20 or 0xD800 <= ord(ch) <= 0xDFFF:
            out.append("\\u%04x" % ord(ch))
        else:
            out.append(ch)
    return '"' + "".join(out) + '"'


def java_double(x):
    """Java's Double.toString of a finite, non-whole double (shortest digits)."""
    if 1e-3 <= abs(x) < 1e7:
        return repr(x)
    sign, digits, exponent = Decimal(repr(x)).as_tuple()
    d = "".join(map(str, digits)).rstrip("0") or "0"
    return "-" * sign + d[0] + "." + (d[1:] or "0") + "E" + str(exponent + len(digits) - 1)


def body_hash(body):
    """SHA-256 hex of the canonical body: keys sorted by UTF-16 code units, no whitespace,
    strings and numbers only, whole numbers without a fraction."""
    parts = []
    for key in sorted(body, key=lambda k: k.encode("utf-16-be", "surrogatepass")):
        v = body[key]
        if isinstance(v, str):
            encoded = canonical_string(v)
        elif isinstance(v, (int, float)) and not isinstance(v, bool) and math.isfinite(v):
            encoded = str(int(v)) if v == math.floor(v) else java_double(float(v))
        else:
            raise Fail(400, "body: 只能包含字符串和数字")
        parts.append(canonical_string(key) + ":" + encoded)
    return hashlib.sha256(("{" + ",".join(parts) + "}").encode("utf-8")).hexdigest()


# ------------------------------------------------------------ message content
def b64(data):
    return base64.b64encode(data).decode("ascii")


def bits(ones_and_zeros):
    return int(ones_and_zeros, 2).to_bytes(len(ones_and_zeros) // 8, "big")


def silent_aac(duration):
    """Silent mono AAC-LC, ADTS frames at 16 kHz: a 7-byte header, then a raw block holding one
    SCE (gain 0, long window, max_sfb 0, no tools) and END."""
    raw = bits("000" "0000" "00000000" "0" "00" "0" "000000" "0" "0" "0" "0" "111")
    header = bits("111111111111" "0" "00" "1" "01" "1000" "0" "001" "0000"
                  + format(7 + len(raw), "013b") + "11111111111" "00")
    return (header + raw) * max(1, math.ceil(duration * 16000 / 1024))


def small_mp4():
    """A 40-byte MP4 container (ftyp and free boxes): right for shape checks, not playable."""
    return struct.pack(">I4s4sI4s4sI4s8x", 24, b"ftyp", b"isom", 512, b"isom", b"mp41", 16, b"free")


def given_data(req, low, high):
    if "data" not in req:
        return None
    try:
        data = base64.b64decode(req["data"], validate=True)
    except (TypeError, ValueError):
        raise Fail(400, "data: base64 无效")
    if not low <= len(data) <= high:
        raise Fail(400, f"data: 需要 {low} 到 {high} 字节")
    return data


def content(kind, req):
    """The ordinary body of a message of this kind; the tester's fields override defaults."""
    if kind == "message":
        return {"kind": "message", "text": text(req.get("text", "你好"), 1, 4000, "text")}
    if kind == "photo":
        width, height = req.get("width", 8), req.get("height", 8)
        if not is_int(width, 1, 2048) or not is_int(height, 1, 2048):
            raise Fail(400, "width/height: 需要 1 到 2048")
        return {"kind": "photo", "mime": "image/jpeg", "data": b64(given_data(req, 4, 524_288) or JPEG),
                "width": width, "height": height}
    if kind == "voice":
        duration = req.get("duration", 2.0)
        if type(duration) not in (int, float) or not 0.25 <= duration <= 61:
            raise Fail(400, "duration: 需要 0.25 到 61")
        data = given_data(req, 8, 524_288) or silent_aac(duration)
        return {"kind": "voice", "mime": "audio/aac", "data": b64(data), "duration": duration}
    if kind == "video":
        data = given_data(req, 16, 10_485_760) or small_mp4()
        return {"kind": "video", "mime": "video/mp4", "data": b64(data), "size": len(data),
                "sha256": hashlib.sha256(data).hexdigest()}
    raise Fail(400, "kind: 需要 message、photo、voice 或 video")


def seal(plain):
    """The ephemeral body of a burn message. The standard library has no AES, so the content is
    sealed with a SHA-256 counter keystream and a 16-byte HMAC tag under a per-message key that
    is then dropped: the label is the protocol's, the bytes are not AES-GCM. The app only checks
    the shape of these bodies."""
    key, iv = os.urandom(32), os.urandom(12)
    stream = b"".join(hashlib.sha256(key + iv + i.to_bytes(4, "big")).digest()
                      for i in range(len(plain) // 32 + 1))[:len(plain)]
    cipher = bytes(a ^ b for a, b in zip(plain, stream))
    cipher += hmac.new(key, iv + cipher, hashlib.sha256).digest()[:16]
    if len(cipher) > 1_048_576:
        raise Fail(400, "阅后即焚内容过大")
    return {"kind": "ephemeral", "alg": "A256GCM", "iv": b64(iv), "ciphertext": b64(cipher)}


def expires_at(m):
    unread = m["accepted_at"] + 604_800
    return unread if m["read_at"] is None else min(m["read_at"] + 30, unread)


def expired(m):
    return m["burn"] and time.time() >= expires_at(m)


def burn_view(m):
    if not m["burn"]:
        return None
    return {"mode": "after_read", "content_kind": m["kind"],
            "unread_expires_at": m["accepted_at"] + 604_800, "read_at": m["read_at"],
            "expires_at": expires_at(m), "revision": m["revision"]}


def envelope(m):
    e = {k: m[k] for k in ("v", "id", "from", "to", "sent_at", "body")}
    if m["v"] == 4:
        e.update(burn=burn_view(m), accepted_at=m["accepted_at"])
    return e


def state_of(mid, uid):
    m = MESSAGES.get(mid)
    if m is None or uid not in (m["from"], m["to"]):
        return dict.fromkeys(("from", "to", "accepted_at", "content_sha256", "burn", "read_at"),
                             None) | {"id": mid, "status": "unknown"}
    if expired(m):
        m["body"] = None  # the content of an expired burn message is gone
    return {"id": mid, "status": "expired" if expired(m) else "active", "from": m["from"],
            "to": m["to"], "accepted_at": m["accepted_at"], "content_sha256": m["hash"],
            "burn": burn_view(m), "read_at": m["read_at"]}


def purge(u):
    """Drops expired burn envelopes from an inbox: they can no longer be delivered."""
    for mid in [mid for mid in u["inbox"] if expired(MESSAGES[mid])]:
        del u["inbox"][mid]
        MESSAGES[mid]["body"] = None


def page(items, limit, cursor):
    """items: (seq, value) in seq order. Values after cursor, has_more and next_cursor."""
    after = [(seq, value) for seq, value in items if seq > cursor]
    chosen = after[:limit]
    return ([v for _, v in chosen], len(after) > limit,
            str(chosen[-1][0]) if chosen else str(cursor) if cursor else "")


def query_int(q, name, default, high):
    raw = q.get(name, str(default))
    if not re.fullmatch(r"[0-9]{1,18}", raw):
        raise Fail(400, f"{name} 无效")
    return min(int(raw), high)


def ids_of(body, field="ids", most=256):
    ids = body.get(field) if field in body else [body["id"]] if "id" in body else None
    if not isinstance(ids, list) or not 1 <= len(ids) <= most or \
            not all(isinstance(i, str) and len(i) <= 80 for i in ids):
        raise Fail(400, f"{field}: 需要 1 到 {most} 个编号")
    return ids


def notice_page(u, limit, cursor):
    return page(list(u["notices"].values()), limit, cursor)


def state_view(u):
    notices, more, cursor = notice_page(u, 20, 0)
    return {"user": {k: u[k] for k in ("id", "nickname", "status")},
            "friends": [{"id": f, "nickname": USERS[f]["nickname"], "remark": remark}
                        for f, remark in u["friends"].items()],
            "requests": list(u["requests"].values()), "notices": notices,
            "notices_has_more": more, "notices_next_cursor": cursor}


# ------------------------------------------------------------ /api/ (r: the request handler)
def api_state(r):
    return state_view(USERS[r.uid])


def api_notifications(r):
    notices, more, cursor = notice_page(USERS[r.uid], max(1, query_int(r.q, "limit", 20, 50)),
                                        query_int(r.q, "cursor", 0, 1 << 62))
    return {"notices": notices, "has_more": more, "next_cursor": cursor}


def removed(items, ids):
    return {"ok": True, "removed": sum(items.pop(i, None) is not None for i in ids)}


def api_notifications_ack(r):
    return removed(USERS[r.uid]["notices"], ids_of(r.b))


def api_delivery_inbox(r):
    """Long poll: waits up to min(wait, 25) s while nothing is pending after cursor. A new
    envelope, a state change, a read of this user's message or a revoked session ends the wait."""
    try:
        wait = min(max(float(r.q.get("wait", "0")), 0.0), 25.0)
    except ValueError:
        wait = math.nan
    if not math.isfinite(wait):
        raise Fail(400, "wait 无效")
    limit, cursor = max(1, query_int(r.q, "limit", 8, 50)), query_int(r.q, "cursor", 0, 1 << 62)
    u, deadline = USERS[r.uid], time.monotonic() + wait
    generation = u["wake"]
    while True:
        purge(u)
        items = [(seq, mid) for mid, seq in u["inbox"].items() if seq > cursor]
        left = deadline - time.monotonic()
        if items or u["changed"] or u["wake"] != generation or left <= 0:
            break
        COND.wait(left)
        if SESSIONS.get(r.token) != r.uid:
            raise Fail(401, "登录已失效")
    ids, more, next_cursor = page(items, limit, cursor)
    changed, u["changed"] = u["changed"], False
    return {"envelopes": [envelope(MESSAGES[i]) for i in ids], "verified": True,
            "has_more": more, "next_cursor": next_cursor, "state_changed": changed}


def api_delivery_ack(r):
    return removed(USERS[r.uid]["inbox"], ids_of(r.b))


def api_delivery_state(r):
    return {"states": [state_of(i, r.uid) for i in ids_of(r.b, most=200)],
            "server_now": time.time(), "server_elapsed": round(time.monotonic() - r.started, 6)}


def api_v14_conversations(r):
    return {"conversations": list(USERS[r.uid]["v14c"].values())}


def api_v14_inbox(r):
    u = USERS[r.uid]
    return {"conversations": list(u["v14c"].values()), "messages": list(u["v14m"].values())}


def api_v14_ack(r):
    return removed(USERS[r.uid]["v14m"], ids_of(r.b, "message_ids"))


def api_android_release(r):
    return {"minimum_code": S["minimum_code"], "release": S["release"]}


# ------------------------------------------------------------ /stub/ control endpoints
def stub_login(r):
    u = user(account(r.b.get("user")), r.b.get("nickname"))
    if "status" in r.b:
        if r.b["status"] not in ("online", "busy"):
            raise Fail(400, "status: 需要 online 或 busy")
        u["status"] = r.b["status"]
        wake(u, True)
    token = secrets.token_urlsafe(32)
    SESSIONS[token] = u["id"]
    return {"cookie": "nicq_session=" + token, "user": {k: u[k] for k in ("id", "nickname", "status")}}


def stub_logout(r):
    token = str(r.b.get("cookie", "")).replace("nicq_session=", "", 1)
    gone = [t for t, uid in SESSIONS.items() if t == token or uid == r.b.get("user")]
    for t in gone:
        del SESSIONS[t]
    COND.notify_all()
    return {"revoked": len(gone)}


def drop_requests(u, requester):
    for rid in [rid for rid, q in u["requests"].items() if q["id"] == requester]:
        del u["requests"][rid]


def stub_friend(r):
    a = user(account(r.b.get("user")))
    f = user(account(r.b.get("friend"), "friend"), r.b.get("nickname"))
    if a is f:
        raise Fail(400, "不能添加自己")
    if r.b.get("remove"):
        a["friends"].pop(f["id"], None)
        f["friends"].pop(a["id"], None)
    else:
        remark = r.b.get("remark", a["friends"].get(f["id"], ""))
        a["friends"][f["id"]] = text(remark, 0, 64, "remark")
        f["friends"].setdefault(a["id"], "")
        drop_requests(a, f["id"])
        drop_requests(f, a["id"])
    wake(a, True)
    wake(f, True)
    return {"friends": state_view(a)["friends"]}


def stub_request(r):
    sender = user(account(r.b.get("from"), "from"), r.b.get("nickname"))
    to = user(account(r.b.get("to"), "to"))
    if sender is to:
        raise Fail(400, "不能向自己申请")
    rid = new_id()
    to["requests"][rid] = {"id": sender["id"], "nickname": sender["nickname"], "request_id": rid}
    wake(to, True)
    return {"request_id": rid}


# subtype -> (market object prefix, whether the recipient is the buyer)
MARKET = {"market_offer_accepted": ("offer", True), "market_order_paid": ("order", False),
          "market_offer_received": ("offer", False)}


def stub_notice(r):
    b = r.b
    to, sender = user(account(b.get("to"), "to")), user(account(b.get("from"), "from"))
    subtype, name = b.get("subtype", "friend_rejected"), b.get("from_name", sender["nickname"])
    notice = {"type": "system_message", "durable": True, "id": new_id(), "to": to["id"],
              "from": sender["id"], "from_name": text(name, 0, 64, "from_name"),
              "sent_at": now(), "subtype": subtype}
    if subtype == "friend_rejected":
        note = notice["note"] = text(b.get("note", ""), 0, 120, "note")
        words = f"{name}（{sender['id']}）拒绝了你的好友申请" + (f"：{note}" if note else "")
        drop_requests(sender, to["id"])  # the rejected request is answered
        wake(sender, True)
    elif subtype in MARKET:
        prefix, to_buyer = MARKET[subtype]
        buyer, seller = (to, sender) if to_buyer else (sender, to)
        seq, given = next_seq(), b.get("market") or {}
        market = {prefix + "_id": seq, "listing_id": seq, "amount_minor": 100,
                  prefix + "_version": 1, "buyer_id": buyer["id"], "seller_id": seller["id"],
                  "listing_title": "测试商品"} | ({"accepted_at": int(time.time())} if to_buyer else {})
        market |= given
        if to_buyer and "expires_at" not in given:
            market["expires_at"] = market["accepted_at"] + 43_200
        notice["market"] = market
        words = f"市场通知：{market.get('listing_title')}"
    else:
        raise Fail(400, "subtype 无效")
    notice["text"] = text(b.get("text", words), 1, 2000, "text")
    to["notices"][notice["id"]] = (next_seq(), notice)
    wake(to, True)
    return {"id": notice["id"], "notice": notice}


def stub_send(r):
    b = r.b
    sender, to = user(account(b.get("from"), "from")), user(account(b.get("to"), "to"))
    v, kind, burn = b.get("v", 4), b.get("kind", "message"), b.get("burn", False) is True
    if sender is to or v not in (3, 4) or isinstance(v, bool):
        raise Fail(400, "需要不同的 from 和 to，v 为 3 或 4")
    if burn and (v != 4 or kind == "video"):
        raise Fail(400, "阅后即焚只用于 v4 的 message、photo、voice")
    plain = content(kind, b)
    body = seal(json.dumps(plain, ensure_ascii=False).encode()) if burn else plain
    stamp = now()
    m = {"id": new_id(), "v": v, "from": sender["id"], "to": to["id"], "sent_at": stamp,
         "accepted_at": stamp, "read_at": None, "burn": burn, "kind": kind, "revision": 1,
         "body": body, "hash": body_hash(body)}
    MESSAGES[m["id"]] = m
    to["inbox"][m["id"]] = seq = next_seq()
    wake(to)
    if b.get("echo") and v == 4:  # the sender's own devices get a copy too
        sender["inbox"][m["id"]] = seq
        wake(sender)
    return {"id": m["id"], "envelope": envelope(m)}


def stub_read(r):
    m = MESSAGES.get(r.b.get("id"))
    if m is None:
        raise Fail(404, "消息不存在")
    if m["read_at"] is None and not expired(m):
        m["read_at"] = max(now(), m["accepted_at"])
        m["revision"] += m["burn"]
        wake(USERS[m["to"]])
        wake(USERS[m["from"]])
    return state_of(m["id"], m["to"])


def v14_valid(c):
    """The main V14 conversation rules (the app checks all of them)."""
    p = c.get("peer")
    return opaque(c.get("id")) and isinstance(c.get("readonly"), bool) and isinstance(p, dict) \
        and opaque(p.get("id")) and {"name", "avatar"} <= p.keys() and (
            c.get("kind") == "anonymous" and c.get("role") in ("initiator", "recipient")
            or c.get("kind") == "anytime" and c.get("role") == "owner"
            and c.get("visitor_status") in ("active", "expired", "revoked"))


def stub_v14_conversation(r):
    u, given = user(account(r.b.get("user"))), r.b.get("conversation") or {}
    if not isinstance(given, dict):
        raise Fail(400, "conversation 无效")
    kind = given.get("kind", "anonymous")
    role = given.get("role", "owner" if kind == "anytime" else "recipient")
    peer = {"id": new_id(), "name": "匿名用户", "avatar": "/anonymous-avatar.png"} \
        if role == "recipient" else {"id": new_id(), "name": "访客", "avatar": "/anytime-avatar.png"}
    c = {"id": new_id(), "kind": kind, "peer": peer, "role": role, "readonly": False}
    c |= ({"visitor_status": "active"} if kind == "anytime" else {}) | given
    if not v14_valid(c):
        raise Fail(400, "conversation 不符合 V14 规则")
    u["v14c"][c["id"]] = c
    return {"conversation": c}


def stub_v14_message(r):
    u = user(account(r.b.get("user")))
    c = u["v14c"].get(r.b.get("conversation_id"))
    if c is None:
        raise Fail(404, "会话不存在")
    cursor = next_seq()
    if c.get("closed") and cursor > c["final_cursor"]:
        raise Fail(409, "会话已结束")
    m = {"id": new_id(), "conversation_id": c["id"], "cursor": cursor, "actor": dict(c["peer"]),
         "mine": False, "body": {"kind": "text", "text": text(r.b.get("text", "你好"), 1, 4000, "text")},
         "accepted_at": now()}
    u["v14m"][m["id"]] = m
    return {"id": m["id"], "message": m}


def stub_release(r):
    b = r.b
    if "minimum_code" in b:
        if not is_int(b["minimum_code"], 0, 9_999_999_999):
            raise Fail(400, "minimum_code 无效")
        S["minimum_code"] = b["minimum_code"]
    code = b.get("code")
    if code is None:  # no "code": minimum_code only; "code": null withdraws the release
        S["release"] = S["release"] if "code" not in b else None
        return api_android_release(r)
    if not is_int(code, 1, 9_999_999_999):
        raise Fail(400, "code 无效")
    release = {"code": code, "version": text(b.get("version"), 1, 64, "version"),
               "notes": text(b.get("notes", ""), 0, 4000, "notes"),
               "notes_en": text(b.get("notes_en", ""), 0, 4000, "notes_en")}
    try:
        apk = read_file(b["apk_path"]) if "apk_path" in b else base64.b64decode(b["apk"], validate=True)
    except (KeyError, OSError, TypeError, ValueError) as e:
        raise Fail(400, f"apk 或 apk_path 无效: {e!r}")
    if not apk:
        raise Fail(400, "apk 为空")
    APKS[code] = apk
    S["release"] = release | {"size": len(apk), "sha256": hashlib.sha256(apk).hexdigest(),
                              "url": f"/api/android/apk/{code}"}
    return S["release"]


def queried_user(r):
    u = USERS.get(query_int(r.q, "user", "", 1 << 62))
    if u is None:
        raise Fail(404, "用户不存在")
    return u


def stub_inbox(r):
    u = queried_user(r)
    purge(u)
    return {"envelopes": list(u["inbox"]), "notices": list(u["notices"]), "v14": list(u["v14m"])}


def stub_state(r):
    return state_view(queried_user(r))


def stub_requests(r):
    since, prefix = query_int(r.q, "since", 0, 1 << 62), r.q.get("path", "")
    return {"requests": [e for e in LOG if e["seq"] > since and e["path"].startswith(prefix)]}


# ------------------------------------------------------------ HTTP
# A path's handler is the function named after it: /api/delivery/inbox -> api_delivery_inbox.
GETS = {"/api/state", "/api/notifications", "/api/delivery/inbox", "/api/v14/conversations",
        "/api/v14/inbox", "/api/android/release", "/stub/inbox", "/stub/state", "/stub/requests"}
NO_SESSION = {"/api/android/release"}
APK_PATH = re.compile(r"/api/android/apk/([1-9][0-9]{0,9})")


def identity_ok(h):
    version, device = h.get("X-NICQ-Client-Version", ""), h.get("X-NICQ-Device", "")
    return re.fullmatch(r"[0-9]{1,18}", version) is not None and int(version) >= 1 and \
        0 < len(device) <= 100 and h.get("X-NICQ-Login-Class") == "tablet-station"


def session_token(h):
    for header in h.get_all("Cookie") or []:
        for part in header.split(";"):
            name, _, value = part.strip().partition("=")
            if name == "nicq_session" and value:
                return value
    return None


def parse_json(raw):
    if not raw.strip():
        return {}
    try:
        data = json.loads(raw.decode("utf-8"))
    except (UnicodeDecodeError, ValueError):
        raise Fail(400, "JSON 无效")
    if not isinstance(data, dict):
        raise Fail(400, "需要 JSON 对象")
    return data


class Handler(BaseHTTPRequestHandler):
    protocol_version, server_version, timeout = "HTTP/1.1", "messenger-stand-in", 120

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), fmt % args))

    def read_body(self, limit):
        """A body too large, or of unknown length, stays unread and the connection closes."""
        length = self.headers.get("Content-Length", "0")
        if not length.isdigit() or int(length) > limit:
            self.close_connection = True
            raise Fail(413, "请求过大") if length.isdigit() else Fail(411, "需要 Content-Length")
        return self.rfile.read(int(length))

    def dispatch(self, method):
        self.started, url = time.monotonic(), urlsplit(self.path)
        path, self.q = url.path, {k: v[-1] for k, v in parse_qs(url.query, True).items()}
        self.token = session_token(self.headers)
        with COND:
            self.uid = SESSIONS.get(self.token)
            entry = {"method": method, "path": self.path, "headers": dict(self.headers.items()),
                     "user": self.uid, "time": time.time(), "status": None}
            if path != "/stub/requests":
                S["log"] += 1
                LOG.append(entry | {"seq": S["log"]})
                entry = LOG[-1]
        status, payload, ctype = 200, None, "application/json; charset=utf-8"
        try:
            raw = self.read_body(256 << 20 if path.startswith("/stub/") else 1 << 20)
            apk, name = APK_PATH.fullmatch(path), path.strip("/").replace("/", "_")
            handler = globals().get(name) if re.fullmatch(r"(api|stub)(_[a-z0-9]+)+", name) \
                and path == "/" + name.replace("_", "/") else None
            if handler is None and apk is None:
                raise Fail(404, "没有这个地址")
            if (apk is not None or path in GETS) != (method == "GET"):
                raise Fail(405, "方法不允许")
            if path.startswith("/api/") and not identity_ok(self.headers):
                raise Fail(400, IDENTITY_ERROR)
            self.b = parse_json(raw)
            with COND:
                if apk:
                    payload, ctype = APKS.get(int(apk.group(1))), "application/vnd.android.package-archive"
                    if payload is None:
                        raise Fail(404, "安装包不存在")
                else:
                    if path.startswith("/api/") and path not in NO_SESSION and self.uid is None:
                        raise Fail(401, "登录已失效")
                    payload = handler(self)
        except Fail as e:
            status, payload, ctype = e.status, {"error": str(e)}, "application/json; charset=utf-8"
        except Exception:
            traceback.print_exc()
            status, payload = 500, {"error": "服务器内部错误"}
        entry["status"] = status
        if not isinstance(payload, bytes):
            try:
                payload = json.dumps(payload, ensure_ascii=False).encode("utf-8")
            except UnicodeEncodeError:  # lone surrogates: fall back to \\u escapes
                payload = json.dumps(payload).encode("ascii")
        self.send_response(status)
        if self.close_connection:
            self.send_header("Connection", "close")
        for header, value in (("Content-Type", ctype), ("Content-Length", str(len(payload))),
                              ("Cache-Control", "no-store")):
            self.send_header(header, value)
        self.end_headers()
        self.wfile.write(payload)


class Server(ThreadingHTTPServer):
    daemon_threads, request_queue_size, tls = True, 64, None

    def server_bind(self):  # without HTTPServer's reverse lookup of the address
        socketserver.TCPServer.server_bind(self)
        self.server_name, self.server_port = self.server_address[:2]

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the connection's own thread, not in the accept loop.
        request.settimeout(30)
        try:
            conn = self.tls.wrap_socket(request, server_side=True)
        except (OSError, ValueError):
            return
        try:
            super().finish_request(conn, client_address)
        finally:
            conn.close()

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], OSError):  # includes resets and TLS errors
            super().handle_error(request, client_address)


# ------------------------------------------------------------ start-up
def run(*command):
    subprocess.run(command, check=True, capture_output=True)


def bind(host, port, explicit):
    try:
        return Server((host, port), Handler)
    except OSError as e:
        if explicit or e.errno != errno.EADDRINUSE:
            raise
    # 127.0.0.1 is taken (another stand-in?). Any 127.x.y.z is loopback too, and the hosts
    # file sends the JVM to whichever address was bound.
    other = "127.%d.%d.%d" % (random.randint(1, 254), random.randint(0, 255), random.randint(2, 254))
    print(f"{host}:{port} in use, using {other}", file=sys.stderr)
    return Server((other, port), Handler)


def read_file(path):
    with open(path, "rb") as f:
        return f.read()


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path + ".part", "wb") as f:
        f.write(data)
    os.replace(path + ".part", path)


def keep_files(files, stop):
    """Writes the start-up files again whenever something (such as mvn clean) removed them."""
    while not stop.wait(0.5):
        for path, data in files:
            if not os.path.exists(path) and not stop.is_set():
                write(path, data)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the messenger server.")
    parser.add_argument("--dir", required=True)
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--host", help="default 127.0.0.1, or a random 127.x.y.z if it is taken")
    args = parser.parse_args()
    directory = os.path.abspath(args.dir)
    cert, key, store, hosts, jvm, ready = (os.path.join(directory, name) for name in (
        "cert.pem", "key.pem", "truststore.p12", "hosts", "jvm.args", "ready"))
    os.makedirs(directory, exist_ok=True)
    for path in (ready, store):
        if os.path.exists(path):
            os.remove(path)  # keytool would not replace an existing store
    run("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
        "-nodes", "-keyout", key, "-out", cert, "-days", "30", "-subj", "/CN=" + HOST_NAME,
        "-addext", "subjectAltName=DNS:" + HOST_NAME)
    run("keytool", "-importcert", "-noprompt", "-alias", "messenger-stand-in", "-file", cert,
        "-keystore", store, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD)
    server = bind(args.host or "127.0.0.1", args.port, args.host is not None)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    address = server.server_address[0]
    # With jdk.net.hosts.file the JVM resolves names from this file only.
    others = {"localhost", socket.gethostname()} - {HOST_NAME}
    files = {hosts: "".join([f"{address} {HOST_NAME}\n"] + [f"127.0.0.1 {n}\n" for n in others]),
             jvm: f"-Djdk.net.hosts.file={hosts} -Djavax.net.ssl.trustStore={store} "
                  f"-Djavax.net.ssl.trustStorePassword={STORE_PASSWORD}\n"}
    files = {path: data.encode() for path, data in files.items()}
    files.update((path, read_file(path)) for path in (cert, key, store))
    files[ready] = f"https://{HOST_NAME}:{args.port} on {address}\n".encode()
    for path, data in files.items():  # ready last: dicts keep insertion order
        write(path, data)
    stop = threading.Event()
    threading.Thread(target=keep_files, args=(list(files.items()), stop), daemon=True).start()
    for number in (signal.SIGTERM, signal.SIGINT):
        signal.signal(number, lambda *_: sys.exit(0))
    print(f"stand-in listening on {address}:{args.port} ({HOST_NAME})", file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    finally:
        stop.set()
        if os.path.exists(ready):
            os.remove(ready)


if __name__ == "__main__":
    main()
