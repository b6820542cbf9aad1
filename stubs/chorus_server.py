#!/usr/bin/env python3
"""Stand-in for the Chorus server, which can't be had here.

It answers only the calls that the Android app and its page make, from its own
state: people, sessions, mailboxes and channels from chorus-data.json beside
this file, messages and calls in memory.

    python3 stubs/chorus_server.py [port]      (loopback only; port 8080 by default)
"""
import hashlib
import json
import os
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "chorus-data.json")) as f:
    DATA = json.load(f)
PEOPLE = {p["id"]: p for p in DATA["people"]}
CHANNELS = {c["id"]: c for c in DATA["channels"]}
RELEASE = os.path.join(HERE, DATA["release"]["file"])

queues = {p["mailbox"]: [] for p in DATA["people"]}
arrived = threading.Condition()
messages, acks, declines = [], [], []


def queue_for(user_ids, notification):
    with arrived:
        for uid in user_ids:
            queues[PEOPLE[uid]["mailbox"]].append(notification)
        arrived.notify_all()


def author(person):
    return {"id": person["id"], "name": person["name"], "avatarUrl": person["avatarUrl"]}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        return next((p for p in PEOPLE.values() if p["session"] == token), None)

    def do_GET(self):
        url = urlparse(self.path)
        box = re.fullmatch(r"/api/push/mailbox/([^/]+)", url.path)
        if box:
            if box.group(1) not in queues:
                return self.send(404, {"error": "Unknown mailbox"})
            wait = float(parse_qs(url.query).get("wait", ["0"])[0])
            with arrived:
                arrived.wait_for(lambda: queues[box.group(1)], timeout=wait)
                batch, queues[box.group(1)][:] = list(queues[box.group(1)]), []
            return self.send(200, {"notifications": batch})
        avatar = re.fullmatch(r"/avatars/(\d+)\.png", url.path)
        if avatar and os.path.isfile(os.path.join(HERE, "avatars", avatar.group(1) + ".png")):
            with open(os.path.join(HERE, "avatars", avatar.group(1) + ".png"), "rb") as f:
                return self.send(200, f.read(), "image/png")
        if url.path in ("/api/app/android", "/app/android/chorus.apk"):
            with open(RELEASE, "rb") as f:
                apk = f.read()
            if url.path.endswith(".apk"):
                return self.send(200, apk, "application/vnd.android.package-archive")
            release = DATA["release"]
            return self.send(200, {"version": release["version"], "versionCode": release["versionCode"],
                                   "url": "/app/android/chorus.apk", "size": len(apk),
                                   "sha256": hashlib.sha256(apk).hexdigest()})
        if url.path == "/" or url.path.startswith("/channels/"):
            return self.send(200, b"<!doctype html><title>Chorus</title><p>Chorus (stand-in server)", "text/html")
        self.send(404, {"error": "Not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        call = re.fullmatch(r"/api/channels/(\d+)/(messages|ack|call|call/decline)", path)
        if not call:
            return self.send(404, {"error": "Not found"})
        me = self.user()
        if me is None:
            return self.send(401, {"error": "Your session has ended. Sign in again."})
        channel = CHANNELS.get(int(call.group(1)))
        if channel is None or me["id"] not in channel["members"]:
            return self.send(403, {"error": "You can't post in this channel."})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        others = [uid for uid in channel["members"] if uid != me["id"]]
        what = call.group(2)
        if what == "messages":
            message = {"id": len(messages) + 1, "channelId": channel["id"], "authorId": me["id"],
                       "content": body.get("content", ""), "replyTo": body.get("replyTo")}
            messages.append(message)
            dm = channel["dm"]
            queue_for(others, {
                "kind": "message", "body": message["content"], "ts": int(time.time() * 1000),
                "url": "/channels/@me/%d" % channel["id"] if dm else "/channels/%d" % channel["id"],
                "chat": {"channelId": channel["id"], "messageId": message["id"], "dm": dm, "group": False,
                         "title": me["name"] if dm else channel["title"], "sub": "" if dm else channel["sub"],
                         "author": author(me)}})
            return self.send(200, message)
        if what == "ack":
            acks.append({"channelId": channel["id"], "userId": me["id"], "messageId": body.get("messageId")})
        elif what == "call":
            queue_for(others, {"kind": "call", "call": {"channelId": channel["id"], "caller": author(me)}})
        else:
            declines.append({"channelId": channel["id"], "userId": me["id"]})
            queue_for(channel["members"], {"kind": "call_end", "call": {"channelId": channel["id"]}})
        self.send(200, {})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("Chorus stand-in server on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
