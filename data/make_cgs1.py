#!/usr/bin/env python3
"""Packs data/cgs1_content.py into src/main/resources/cgs1.png (layout: shared/DATA.md §1) and
writes the other resources: the 74 images of GameCanvas.imagePaths (flat colour PNGs), the
silent /0.mid, /1.mid and /2.wav../7.wav.  Python 3 stdlib only, deterministic.
Run from the repository root:  python3 data/make_cgs1.py
"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import cgs1_content as C  # noqa: E402

OUT = 'src/main/resources'


class Out:
    """Big-endian writer with the shapes GameCanvas.readArray reads."""
    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack('>B', v & 0xFF); return self
    def short(self, v): self.b += struct.pack('>h', v); return self
    def int(self, v): self.b += struct.pack('>I', v & 0xFFFFFFFF); return self

    def utf(self, s):                  # Java modified UTF-8 == UTF-8 for BMP text without NUL
        assert '\0' not in s and all(ord(c) < 0x10000 for c in s), s
        e = s.encode('utf-8')
        assert len(e) < 65536
        return self.short(len(e)).raw(e)

    def raw(self, data): self.b += data; return self

    def ints(self, xs):                # list<int>: short n + n ints (n = 0 reads as null)
        self.short(len(xs))
        for x in xs:
            self.int(x)
        return self

    def shorts(self, xs):
        self.short(len(xs))
        for x in xs:
            self.short(x)
        return self

    def utfs(self, xs):
        self.short(len(xs))
        for x in xs:
            self.utf(x)
        return self


# --- sprites: place each sprite in its image, side by side ---------------------------------
IMG = {p: i for i, p in enumerate(C.IMAGES)}
SPR, SPRITE_TABLE, IMG_SIZE = {}, [], {p: (0, 0) for p in C.IMAGES}
for s in C.SPRITES:
    name, path, w, h = s[:4]
    reserve = s[4] if len(s) > 4 else w
    x, ih = IMG_SIZE[path]
    assert name not in SPR, name
    SPR[name] = len(SPRITE_TABLE)      # A = image<<24 | x+2048 <<12 | y+2048; B = transform<<24 | w<<12 | h
    SPRITE_TABLE.append((IMG[path] << 24 | (x + 2048) << 12 | 2048, 0 << 24 | w << 12 | h))
    IMG_SIZE[path] = (x + reserve, max(h, ih))
IMG_SIZE = {p: (w or 1, h or 1) for p, (w, h) in IMG_SIZE.items()}   # unused images: 1x1

# --- frames: one part inline, several parts as a frame-table reference -----------------------
FRAME_TABLE, FT_INDEX = [], {}


def part(p):
    s, dx, dy = p
    assert -512 <= dx < 512 and -512 <= dy < 512, p
    return SPR[s] << 20 | (dx + 512) << 10 | (dy + 512)


def frame(f):
    parts = tuple(part(p) for p in f)
    if len(parts) == 1:
        return parts[0]
    if parts not in FT_INDEX:
        FT_INDEX[parts] = len(FRAME_TABLE)
        FRAME_TABLE.append(parts)
    return 0x80000000 | FT_INDEX[parts]


FRAME_SETS = [(packed, [[frame(f) for f in row] for row in rows]) for packed, rows in C.FRAME_SETS]
VECTORS = [[frame(f) for f in v] for v in C.VECTORS]


# --- sections read through resourceIndex offsets ---------------------------------------------
def table(fields, nstr, rows):
    o = Out().short(len(fields)).short(len(rows))
    for name in fields:
        o.utf(name)
    for k in range(len(fields)):       # string field in slot k / whole int in slot k - nstr
        o.int(k << 8 if k < nstr else 0x20000001 | (k - nstr) << 8)
    o.short(nstr).short(len(fields) - nstr)
    for r in rows:
        assert len(r) == len(fields), r
        for s in r[:nstr]:
            o.utf(s)
        for v in r[nstr:]:
            o.int(v)
    return o.b


def game_map(m):
    grid = m['grid']
    W, H = len(grid[0]), len(grid)
    cells = []
    for row in grid:
        assert len(row) == W, row
        for ch in row:
            g, unit, script = m['objects'].get(ch, (ch, 0, 0))
            tile, tall = C.GROUND[g]
            cells.append(tile | tall << 8 | unit << 14 | script << 22)
    scripts = m['scripts']
    K = max(scripts)
    o = Out().utf(m['name']).shorts([])
    o.utfs(scripts[0][0]).ints(scripts[0][1])
    o.raw(bytes(v & 0xFF for v in C.LAYOUT))
    for k in C.MASKS:
        o.int(k)
    o.short(len(C.TILES))
    for s, flags in C.TILES:
        o.short(SPR[s]).short(flags)
    for tab in (C.TALL, C.UNIT_SETS):
        o.short(len(tab)).raw(bytes(tab))
    o.short(K)
    for i in range(1, K + 1):
        lines, words = scripts.get(i, ([], []))
        o.utfs(lines).ints(words)
    o.byte(W).byte(H)
    for c in cells:
        o.int(c)
    return o.b


SECTIONS = {1: [table(*t) for t in C.TABLES], 2: [Out().short(0).b],
            4: [Out().shorts([]).ints(v).b for v in VECTORS], 5: [game_map(m) for m in C.MAPS]}

# constructor block (after the index lists): name, textTable, global script, sprites, frames
body = Out().utf('jdev 西楚霸王 cgs1').utfs(C.TEXT_TABLE).ints(C.GLOBAL_SCRIPT)
body.short(len(SPRITE_TABLE))
for a, b in SPRITE_TABLE:
    body.int(a).int(b)
body.short(len(FRAME_TABLE))
for parts in FRAME_TABLE:
    body.ints(parts)
body.byte(len(FRAME_SETS))
for packed, rows in FRAME_SETS:
    assert 1 <= len(rows) <= 127
    body.int(packed).byte(len(rows))
    for row in rows:
        assert row, 'empty frame-set row'
        body.ints(row)

# buffer offsets count from file byte 1 (tempBuffer[0..3] = header int), body from 4
counts = [0, 4, 1, len(C.IMAGES), 13, len(C.MAPS)]
assert [len(SECTIONS.get(i, [])) for i in (1, 2, 4, 5)] == [4, 1, 13, 2]
pos = 4 + sum(2 + 4 * n for n in counts) + len(body.b)
index, tail = Out(), Out()
for i, n in enumerate(counts):
    if i == 3:
        index.ints([0] * n)            # only the length (= number of images) is used
        continue
    offs = []
    for sec in SECTIONS.get(i, []):
        offs.append(pos + len(tail.b))
        tail.raw(sec)
    index.ints(offs)
data = index.b + body.b + tail.b
size = 4 + len(data)                   # tempBuffer size S = file length - 1
assert size < 1 << 23
cgs = bytes([0]) + struct.pack('>I', 6 << 24 | size) + data


# --- other resources -------------------------------------------------------------------------
def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(i, path):                   # chosen colour, else a distinct generated one
    if path in C.COLOURS:
        c = C.COLOURS[path]
    else:
        h, v = (i * 0.381966) % 1.0, 0.55 + 0.4 * ((i * 7) % 5) / 4
        k = int(h * 6)
        f = h * 6 - k
        q = [(1, f, 0), (1 - f, 1, 0), (0, 1, f), (0, 1 - f, 1), (f, 0, 1), (1, 0, 1 - f)][k]
        c = sum(int(0.25 * 255 + 0.75 * 255 * x * v) << s for x, s in zip(q, (16, 8, 0)))
    return (c >> 16 & 255, c >> 8 & 255, c & 255)


MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 11) + b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00')
PCM = b'\x80' * 800                    # 0.1 s of silence, 8 kHz 8-bit mono
WAV = (b'RIFF' + struct.pack('<I', 36 + len(PCM)) + b'WAVEfmt '
       + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(PCM)) + PCM)

files = {'/cgs1.png': cgs, '/0.mid': MIDI, '/1.mid': MIDI}
files.update(('/%d.wav' % i, WAV) for i in range(2, 8))
for i, p in enumerate(C.IMAGES):
    files[p] = png(*IMG_SIZE[p], colour(i, p))
os.makedirs(OUT, exist_ok=True)
for name, blob in sorted(files.items()):
    with open(OUT + name, 'wb') as f:
        f.write(blob)
print('cgs1.png: %d bytes, %d sprites, %d table frames, %d frame sets; %d files written'
      % (len(cgs), len(SPRITE_TABLE), len(FRAME_TABLE), len(FRAME_SETS), len(files)))
