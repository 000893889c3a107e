#!/usr/bin/env python3
"""Stand-in for the radio station that the app's remote and live tracks point at (stubs/).

The real station can't be had, so this small server serves, on localhost, the files of a
directory it is given:
  GET /files/<name>   the file itself (Content-Type from its extension)
  GET /stream         an endless live stream: the WAV files, looped in real time on one station
                      clock; each listener gets the file on air from its start, then keeps pace
  GET /7.html         the stream's Shoutcast-style status page, computed from what it serves:
                      CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
                      BITRATE,SONGTITLE (listeners = open /stream connections, unique = distinct
                      client addresses among them, the bitrate and title of the file on air)
  GET /playlist.m3u   an M3U of the served files (#EXTINF:-1,<title>)
A file's title is its WAV INFO title tag (INAM), else its file name without extension.

Usage: python3 stubs/station/station.py [--port 8765] [--dir stubs/station/files] [--max-listeners 32]
"""
import argparse
import os
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

TYPES = {".wav": "audio/wav", ".mp3": "audio/mpeg", ".ogg": "audio/ogg", ".m4a": "audio/mp4",
         ".aac": "audio/aac", ".m3u": "audio/x-mpegurl"}


class Track:
    """One served file: its bytes, its title and, for a WAV file, its byte rate and length."""

    def __init__(self, path):
        self.name = os.path.basename(path)
        self.type = TYPES.get(os.path.splitext(self.name)[1].lower(), "application/octet-stream")
        with open(path, "rb") as f:
            self.data = f.read()
        self.title = os.path.splitext(self.name)[0]
        self.byte_rate = 0
        self.duration_ms = 0
        if self.data[:4] == b"RIFF" and self.data[8:12] == b"WAVE":
            self._read_wav()

    def _read_wav(self):
        pos = 12
        while pos + 8 <= len(self.data):
            chunk, size = struct.unpack("<4sI", self.data[pos:pos + 8])
            body = self.data[pos + 8:pos + 8 + size]
            if chunk == b"fmt ":
                self.byte_rate = struct.unpack("<I", body[8:12])[0]
            elif chunk == b"data" and self.byte_rate:
                self.duration_ms = max(1, size * 1000 // self.byte_rate)
            elif chunk == b"LIST" and body[:4] == b"INFO":
                sub = 4
                while sub + 8 <= len(body):
                    tag, length = struct.unpack("<4sI", body[sub:sub + 8])
                    value = body[sub + 8:sub + 8 + length].split(b"\0")[0].decode("utf-8", "replace")
                    if tag == b"INAM" and value:
                        self.title = value
                    sub += 8 + length + (length & 1)
            pos += 8 + size + (size & 1)

    @property
    def bitrate(self):
        """In kbit/s."""
        return self.byte_rate * 8 // 1000


class Station:
    def __init__(self, directory, max_listeners):
        names = sorted(n for n in os.listdir(directory) if os.path.isfile(os.path.join(directory, n)))
        self.files = {n: Track(os.path.join(directory, n)) for n in names}
        self.on_air = [t for t in self.files.values() if t.duration_ms]
        self.cycle_ms = sum(t.duration_ms for t in self.on_air)
        self.max_listeners = max_listeners
        self.listeners = {}
        self.peak = 0
        self.lock = threading.Lock()
        self.start = time.monotonic()

    def now_ms(self):
        return int((time.monotonic() - self.start) * 1000)

    def at(self, t):
        """The track on air at station time t (ms) and the time it began."""
        begin = t - t % self.cycle_ms
        for track in self.on_air:
            if t < begin + track.duration_ms:
                return track, begin
            begin += track.duration_ms

    def bytes_between(self, t0, t1):
        """The stream's bytes from station time t0 to t1: each file's bytes spread over its length."""
        out = bytearray()
        while t0 < t1:
            track, begin = self.at(t0)
            stop = min(t1, begin + track.duration_ms)
            out += track.data[(t0 - begin) * len(track.data) // track.duration_ms:
                              (stop - begin) * len(track.data) // track.duration_ms]
            t0 = stop
        return bytes(out)

    def join(self, key, address):
        with self.lock:
            if len(self.listeners) >= self.max_listeners:
                return False
            self.listeners[key] = address
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, key):
        with self.lock:
            self.listeners.pop(key, None)

    def status(self):
        with self.lock:
            current, unique = len(self.listeners), len(set(self.listeners.values()))
            peak = self.peak
        if not self.on_air:
            return "%d,0,%d,%d,%d,0," % (current, peak, self.max_listeners, unique)
        track = self.at(self.now_ms())[0]
        return "%d,1,%d,%d,%d,%d,%s" % (current, peak, self.max_listeners, unique, track.bitrate,
                                        track.title)


class Handler(BaseHTTPRequestHandler):
    station = None

    def send(self, body, content_type, code=200):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = unquote(self.path.split("?")[0])
        station = self.station
        if path.startswith("/files/") and path[7:] in station.files:
            track = station.files[path[7:]]
            self.send(track.data, track.type)
        elif path == "/7.html":
            page = ('<html><meta http-equiv="Pragma" content="no-cache"></head><body>%s</body></html>'
                    % station.status())
            self.send(page.encode("utf-8"), "text/html; charset=utf-8")
        elif path == "/playlist.m3u":
            host = self.headers.get("Host", "localhost:%d" % self.server.server_port)
            lines = ["#EXTM3U"]
            for track in station.files.values():
                lines += ["#EXTINF:-1,%s" % track.title, "http://%s/files/%s" % (host, track.name)]
            self.send(("\n".join(lines) + "\n").encode("utf-8"), "audio/x-mpegurl")
        elif path == "/stream" and station.on_air:
            self.stream()
        else:
            self.send(b"Not Found\n", "text/plain", 404)

    def stream(self):
        station = self.station
        key = object()
        if not station.join(key, self.client_address[0]):
            self.send(b"Server Full\n", "text/plain", 503)
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", station.on_air[0].type)
            self.send_header("icy-br", str(station.on_air[0].bitrate))
            self.end_headers()
            # The file on air is sent from its start at once, then the stream keeps the clock.
            t0 = station.at(station.now_ms())[1]
            while True:
                t1 = station.now_ms()
                self.wfile.write(station.bytes_between(t0, t1))
                self.wfile.flush()
                t0 = t1
                time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave(key)

    def log_message(self, fmt, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the radio station.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--dir", default=os.path.join(here, "files"))
    parser.add_argument("--max-listeners", type=int, default=32)
    args = parser.parse_args()
    Handler.station = Station(args.dir, args.max_listeners)
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.daemon_threads = True
    print("station on http://localhost:%d/ serving %s" % (args.port, args.dir), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
