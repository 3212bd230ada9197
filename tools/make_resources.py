#!/usr/bin/env python3
"""Writes the game's binary content under src/main/resources: blank placeholder PNGs (flat colours),
their index files /bin/<pack>/<pack>.str, the animation bundles /ant/*.ant, the map /map/map0.map
and /mid/fm.mid.

Run from the repository root: python3 tools/make_resources.py
The .ant layout is the one SpriteSet reads (big-endian, Java modified UTF-8 strings):
  0x88 'A' 'N' 'T' 2, bool (no pair), short regions {short image, int x, y, w, h},
  short frame sets {short pieces {short region, int dx, int dy, byte transform}},
  short sequences {UTF name, bool (no tag), short frames {short frame set, int x, int y, long ticks,
  bool tag [UTF], short boxes {int x, y, w, h, bool action [UTF]}, short areas {int x, y, w, h, UTF}}}.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(width, height, rgba):
    """A PNG of one flat RGBA colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgba) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


class Pack:
    """An image pack /bin/<name>/: one flat PNG per entry, listed in <name>.str."""

    def __init__(self, name):
        self.name = name
        self.files = []
        self.sizes = []

    def image(self, file, width, height, rgba):
        write("/bin/%s/%s" % (self.name, file), png(width, height, rgba))
        self.files.append(file)
        self.sizes.append((width, height))
        return len(self.files) - 1

    def save(self):
        write("/bin/%s/%s.str" % (self.name, self.name), ("\n".join(self.files) + "\n").encode("utf-8"))


class Ant:
    """An animation bundle. A frame is (frame set, ticks) or (frame set, ticks, tag, boxes, areas)."""

    def __init__(self):
        self.regions = []
        self.frame_sets = []
        self.sequences = []

    def region(self, image, x, y, w, h):
        self.regions.append((image, x, y, w, h))
        return len(self.regions) - 1

    def frame_set(self, *pieces):
        """pieces: (region, dx, dy[, transform])"""
        self.frame_sets.append([p if len(p) == 4 else p + (0,) for p in pieces])
        return len(self.frame_sets) - 1

    def sequence(self, name, *frames):
        self.sequences.append((name, [f if len(f) == 5 else f + (None, [], []) for f in frames]))

    def save(self, path):
        out = bytearray(b"\x88ANT\x02\x00")
        out += struct.pack(">h", len(self.regions))
        for image, x, y, w, h in self.regions:
            out += struct.pack(">hiiii", image, x, y, w, h)
        out += struct.pack(">h", len(self.frame_sets))
        for pieces in self.frame_sets:
            out += struct.pack(">h", len(pieces))
            for region, dx, dy, transform in pieces:
                out += struct.pack(">hiib", region, dx, dy, transform)
        out += struct.pack(">h", len(self.sequences))
        for name, frames in self.sequences:
            out += utf(name) + b"\x00" + struct.pack(">h", len(frames))
            for frame_set, ticks, tag, boxes, areas in frames:
                out += struct.pack(">hiiq", frame_set, 0, 0, ticks)
                out += (b"\x01" + utf(tag)) if tag is not None else b"\x00"
                out += struct.pack(">h", len(boxes))
                for x, y, w, h, action in boxes:
                    out += struct.pack(">iiii", x, y, w, h)
                    out += (b"\x01" + utf(action)) if action is not None else b"\x00"
                out += struct.pack(">h", len(areas))
                for x, y, w, h, action in areas:
                    out += struct.pack(">iiii", x, y, w, h) + utf(action)
        write(path, bytes(out))


def whole(ant, pack, image):
    """A frame set showing one whole image of the pack at the sprite point."""
    w, h = pack.sizes[image]
    return ant.frame_set((ant.region(image, 0, 0, w, h), 0, 0))


