#!/usr/bin/env python3
"""Writes the app's placeholder art and notification tones into src/main/res (run once; outputs are committed).
Each image is one solid shape in its own colour; each tone a short sine beep of its own pitch."""
import math, os, struct, wave, zlib

RES = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res')

def png(path, size, rgb, shape):
    w = h = size
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            cx, cy = x - w / 2 + .5, y - h / 2 + .5
            if shape == 'circle': inside = cx * cx + cy * cy <= (w / 2) ** 2
            elif shape == 'diamond': inside = abs(cx) + abs(cy) <= w / 2
            else: inside = True
            row += bytes(rgb + (255,)) if inside else b'\0\0\0\0'
        rows.append(bytes(row))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

def tone(path, hz):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with wave.open(path, 'wb') as f:
        f.setnchannels(1); f.setsampwidth(2); f.setframerate(8000)
        n = 2400
        f.writeframes(b''.join(struct.pack('<h', int(9000 * math.sin(2 * math.pi * hz * i / 8000) * (1 - i / n))) for i in range(n)))

mip = os.path.join(RES, 'mipmap-mdpi')
for name, rgb, shape in [('ic_launcher', (0x2a, 0x6c, 0xf0), 'square'), ('ic_launcher_round', (0x2a, 0x6c, 0xf0), 'circle'),
                         ('ic_launcher_aqua', (0x1e, 0xc8, 0xc8), 'square'), ('ic_launcher_sunset', (0xf0, 0x7a, 0x2a), 'square'),
                         ('ic_launcher_monoblack', (0x20, 0x20, 0x20), 'square'), ('ic_launcher_gold', (0xd4, 0xaf, 0x37), 'square'),
                         ('ic_launcher_foreground', (0xff, 0xff, 0xff), 'diamond'), ('ic_launcher_mark_dark', (0x10, 0x10, 0x30), 'diamond'),
                         ('ic_launcher_mark_light', (0xe8, 0xee, 0xff), 'diamond')]:
    png(os.path.join(mip, name + '.png'), 48, rgb, shape)
dr = os.path.join(RES, 'drawable')
# ic_edit_square is read as a vector: drawable/ic_edit_square.xml, written by hand.
for name, rgb, shape in [('ic_notification', (0xff, 0xff, 0xff), 'circle'),
                         ('ic_pin_slash', (0x9a, 0x9a, 0xa8), 'diamond'), ('logo', (0x2a, 0x6c, 0xf0), 'circle'),
                         ('logo_mark', (0x2a, 0x6c, 0xf0), 'diamond'),
                         ('ic_launcher_aqua_background', (0x1e, 0xc8, 0xc8), 'square'), ('ic_launcher_gold_background', (0xd4, 0xaf, 0x37), 'square'),
                         ('ic_launcher_monoblack_background', (0x20, 0x20, 0x20), 'square'), ('ic_launcher_sunset_background', (0xf0, 0x7a, 0x2a), 'square'),
                         ('mn_add_easy', (0x34, 0xc7, 0x59), 'circle'), ('mn_profile', (0x5a, 0x8d, 0xee), 'circle'),
                         ('mn_remove_easy', (0xff, 0x3b, 0x30), 'circle'), ('mn_report', (0xff, 0x95, 0x00), 'diamond'),
                         ('mn_share', (0xaf, 0x52, 0xde), 'diamond')]:
    png(os.path.join(dr, name + '.png'), 24, rgb, shape)
for i, name in enumerate(['falcon', 'drop', 'chime', 'spark', 'echo', 'bell', 'pulse', 'chord', 'wave', 'trill']):
    tone(os.path.join(RES, 'raw', name + '.wav'), 440 + 110 * i)
