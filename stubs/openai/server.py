#!/usr/bin/env python3
"""Local stand-in for the OpenAI HTTP API (chat completions, responses, speech, transcriptions).

No language model can be had here, so every answer is built from the request:
- tool results present   -> a German Markdown text built from those results
- tools offered          -> one call per tool, arguments taken from "name: value" lines of the last user message
- otherwise              -> the text of the last user message, unchanged
Speech uses espeak-ng and lame; a transcription is a short German text derived from the WAV it gets.
Every request is logged to stderr as one JSON line.
Start: python3 stubs/openai/server.py [--port 8787], then run the program with
OPENAI_BASE_URL=http://127.0.0.1:8787/v1 and any non-blank OPENAI_TOKEN.
"""
import argparse
import json
import re
import subprocess
import sys
import tempfile
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def text_of(content):
    if content is None:
        return ""
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "\n".join(p if isinstance(p, str) else str(p.get("text", p.get("output", ""))) for p in content)
    return str(content)


def typed(value):
    value = value.strip().strip('"').strip("'")
    if value in ("true", "false"):
        return value == "true"
    if re.fullmatch(r"-?\d+", value):
        return int(value)
    if re.fullmatch(r"-?\d+\.\d+", value):
        return float(value)
    if value.startswith("[") and value.endswith("]"):
        return [typed(v) for v in value[1:-1].split(",") if v.strip()]
    return value


def arguments_for(tool, user_text):
    spec = tool.get("function", tool)
    props = (spec.get("parameters") or {}).get("properties") or {}
    args = {}
    for line in user_text.splitlines():
        m = re.match(r"\s*([A-Za-z_][A-Za-z0-9_]*)\s*:\s*(.+?)\s*$", line)
        if m and m.group(1) in props and m.group(1) not in args:
            args[m.group(1)] = typed(m.group(2))
    return spec.get("name"), json.dumps(args)


def report_from(results):
    total, players = None, []
    for raw in results:
        try:
            data = json.loads(raw)
        except ValueError:
            continue
        if isinstance(data, dict):
            if total is None and "total_games" in data:
                total = data["total_games"]
            for p in data.get("players") or []:
                if isinstance(p, dict) and "player_name" in p:
                    players.append(p)
    players.sort(key=lambda p: p.get("win_rate", 0) or 0, reverse=True)
    def line(p):
        return "- %s: Gewinnquote %s, Spiele %s" % (p.get("player_name"), p.get("win_rate"), p.get("games_played", "?"))
    top = "\n".join(line(p) for p in players[:3]) or "- keine Spielerdaten"
    low = "\n".join(line(p) for p in players[-3:][::-1]) or "- keine Spielerdaten"
    parts = ["### 📊 Zusammenfassung", "Im Analysezeitraum wurden %s Spiele ausgewertet." % (total if total is not None else "unbekannt viele"),
             "", "### 🏆 Top-Spieler", top, "", "### 📉 Verbesserungspotenzial", low, "",
             "### 📈 Trend-Analyse", "Die Werte stammen unverändert aus den Tool-Ergebnissen.", ""]
    for i in range(1, 6):
        p = players[i - 1] if i <= len(players) else None
        title = ("Leistung von %s" % p.get("player_name")) if p else "Datenlage"
        body = line(p)[2:] if p else "%s Tool-Ergebnisse ausgewertet." % len(results)
        parts += ["### 💡 Insight %d: %s" % (i, title), body, ""]
    parts += ["### 🎯 Handlungsempfehlungen", "- Weiter regelmäßig spielen und die Statistik verfolgen.", "",
              "### 📋 Technische Details", "Spiele gesamt: %s, Spieler: %d" % (total, len(players))]
    return "\n".join(parts)


