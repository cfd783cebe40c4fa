#!/usr/bin/env python3
"""Writes the resource packs in src/main/resources from the text sources in tools/src.

  python3 tools/pack.py           write every pack listed in tools/src/packs.txt
  python3 tools/pack.py --check   rebuild in memory, compare with the files on disk, parse them back

Formats written (all little-endian) are the ones their readers describe: the pack, string table,
array and layout sections in Game.java, the sprite and font sections in Loader.java, the layer
sections in Animation.loadLayer (level section 2 is one collision byte a tile, row-major).

Sources (paths relative to tools/src; '#' starts a comment except in string files):
  packs.txt      "pack NAME" opens src/main/resources/NAME; the lines after it add its sections in order:
                   strings FILE   string table      array FILE   s16 array (numbers)
                   font FILE      font section      sprite FILE  sprite section
                   layouts FILE   one section per layout 0..max
                   level DIR      9 sections: 0 actors, 1 scripts, 2 collision, 3-5 empty,
                                  6 layer header, 7 empty, 8 layer cells
                   empty          an empty section        raw HEX...   bytes given in hex
  strings        one string a line: "ID text"; ids run 0,1,2,... in order; "\n" is a line break.
  sprite/font    colour RRGGBB
                 frames N W H OX OY [BX BY BW BH]...          frames 0..N-1 (up to 4 collision boxes)
                 frame ID[-ID2] W H OX OY [BX BY BW BH]...   set one frame or a range
                 actions N [MS [FRAME]]       N actions of one anim-frame: frame FRAME, or frame i for action i
                 action ID F[:MS[:DX:DY]]...  override an action with its anim-frames
                 vector ACTION V...           target vector of an action
  layouts        "layout N [name]" then one slot a line: kind anchor x y frame w h
  level DIR      map.txt: "key C CODE" lines (optional), then one text row per tile row; default keys
                   . 1 air, # 2 ground, = 3 one-way, X 0 solid, < 16 and > 17 half tiles
                 actors.txt: one actor a line, numbers: kind id x y v4 v5 ... (pixels)
                 scripts.txt (optional, default: no scripts): the script table (GameStateMachine.runLoadStep
                   phase 1 step 8, Cutscene.java), either bytes in hex or lines of
                   script ID                 a script, started by the kind 101 trigger naming ID
                   entry TYPE FLAGS [ACTOR]  an entry: flags 1 skippable, 2 the AI keeps running;
                                             types 2 and 3 name an actor
                   MS [OP ARGS...]...        a command MS ms after the one before, with its ops:
                                             dialogue FIRST LAST (op 38, level strings as pages)
"""
import os
import struct
import sys

TOOLS = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(TOOLS, 'src')
OUT = os.path.join(TOOLS, '..', 'src', 'main', 'resources')

MAP_KEYS = {'.': 1, '#': 2, '=': 3, 'X': 0, '<': 16, '>': 17}


