"""Stand-in for the catalogue backend, for local runs only: python3 stubs/backend.py PORT.

Serves every route that ZonaApiImpl and DownloadZonaApiImpl call on 127.0.0.1, worked out from
the few titles, episodes, channels and people below. Reports, feedback and logs are kept in memory
and printed; the last uploaded log is served back as a download."""
import json, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MOVIES = [dict(id=1, kinopoiskId=301, title="Northern Lights", year=2019),
          dict(id=2, kinopoiskId=302, title="Quiet Harbour", year=2021),
          dict(id=3, kinopoiskId=303, title="Iron Valley", year=2021)]
SERIALS = [dict(id=101, kinopoiskId=401, title="Long Winter", year=2020),
           dict(id=102, kinopoiskId=402, title="Harbour Watch", year=2022)]
EPISODES = {101: [(1, 1, "Snowfall"), (1, 2, "Thaw")], 102: [(1, 1, "Night Shift")]}
CHANNELS = [(1, "News One"), (2, "Cinema Two")]
PEOPLE = {7: [1, 3, 101], 8: [2, 102]}
LISTS, TITLES = {"/getMovies": MOVIES, "/getSerials": SERIALS}, MOVIES + SERIALS
VAST = ["/vast/1.xml", "/vast/2.xml"]
statuses, received, log = {}, [], b""


def link(title):
    return title.lower().replace(" ", "-")


def episodes(serial_id):
    return [dict(season=s, episode=e, title=t, key=f"{serial_id}-{s}-{e}") for s, e, t in EPISODES.get(serial_id, [])]


class Handler(BaseHTTPRequestHandler):
    @property
    def base(self):
        return "http://" + self.headers["Host"]

    def reply(self, body, status=200, headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        for name, value in headers or [("Content-Type", "application/json")]:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        base, parts = self.base, url.path.strip("/").split("/")
        page = lambda items: items[int(q.get("offset", 0)):][:int(q.get("limit", len(items)))]
        if url.path == "/getMetadata":
            return self.reply({"vpaid": {"url": base + "/vpaid.js", "readyEvent": "AdLoaded",
                               "prefix": q.get("app_type", ""), "timeout": 5000,
                               "intercept": {"AdError": {"touch": q.get("hasTouchscreen", "false")}}}})
        if url.path == "/getClientIP":
            return self.reply({"ip": self.client_address[0]})
        if url.path == "/getTv":
            return self.reply([dict(id=i, name=n, url=f"{base}/tv/{i}.m3u8") for i, n in CHANNELS])
        if url.path in LISTS:
            return self.reply({"movies": page(LISTS[url.path])})
        if parts[0] in ("id", "link") and len(parts) == 2:
            found = [t for t in TITLES if (str(t["id"]) if parts[0] == "id" else link(t["title"])) == parts[1]]
            return self.reply({"movies": found})
        if url.path in ("/search", "/getSuggestions"):
            found = [t for t in TITLES if q.get("query", "").lower() in t["title"].lower()]
            return self.reply({"movies": page(found) if url.path == "/search" else found[:5]})
        if url.path == "/getRecommendations":
            return self.reply({"movies": sorted(TITLES, key=lambda t: -t["year"])[:3]})
        if url.path == "/getEpisodes":
            return self.reply(episodes(int(q["id"])))
        if url.path == "/getVideoSources":
            title = [t for t in TITLES if str(t["kinopoiskId"]) == q.get("kinopoisk_id")]
            keys = [e["key"] for t in title for e in episodes(t["id"])]
            key = q.get("episode_key")
            urls = [f"{base}/video/{t['kinopoiskId']}/{key or 'main'}.m3u8" for t in title if not key or key in keys]
            return self.reply({"urls": urls})
        if parts[0] == "person" and len(parts) == 2 and parts[1] == q.get("id"):
            return self.reply({"movies": [t for t in TITLES if t["id"] in PEOPLE.get(int(parts[1]), [])]})
        if url.path == "/vpaid.js":
            return self.reply(b"window.dispatchEvent(new Event('AdLoaded'));", headers=[("Content-Type", "text/javascript")])
        if url.path == "/download/logcat.txt":
            return self.reply(log, headers=[("Content-Disposition", 'attachment; filename="logcat.txt"')])
        self.reply({"error": "not found: " + url.path}, 404)

    def do_POST(self):
        global log
        url = urllib.parse.urlsplit(self.path)
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = None if url.path == "/logcat" else json.loads(data or "null")
        if url.path in LISTS:
            found = [t for t in LISTS[url.path]
                     if (body["title"] is None or body["title"].lower() in t["title"].lower())
                     and body["year"] in (None, t["year"])]
            return self.reply({"movies": found[body["offset"]:][:body["limit"]]})
        if url.path == "/getRelations":
            people = [p for p in PEOPLE.values() if body["id"] in p]
            return self.reply({"movies": [t for t in TITLES if t["id"] != body["id"] and any(t["id"] in p for p in people)]})
        if url.path == "/urlStatus":
            statuses[urllib.parse.urlsplit(body["url"]).path] = body["status"]
            return self.reply({"urls": [self.base + v for v in VAST if statuses.get(v, 200) < 400]})
        if url.path in ("/reportError", "/userFeedback", "/logcat"):
            if url.path == "/logcat":
                log = data
            received.append((self.path, body if body is not None else len(data)))
            print("received", *received[-1], flush=True)
            return self.reply(b"", headers=[("Content-Type", "text/plain")])
        self.reply({"error": "not found: " + url.path}, 404)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