def answer(body, responses_api):
    model = body.get("model", "")
    tools = body.get("tools") or []
    if responses_api:
        items = body.get("input") or []
        if isinstance(items, str):
            items = [{"role": "user", "content": items}]
        results = [text_of(i.get("output")) for i in items if i.get("type") == "function_call_output"]
        results += [text_of(i.get("content")) for i in items if i.get("role") == "tool"]
    else:
        items = body.get("messages") or []
        results = [text_of(m.get("content")) for m in items if m.get("role") == "tool"]
    users = [text_of(i.get("content")) for i in items if i.get("role") == "user"]
    last_user = users[-1] if users else ""
    calls, text = [], None
    if results:
        text = report_from(results)
    elif tools:
        for tool in tools:
            name, args = arguments_for(tool, last_user)
            calls.append(("call_" + uuid.uuid4().hex[:12], name, args))
    else:
        text = last_user
    tokens = max(1, len(json.dumps(body)) // 4)
    if responses_api:
        output = [{"type": "function_call", "id": cid, "call_id": cid, "name": n, "arguments": a} for cid, n, a in calls]
        if text is not None:
            output.append({"type": "message", "role": "assistant", "content": [{"type": "output_text", "text": text}]})
        return {"id": "resp_" + uuid.uuid4().hex[:12], "object": "response", "model": model, "output": output,
                "usage": {"total_tokens": tokens}}
    message = {"role": "assistant", "content": text}
    if calls:
        message["tool_calls"] = [{"id": cid, "type": "function", "function": {"name": n, "arguments": a}} for cid, n, a in calls]
    return {"id": "chatcmpl-" + uuid.uuid4().hex[:12], "object": "chat.completion", "model": model,
            "choices": [{"index": 0, "message": message, "finish_reason": "tool_calls" if calls else "stop"}],
            "usage": {"total_tokens": tokens}}


def speech(text):
    with tempfile.TemporaryDirectory() as tmp:
        subprocess.run(["espeak-ng", "-v", "de", "-w", tmp + "/a.wav", text or " "], check=True, capture_output=True)
        subprocess.run(["lame", "--quiet", tmp + "/a.wav", tmp + "/a.mp3"], check=True, capture_output=True)
        with open(tmp + "/a.mp3", "rb") as f:
            return f.read()


def transcript(raw, content_type):
    boundary = re.search(r"boundary=\"?([^\";]+)", content_type or "")
    data = raw
    if boundary:
        for part in raw.split(b"--" + boundary.group(1).encode()):
            if b'name="file"' in part and b"\r\n\r\n" in part:
                data = part.split(b"\r\n\r\n", 1)[1].rstrip(b"\r\n")
    seconds = 0.0
    if data[:4] == b"RIFF" and len(data) > 44:
        byte_rate = int.from_bytes(data[28:32], "little") or 1
        seconds = (len(data) - 44) / byte_rate
    return "Testaufnahme mit %.1f Sekunden Sprache empfangen" % seconds


class Handler(BaseHTTPRequestHandler):
    def send(self, status, payload, ctype="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0].rstrip("/")
        try:
            if path.endswith("/audio/transcriptions"):
                sys.stderr.write(json.dumps({"path": path, "bytes": len(raw)}) + "\n")
                self.send(200, {"text": transcript(raw, self.headers.get("Content-Type"))})
                return
            body = json.loads(raw or b"{}")
            sys.stderr.write(json.dumps({"path": path, "body": body}, ensure_ascii=False) + "\n")
            sys.stderr.flush()
            if path.endswith("/chat/completions"):
                self.send(200, answer(body, False))
            elif path.endswith("/responses"):
                self.send(200, answer(body, True))
            elif path.endswith("/audio/speech"):
                self.send(200, speech(body.get("input", "")), "audio/mpeg")
            else:
                self.send(404, {"error": {"message": "unknown path " + path}})
        except (OSError, subprocess.CalledProcessError) as e:
            self.send(500, {"error": {"message": "speech not available: %s" % e}})
        except ValueError as e:
            self.send(400, {"error": {"message": str(e)}})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8787)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("OpenAI stand-in on http://127.0.0.1:%d/v1" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