def lines_of(path, comments=True):
    with open(os.path.join(SRC, path), encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            if comments:
                line = line.split('#', 1)[0]
            line = line.rstrip('\r\n')
            if line.strip():
                yield n, line


def fail(path, n, msg):
    sys.exit('%s:%d: %s' % (path, n, msg))


# ---- section builders ----

def build_strings(path):
    texts = []
    for n, line in lines_of(path, comments=False):
        num, _, text = line.partition(' ')
        if not num.isdigit() or int(num) != len(texts):
            fail(path, n, 'expected id %d' % len(texts))
        texts.append(text.replace('\\n', '\n').replace('\\\\', '\\'))
    if not texts:
        fail(path, 0, 'a string table needs at least one string')
    data = [t.encode('utf-8') for t in texts]
    out = struct.pack('<i', len(data))
    end = 0
    for d in data:
        end += len(d)
        out += struct.pack('<i', end)
    return out + b''.join(data)


def build_array(path):
    values = [int(v) for _, line in lines_of(path) for v in line.split()]
    return struct.pack('<BH', 1, len(values)) + struct.pack('<%dh' % len(values), *values)


def read_sprite(path):
    s = {'colour': 0, 'frames': [], 'actions': [], 'vectors': {}}
    for n, line in lines_of(path):
        w = line.split()
        key, args = w[0], w[1:]
        if key == 'colour':
            s['colour'] = int(args[0], 16)
        elif key in ('frames', 'frame'):
            size, boxes = [int(v) for v in args[1:5]], [int(v) for v in args[5:]]
            if len(boxes) % 4 or len(boxes) > 16:
                fail(path, n, 'boxes come in fours, at most 4 boxes')
            a, _, b = args[0].partition('-')
            first, last = (0, int(a) - 1) if key == 'frames' else (int(a), int(b or a))
            for i in range(first, last + 1):
                while len(s['frames']) <= i:
                    s['frames'].append(([0, 0, 0, 0], []))
                s['frames'][i] = (size, [boxes[j:j + 4] for j in range(0, len(boxes), 4)])
        elif key == 'actions':
            count = int(args[0])
            ms = int(args[1]) if len(args) > 1 else 100
            s['actions'] = [[(int(args[2]) if len(args) > 2 else i, ms, 0, 0)] for i in range(count)]
        elif key == 'action':
            i = int(args[0])
            while len(s['actions']) <= i:
                s['actions'].append([(0, 100, 0, 0)])
            steps = []
            for a in args[1:]:
                p = [int(v) for v in a.split(':')] + [100, 0, 0][len(a.split(':')) - 1:]
                steps.append(tuple(p[:4]))
            s['actions'][i] = steps
        elif key == 'vector':
            s['vectors'][int(args[0])] = [int(v) for v in args[1:]]
        else:
            fail(path, n, 'unknown line ' + key)
    for a in s['actions']:
        for f in a:
            if not 0 <= f[0] < len(s['frames']):
                fail(path, 0, 'action shows missing frame %d' % f[0])
    return s


def build_sprite(path):
    s = read_sprite(path)
    out = struct.pack('<BiH', 1, s['colour'], len(s['frames']))
    for size, boxes in s['frames']:
        out += struct.pack('<4hB', *(size + [len(boxes)]))
        for b in boxes:
            out += struct.pack('<4h', *b)
    steps = [f for a in s['actions'] for f in a]
    out += struct.pack('<H', len(steps))
    for f, ms, dx, dy in steps:
        out += struct.pack('<HhhH', f, dx, dy, ms)
    out += struct.pack('<H', len(s['actions']))
    first = 0
    for a in s['actions']:
        out += struct.pack('<HH', first, len(a))
        first += len(a)
    out += struct.pack('<H', len(s['vectors']))
    for action in sorted(s['vectors']):
        v = s['vectors'][action]
        out += struct.pack('<HB', action, len(v)) + struct.pack('<%dh' % len(v), *v)
    return out


def build_font(path):
    return struct.pack('<Bi', 2, read_sprite(path)['colour'])


def build_layouts(path):
    layouts, cur = {}, None
    for n, line in lines_of(path):
        w = line.split()
        if w[0] == 'layout':
            cur = layouts.setdefault(int(w[1]), [])
        elif len(w) == 7 and cur is not None:
            cur.append([int(v) for v in w])
        else:
            fail(path, n, 'expected "layout N" or 7 numbers')
    sections = []
    for i in range(max(layouts) + 1):
        slots = layouts.get(i, [])
        sections.append(struct.pack('<H', len(slots)) + b''.join(struct.pack('<7h', *s) for s in slots))
    return sections


SCRIPT_OPS = {'dialogue': (38, 2)}  # name: op, argument shorts


def build_scripts(path):
    lines = list(lines_of(path))
    if lines[0][1].split()[0] != 'script':
        return bytes.fromhex(' '.join(l for _, l in lines))
    scripts = []
    for n, line in lines:
        w = line.split()
        if w[0] == 'script':
            scripts.append([int(w[1])])
        elif w[0] == 'entry':
            scripts[-1].append([int(v) for v in w[1:]] + [[]])
        else:
            cmd, i, ops = struct.pack('<H', int(w[0])), 1, 0
            while i < len(w):
                if w[i] not in SCRIPT_OPS:
                    fail(path, n, 'unknown op ' + w[i])
                op, count = SCRIPT_OPS[w[i]]
                cmd += struct.pack('<B%dh' % count, op, *[int(v) for v in w[i + 1:i + 1 + count]])
                i, ops = i + 1 + count, ops + 1
            scripts[-1][-1][-1].append(cmd[:2] + bytes([ops]) + cmd[2:])
    out = bytes([len(scripts)])
    for s in scripts:
        out += struct.pack('<HBH', s[0], len(s) - 1, 0)
        for e in s[1:]:
            out += struct.pack('<BB', e[0], e[1])
            if e[0] in (2, 3):
                out += struct.pack('<h', e[2])
            out += struct.pack('<H', len(e[-1])) + b''.join(e[-1])
    return out


def build_level(path):
    keys, rows = dict(MAP_KEYS), []
    for n, line in lines_of(os.path.join(path, 'map.txt'), comments=False):
        if line.startswith('key '):
            keys[line[4]] = int(line[6:])
        else:
            rows.append([keys[c] for c in line.strip()])
    w, h = len(rows[0]), len(rows)
    if any(len(r) != w for r in rows) or w < 12 or h < 13:
        fail(path + '/map.txt', 0, 'rows must be equally long, map at least 12 x 13 tiles')
    cells = bytes(c for r in rows for c in r)
    actors = b''
    for n, line in lines_of(os.path.join(path, 'actors.txt')):
        v = [int(x) for x in line.split()]
        actors += struct.pack('<B%dh' % len(v), len(v), *v)
    scripts = b'\0'
    if os.path.exists(os.path.join(SRC, path, 'scripts.txt')):
        scripts = build_scripts(os.path.join(path, 'scripts.txt'))
    return [actors, scripts, cells, b'', b'', b'', struct.pack('<HH', w, h), b'', cells]


def build_all():
    """Returns [(pack name, [(kind, section bytes)])] as packs.txt lists them."""
    packs = []
    for n, line in lines_of('packs.txt'):
        w = line.split()
        if w[0] == 'pack':
            packs.append((w[1], []))
            continue
        secs = packs[-1][1]
        if w[0] == 'strings':
            secs.append(('strings', build_strings(w[1])))
        elif w[0] == 'array':
            secs.append(('array', build_array(w[1])))
        elif w[0] == 'font':
            secs.append(('font', build_font(w[1])))
        elif w[0] == 'sprite':
            secs.append(('sprite', build_sprite(w[1])))
        elif w[0] == 'layouts':
            secs.extend(('layout', s) for s in build_layouts(w[1]))
        elif w[0] == 'level':
            kinds = ['actors', 'raw', 'raw', 'raw', 'raw', 'raw', 'raw', 'raw', 'raw']
            secs.extend(zip(kinds, build_level(w[1])))
        elif w[0] == 'empty':
            secs.append(('raw', b''))
        elif w[0] == 'raw':
            secs.append(('raw', bytes.fromhex(' '.join(w[1:]))))
        else:
            fail('packs.txt', n, 'unknown line ' + w[0])
    return packs


def pack_bytes(sections):
    off, offs = 0, []
    for s in sections:
        offs.append(off)
        off += len(s)
    offs.append(off)
    return struct.pack('<H%dI' % len(offs), len(sections), *offs) + b''.join(sections)


# ---- reader (--check) ----

class Reader:
    def __init__(self, data):
        self.d, self.p = data, 0

    def get(self, fmt):
        v = struct.unpack_from('<' + fmt, self.d, self.p)
        self.p += struct.calcsize('<' + fmt)
        return v if len(v) > 1 else v[0]


def read_pack(data):
    r = Reader(data)
    n = r.get('H')
    offs = [r.get('I') for _ in range(n + 1)]
    base = r.p
    assert offs == sorted(offs) and base + offs[-1] == len(data), 'bad pack header'
    return [data[base + offs[i]:base + offs[i + 1]] for i in range(n)]


def parse_section(kind, d):
    """Parses one section and returns what it holds; raises on any inconsistency."""
    r = Reader(d)
    if kind == 'strings':
        count = r.get('i')
        ends = [r.get('i') for _ in range(count)]
        body = d[r.p:]
        assert count >= 1 and ends == sorted(ends) and ends[-1] == len(body)
        return [body[a:b].decode('utf-8') for a, b in zip([0] + ends, ends)]
    if kind == 'array':
        t, count = r.get('BH')
        assert t == 1 and len(d) == 3 + 2 * count
        return [r.get('h') for _ in range(count)]
    if kind == 'font':
        assert r.get('B') == 2 and len(d) == 5
        return r.get('i')
    if kind == 'sprite':
        assert r.get('B') == 1
        r.get('i')
        frames = []
        for _ in range(r.get('H')):
            w, h, ox, oy, nb = r.get('4hB')
            assert nb <= 4
            frames.append((w, h, ox, oy, [r.get('4h') for _ in range(nb)]))
        steps = [r.get('HhhH') for _ in range(r.get('H'))]
        assert all(s[0] < len(frames) for s in steps)
        actions = [r.get('HH') for _ in range(r.get('H'))]
        assert all(a + c <= len(steps) for a, c in actions)
        for _ in range(r.get('H')):
            r.get('H')
            [r.get('h') for _ in range(r.get('B'))]
        assert r.p == len(d), 'trailing bytes'
        return {'frames': frames, 'actions': [[steps[a + i] for i in range(c)] for a, c in actions]}
    if kind == 'layout':
        n = r.get('H')
        assert len(d) == 2 + 14 * n
        return [r.get('7h') for _ in range(n)]
    if kind == 'actors':
        while r.p < len(d):
            n = r.get('B')
            assert 4 <= n <= 26
            r.get('%dh' % n)
    return d


# What the code opens (jobs-data.md 1.4, 4.9, 4.12); checked against the written packs.
UI_TEXTS = [5, 6, 7, 9, 10, 11, 12, 13, 14, 16, 17, 18, 21] + list(range(25, 35)) + [
    36, 37, 38, 39, 43, 44, 48, 50, 51, 53, 55, 56, 59, 60, 63, 64, 65, 66, 67, 68, 69, 70,
    72, 74, 75, 78] + list(range(81, 100)) + [104, 106]
NEEDS = {  # pack, section: frames and actions the code draws
    ('4', 1): ([], list(range(43, 63))),
    ('4', 2): ([], [1, 2, 4, 5, 6, 8, 11]),
    ('4', 3): ([0, 16], [0]),
    ('4', 4): ([31, 33, 43, 89, 90, 114, 115], [52]),
}
MENU_LAYOUTS = [6, 7, 9, 10, 11, 12, 20, 21, 22]


def check(packs):
    errors = []
    got = {}
    for name, secs in packs:
        path = os.path.join(OUT, name)
        with open(path, 'rb') as f:
            disk = f.read()
        if disk != pack_bytes([s for _, s in secs]):
            errors.append('%s is out of date: run tools/pack.py' % name)
        got[name] = [parse_section(k, s) for (k, _), s in zip(secs, read_pack(disk))]
    ui = got['EN'][0]
    if len(ui) != 107:
        errors.append('EN section 0 has %d strings, not 107' % len(ui))
    errors += ['EN text %d is empty' % i for i in UI_TEXTS if not ui[i]]
    if '%V' not in ui[74]:
        errors.append('EN text 74 lacks %V')
    if len(got['EN']) != 11:
        errors.append('EN needs sections 0..10')
    for (name, i), (frames, actions) in NEEDS.items():
        s = got[name][i]
        errors += ['/%s s%d lacks frame %d' % (name, i, f) for f in frames if f >= len(s['frames'])]
        errors += ['/%s s%d lacks action %d' % (name, i, a) for a in actions if a >= len(s['actions'])]
    if len(got['5']) != 18 or len(got['18']) != 0 or len(got['19']) < 22:
        errors.append('/5 needs 18 sections, /18 none, /19 at least 22')
    errors += ['/19 layout %d needs slots 0 and 1' % i for i in MENU_LAYOUTS if len(got['19'][i]) < 2]
    if len(got['FONT'][0]) < 127:
        errors.append('FONT char map must cover chars up to 126')
    for e in errors:
        print(e)
    print('%d packs checked, %s' % (len(packs), 'errors' if errors else 'ok'))
    return not errors


def main():
    packs = build_all()
    if '--check' in sys.argv[1:]:
        sys.exit(0 if check(packs) else 1)
    for name, secs in packs:
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack_bytes([s for _, s in secs]))
        print('%-6s %d sections' % (name, len(secs)))


if __name__ == '__main__':
    main()
