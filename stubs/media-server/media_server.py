#!/usr/bin/env python3
"""Stand-in for the podcast and radio host that screen B's playlist (Audioplayer_1597657375_4abc47c56b)
names: a small working media server on this machine, python3 standard library only.

  /episode.wav  a short audio file (a one second tone, 8 kHz 8-bit mono WAV)
  /feed.xml     an RSS feed whose item lists that file (title, description, enclosure url)
  /live         a live stream: the same tone in a loop, paced in real time, --live-seconds long
  /7.html       the stream's status page: currentListeners,status,peakListeners,maxListeners,
                uniqueListeners,bitrate,songTitle in <body>, counted from the /live requests

Usage: python3 stubs/media-server/media_server.py [--port 17375]
"""
import argparse
import io
import math
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000
STREAM_TITLE = "Test tone"
MAX_LISTENERS = 32


def pcm(seconds, hz=440):
    return bytes(int(128 + 100 * math.sin(2 * math.pi * hz * i / RATE)) for i in range(int(RATE * seconds)))


def wav(frames):
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(frames)
    return out.getvalue()


TONE = pcm(1)
EPISODE = wav(TONE)


class Listeners:
    lock = threading.Lock()
    current = peak = 0
    unique = set()


class Handler(BaseHTTPRequestHandler):
    live_seconds = 10

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?")[0]
        base = "http://%s" % self.headers.get("Host", "localhost:%d" % self.server.server_port)
        if path == "/episode.wav":
            self.send(EPISODE, "audio/wav")
        elif path == "/feed.xml":
            self.send(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                       "<title>Test feed</title><item><title>Episode 1</title>"
                       "<description>A one second tone</description>"
                       "<enclosure url=\"%s/episode.wav\" length=\"%d\" type=\"audio/wav\"/>"
                       "</item></channel></rss>\n" % (base, len(EPISODE))).encode(), "application/rss+xml")
        elif path == "/7.html":
            with Listeners.lock:
                line = "%d,1,%d,%d,%d,%d,%s" % (Listeners.current, Listeners.peak, MAX_LISTENERS,
                                                len(Listeners.unique), RATE * 8 // 1000, STREAM_TITLE)
            self.send(("<html><body>%s</body></html>" % line).encode(), "text/html")
        elif path == "/live":
            self.live()
        else:
            self.send_error(404)

    def live(self):
        frames = TONE * self.live_seconds
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", STREAM_TITLE)
        self.end_headers()
        if self.command == "HEAD":
            return
        with Listeners.lock:
            Listeners.current += 1
            Listeners.peak = max(Listeners.peak, Listeners.current)
            Listeners.unique.add(self.client_address[0])
        try:
            # Paced like a broadcast: the WAV header, then one second of tone a second.
            self.wfile.write(wav(frames)[:44])
            for _ in range(self.live_seconds):
                self.wfile.write(TONE)
                self.wfile.flush()
                time.sleep(1)
        except OSError:
            pass
        finally:
            with Listeners.lock:
                Listeners.current -= 1


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=17375, help="the port in the track arrays")
    parser.add_argument("--live-seconds", type=int, default=Handler.live_seconds, help="length of one /live response")
    args = parser.parse_args()
    Handler.live_seconds = args.live_seconds
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("media server on http://localhost:%d/ (feed.xml, episode.wav, live, 7.html)" % args.port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