def share():
    """Dialog chrome: transitions, dialog frame, progress bar, arrows, skip button."""
    pack = Pack("share")
    clear = pack.image("clear.png", 16, 16, (0, 0, 0, 0))
    dims = [pack.image("dim%d.png" % a, 16, 16, (0, 0, 0, a)) for a in (64, 128, 192, 255)]
    frame = pack.image("frame.png", 8, 8, (200, 160, 96, 255))
    bar_dark = pack.image("bar_dark.png", 180, 6, (64, 64, 64, 255))
    bar_light = pack.image("bar_light.png", 180, 6, (255, 153, 0, 255))
    arrow = pack.image("arrow.png", 8, 8, (255, 255, 255, 255))
    skip = pack.image("skip.png", 32, 16, (128, 128, 128, 255))
    pack.save()

    ant = Ant()
    f_clear = whole(ant, pack, clear)
    f_dims = [whole(ant, pack, d) for d in dims]
    f_black = f_dims[3]
    # Fades start and end clear, so a transition left on its last frame hides nothing.
    ant.sequence("淡出1", *[(f, 2) for f in [f_clear] + f_dims + [f_clear]])
    ant.sequence("淡出2", *[(f, 2) for f in [f_clear] + f_dims + [f_clear]])
    ant.sequence("淡入", *[(f, 2) for f in [f_clear, f_black] + f_dims[2::-1] + [f_clear]])
    ant.sequence("半黑", (f_dims[1], 1))
    ant.sequence("云", (f_clear, 1))
    ant.sequence("跳过", (whole(ant, pack, skip), 1))
    f_arrow = whole(ant, pack, arrow)
    ant.sequence("箭头", (f_arrow, 5), (f_clear, 5))
    ant.sequence("箭头上", (ant.frame_set((ant.region(arrow, 0, 0, 8, 8), -4, -16)), 1))
    ant.sequence("箭头下", (ant.frame_set((ant.region(arrow, 0, 0, 8, 8), -4, -6)), 1))
    # The bar is drawn at (width / 2, height - 5).
    ant.sequence("进度条暗", (ant.frame_set((ant.region(bar_dark, 0, 0, 180, 6), -90, -3)), 1))
    ant.sequence("进度条亮", (ant.frame_set((ant.region(bar_light, 0, 0, 180, 6), -90, -3)), 1))
    # Bottom and right pieces are drawn at the box's far edges, so they sit before their point.
    edge_h = ant.region(frame, 0, 0, 8, 2)
    edge_v = ant.region(frame, 0, 0, 2, 8)
    corner = ant.region(frame, 0, 0, 4, 4)
    ant.sequence("对话框上", (ant.frame_set((edge_h, 0, 0)), 1))
    ant.sequence("对话框下", (ant.frame_set((edge_h, 0, -2)), 1))
    ant.sequence("对话框左", (ant.frame_set((edge_v, 0, 0)), 1))
    ant.sequence("对话框右", (ant.frame_set((edge_v, -2, 0)), 1))
    ant.sequence("对话框左上", (ant.frame_set((corner, 0, 0)), 1))
    ant.sequence("对话框右上", (ant.frame_set((corner, -4, 0)), 1))
    ant.sequence("对话框左下", (ant.frame_set((corner, 0, -4)), 1))
    ant.sequence("对话框右下", (ant.frame_set((corner, -4, -4)), 1))
    ant.save("/ant/share.ant")


def menu():
    """Title screen: background, animated title, name plate and the six entries of the main menu."""
    pack = Pack("menu")
    bg = pack.image("bg.png", 240, 320, (32, 48, 72, 255))
    bg2 = pack.image("bg2.png", 240, 320, (48, 64, 96, 255))
    name = pack.image("name.png", 160, 48, (192, 144, 48, 255))
    entry = pack.image("entry.png", 30, 20, (224, 224, 224, 255))
    pack.save()

    ant = Ant()
    f_bg = whole(ant, pack, bg)
    f_bg2 = whole(ant, pack, bg2)
    ant.sequence("静止", (f_bg, 1))
    ant.sequence("动画", (f_bg2, 10), (f_bg, 10), (f_bg2, 10), (f_bg, 10), (f_bg2, 10))
    ant.sequence("名字", (ant.frame_set((ant.region(name, 0, 0, 160, 48), 40, 40)), 1))
    for i, label in enumerate(["新的旅程", "旧的回忆", "游戏设置", "游戏帮助", "关于我们", "结束旅程"]):
        ant.sequence(label, (ant.frame_set((ant.region(entry, 0, 0, 30, 20), 12 + i * 37, 270)), 1))
    ant.save("/ant/menu.ant")


def cg():
    """Opening CG and the four chapter cards, drawn at the screen centre."""
    pack = Pack("cg")
    scene = pack.image("cg.png", 240, 320, (64, 32, 32, 255))
    card = pack.image("card.png", 120, 120, (128, 128, 128, 255))
    pack.save()

    ant = Ant()
    f_scene = ant.frame_set((ant.region(scene, 0, 0, 240, 320), -120, -160))
    f_card = ant.frame_set((ant.region(card, 0, 0, 120, 120), -60, -60))
    ant.sequence("cg", (f_scene, 10), (f_scene, 10))
    for i in range(4):
        ant.sequence(str(i), (f_card, 3), (f_card, 3))
    ant.save("/ant/cg.ant")


FEET = (-6, -4, 12, 4, None)


def hero():
    """The hero on the map: 28 sequences by index (Player2), each frame with a collision box at the
    feet. Sequences 0-3 stand, 4-7 wait, 8-11 walk, 20-23 stand while flying, 24-27 run, facing
    up, down, left, right; a dot shows the facing."""
    pack = Pack("hero")
    body = pack.image("body.png", 16, 24, (200, 40, 40, 255))
    dot = pack.image("dot.png", 4, 4, (255, 255, 255, 255))
    pack.save()

    ant = Ant()
    r_body = ant.region(body, 0, 0, 16, 24)
    r_dot = ant.region(dot, 0, 0, 4, 4)
    faces = [(-2, -26), (-2, -4), (-10, -14), (6, -14)]
    stand = [ant.frame_set((r_body, -8, -24), (r_dot, x, y)) for x, y in faces]
    step = [ant.frame_set((r_body, -8, -26), (r_dot, x, y - 2)) for x, y in faces]
    for i in range(28):
        d = i % 4
        moving = 8 <= i < 12 or i >= 24
        frames = [(stand[d], 4), (step[d], 4)] if moving else [(stand[d], 10)]
        ant.sequence("hero%d" % i, *[f + (None, [FEET], []) for f in frames])
    ant.save("/ant/hero.ant")


