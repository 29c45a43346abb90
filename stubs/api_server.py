#!/usr/bin/env python3
"""Stand-in for the app's PHP API, which can't be had here: a small working replacement.

Serves register_device.php, auth.php, sync.php and sync_places.php as the app's ApiService calls
them (JSON bodies named as the app's request and response classes), keeping its data in memory
while it runs. Rows are merged (newer updated_at wins; tasks carry is_deleted). The app deletes
places outright, so sync_places.php remembers per token the places it last answered: one of those
that the app no longer sends was deleted there and is dropped. Standard library only.
Start: python3 stubs/api_server.py [port] (default 8080; 0 takes a free one), listening on
127.0.0.1; point the app at it with the system property todo.api.url.
"""
import hashlib
import json
import secrets
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
users = {}   # email -> {"id", "salt", "hash"}
tokens = {}  # token -> user id
tasks = {}   # user id -> {task id -> task}
places = {}  # user id -> {place id -> place}
answered = {}  # token -> ids of the places last answered to it


def password_hash(salt, password):
    return hashlib.sha256((salt + password).encode()).hexdigest()


def issue_token(user_id):
    token = secrets.token_hex(16)
    tokens[token] = user_id
    return token


def register_device(body):
    if not body.get("user_id"):
        return 400, {"status": "error", "message": "user_id required"}
    return 200, {"status": "ok", "token": issue_token(body["user_id"])}


def auth(body):
    email, password = body.get("email", ""), body.get("pass", "")
    if not email or not password:
        return 400, {"message": "Email and password required"}
    user = users.get(email)
    if body.get("is_registration"):
        if user:
            return 409, {"message": "Пользователь уже существует"}
        salt = secrets.token_hex(8)
        user = users[email] = {"id": str(uuid.uuid4()), "salt": salt, "hash": password_hash(salt, password)}
        message = "Регистрация успешна"
    elif not user or user["hash"] != password_hash(user["salt"], password):
        return 401, {"message": "Неверный логин или пароль"}
    else:
        message = "Вход выполнен"
    return 200, {"user_id": user["id"], "message": message, "token": issue_token(user["id"])}


def merge(store, rows, user_id):
    """Stores each of the user's rows that is new or newer than the stored one; returns the user's rows.

    Rows are kept per user: every user's seeded places share the ids HOME and WORK."""
    mine = store.setdefault(user_id, {})
    for row in rows or []:
        old = mine.get(row.get("id"))
        if old is None or row.get("updated_at", 0) > old.get("updated_at", 0):
            mine[row["id"]] = dict(row, user_id=user_id)
    return list(mine.values())


def sync(body, store, key):
    user_id = body.get("user_id")
    if not user_id or tokens.get(body.get("token")) != user_id:
        return 401, {"message": "Unauthorized"}
    if key == "places":
        gone = answered.get(body["token"], set()) - {row.get("id") for row in body.get(key) or []}
        store[user_id] = {i: row for i, row in store.get(user_id, {}).items() if i not in gone}
    rows = merge(store, body.get(key), user_id)
    if key == "places":
        answered[body["token"]] = {row["id"] for row in rows}
    return 200, ({"tasks": rows} if key == "tasks" else rows)


ROUTES = {
    "/register_device.php": register_device,
    "/auth.php": auth,
    "/sync.php": lambda body: sync(body, tasks, "tasks"),
    "/sync_places.php": lambda body: sync(body, places, "places"),
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path.split("?")[0])
        if route is None:
            return self.reply(404, {"message": "Not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply(400, {"message": "Invalid JSON"})
        with lock:
            code, answer = route(body)
        self.reply(code, answer)

    def reply(self, code, answer):
        data = json.dumps(answer, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(f"API stand-in on http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()