TALK = "script.include(npc,0)"


def map_set():
    """The map's tiles and actors. Sequence order is what the map's objects index."""
    pack = Pack("map")
    grass = pack.image("grass.png", 16, 16, (72, 136, 64, 255))
    grass2 = pack.image("grass2.png", 16, 16, (64, 120, 56, 255))
    npc = pack.image("npc.png", 16, 24, (48, 80, 200, 255))
    stone = pack.image("stone.png", 16, 12, (150, 150, 150, 255))
    bigstone = pack.image("bigstone.png", 24, 20, (96, 96, 96, 255))
    shard = pack.image("shard.png", 8, 6, (190, 190, 190, 255))
    squirrel = pack.image("squirrel.png", 12, 10, (150, 96, 40, 255))
    enemy = pack.image("enemy.png", 16, 24, (128, 40, 160, 255))
    pack.save()

    ant = Ant()
    f_grass = whole(ant, pack, grass)
    whole(ant, pack, grass2)

    def at_feet(image):
        w, h = pack.sizes[image]
        return ant.frame_set((ant.region(image, 0, 0, w, h), -w // 2, -h))

    def box(w, h, action=None):
        return (-w // 2, -h, w, h, action)

    ant.sequence("marker", (f_grass, 1))
    ant.sequence("npc", (at_feet(npc), 1, None, [box(16, 8, TALK)], []))
    ant.sequence("stone", *[(at_feet(stone), 4, None, [box(16, 8)], [])] * 2)
    ant.sequence("bigstone", (at_feet(bigstone), 1, None, [box(24, 10)], []))
    ant.sequence("smallstone_break", *[(at_feet(shard), 3, None, [box(8, 4)], [])] * 2)
    f_squirrel = at_feet(squirrel)
    for name, count in (("squirrelstand", 2), ("squirrelfear", 3), ("squirrelrun", 2)):
        for side in ("left", "right"):
            ant.sequence("%s_%s" % (name, side), *[(f_squirrel, 3, None, [box(10, 4)], [])] * count)
    ant.sequence("guaiwu", *[(at_feet(enemy), 4, None, [box(12, 4)], [])] * 2)
    ant.save("/ant/map.ant")
    return ant


def map0(ant):
    """The map: 30x30 cells of 16 pixels, a ground layer of grass and an actor layer with the
    hero's start, a person, two stones, a squirrel, an enemy, an event area and walls."""
    cols = rows = 30
    cell = 16
    index = {name: i for i, (name, frames) in enumerate(ant.sequences)}

    out = bytearray(b"\x88MAP\x05\x00")
    out += struct.pack(">ihh", -0xDFCFE0, cell, cell)
    out += utf("midi.play(fm,-1)")
    out += struct.pack(">Bhh", 2, cols, rows)
    # ground: a checker of the two grass tiles
    out += utf("ground") + b"\x01"
    for r in range(rows):
        for c in range(cols):
            out += struct.pack(">h", (r + c) % 2)
    out += struct.pack(">hhh", 0, 0, 0)
    # actors
    out += utf("actors") + b"\x00"
    objects = [("marker", 240, 400, "hero"), ("npc", 240, 300, None), ("stone", 340, 400, "stone"),
               ("bigstone", 400, 300, "bigstone"), ("squirrelstand_left", 120, 120, "squirrel"),
               ("guaiwu", 360, 120, "enemy(1,-1,yewai,50)")]
    out += struct.pack(">h", len(objects))
    for name, x, y, tag in objects:
        out += struct.pack(">hii", index[name], x, y)
        out += (b"\x01" + utf(tag)) if tag is not None else b"\x00"
    zones = [(200, 440, 80, 16, "game.markEvent(1)")]
    out += struct.pack(">h", len(zones))
    for x, y, w, h, script in zones:
        out += struct.pack(">iiii", x, y, w, h) + utf(script)
    size = cols * cell
    walls = [(0, 0, size, cell), (0, size - cell, size, cell), (0, 0, cell, size), (size - cell, 0, cell, size)]
    out += struct.pack(">h", len(walls))
    for x, y, w, h in walls:
        out += struct.pack(">iiii", x, y, w, h) + b"\x00"
    write("/map/map0.map", bytes(out))


def midi():
    """A one-note MIDI file (format 0, one track)."""
    track = bytes([0x00, 0x90, 0x3C, 0x40, 0x60, 0x80, 0x3C, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    write("/mid/fm.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


if __name__ == "__main__":
    share()
    menu()
    cg()
    hero()
    map0(map_set())
    midi()
