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
    bar_dark = pack.image("bar_dark.png", 240, 6, (64, 64, 64, 255))
    bar_light = pack.image("bar_light.png", 240, 6, (255, 153, 0, 255))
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
    # The bar is drawn at (width / 2, height - 5) and filled by the screen width.
    ant.sequence("进度条暗", (ant.frame_set((ant.region(bar_dark, 0, 0, 240, 6), -120, -3)), 1))
    ant.sequence("进度条亮", (ant.frame_set((ant.region(bar_light, 0, 0, 240, 6), -120, -3)), 1))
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
    """The hero on the map: 28 sequences by index (MapPlayer), each frame with a collision box at the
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
SHOP = "system.openShop(大补丸|铁剑|布衣)"


def map_set():
    """The map's tiles and actors. Sequence order is what the map's objects index."""
    pack = Pack("map")
    grass = pack.image("grass.png", 16, 16, (72, 136, 64, 255))
    grass2 = pack.image("grass2.png", 16, 16, (64, 120, 56, 255))
    npc = pack.image("npc.png", 16, 24, (48, 80, 200, 255))
    shopkeeper = pack.image("shopkeeper.png", 16, 24, (220, 180, 40, 255))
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
    ant.sequence("shopkeeper", (at_feet(shopkeeper), 1, None, [box(16, 8, SHOP)], []))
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
    hero's start, a person, a shopkeeper, two stones, a squirrel, an enemy, an event area and walls."""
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
    objects = [("marker", 240, 400, "hero"), ("npc", 240, 300, None), ("shopkeeper", 120, 300, None),
               ("stone", 340, 400, "stone"),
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


def game_ui():
    """The in-game menu, shop and prompts (GameUI): every sequence it looks up, with as many frames as
    it selects by index. Panels are 180x200, centred on the screen (30, 60); each piece sits at the
    offsets from the panel corner where GameUI draws its texts and numbers. The footer buttons and the
    map's two menu icons sit just above and inside their point: 确定 and 菜单 at the bottom left corner,
    返回 and 商城图标 at the bottom right."""
    pack = Pack("ui")
    panel = pack.image("panel.png", 180, 200, (72, 48, 32, 255))
    titles = [pack.image("title%d.png" % i, 180, 18, c)
              for i, c in enumerate([(160, 112, 64, 255), (128, 144, 72, 255), (88, 112, 160, 255)])]
    line = pack.image("line.png", 160, 2, (190, 152, 110, 255))
    attr = pack.image("attr.png", 160, 150, (96, 68, 44, 255))
    stats = pack.image("stats.png", 160, 60, (96, 68, 44, 255))
    tabs = [pack.image("tab%d.png" % i, 44, 24, c) for i, c in enumerate([(160, 112, 64, 255), (136, 92, 52, 255)])]
    button = pack.image("button.png", 32, 16, (224, 200, 160, 255))
    choice = pack.image("choice.png", 24, 14, (224, 224, 224, 255))
    sign = pack.image("sign.png", 12, 12, (255, 255, 255, 255))
    digit = pack.image("digit.png", 5, 8, (40, 24, 8, 255))
    white = pack.image("white.png", 5, 8, (255, 255, 255, 255))
    edged = pack.image("edged.png", 5, 8, (255, 236, 192, 255))
    # Each digit 0..9 has its own shade of its set's colour (blue 9 + digit, 254 - digit, 191 - digit),
    # so a picture of the screen tells which figures were drawn; the symbols keep the plain colour.
    digits = [pack.image("digit_%d.png" % i, 5, 8, (40, 24, 9 + i, 255)) for i in range(10)]
    whites = [pack.image("white_%d.png" % i, 5, 8, (255, 255, 254 - i, 255)) for i in range(10)]
    edgeds = [pack.image("edged_%d.png" % i, 5, 8, (255, 236, 191 - i, 255)) for i in range(10)]
    none = pack.image("none.png", 10, 8, (255, 236, 192, 255))
    dot = pack.image("dot.png", 2, 2, (255, 255, 255, 255))
    meridians = [pack.image("meridian%d.png" % i, 120, 92, c) for i, c in
                 enumerate([(120, 40, 40, 255), (40, 104, 64, 255), (40, 64, 120, 255), (104, 64, 120, 255)])]
    point_open = pack.image("point_open.png", 8, 8, (255, 204, 0, 255))
    point_shut = pack.image("point_shut.png", 8, 8, (104, 104, 104, 255))
    hint = pack.image("hint.png", 100, 12, (128, 96, 64, 255))
    define = [pack.image("define%d.png" % i, 60, 12, c)
              for i, c in enumerate([(128, 96, 64, 255), (176, 144, 96, 255)])]
    key = [pack.image("key%d.png" % i, 14, 14, c) for i, c in enumerate([(96, 72, 48, 255), (224, 176, 96, 255)])]
    skill = pack.image("skill.png", 16, 16, (200, 80, 40, 255))
    item = [pack.image("item%d.png" % i, 120, 24, c)
            for i, c in enumerate([(120, 88, 56, 255), (224, 176, 96, 255)])]
    arrow = pack.image("arrow.png", 8, 8, (255, 255, 255, 255))
    clear = pack.image("clear.png", 8, 8, (0, 0, 0, 0))
    pack.save()

    ant = Ant()

    def at(image, dx, dy):
        w, h = pack.sizes[image]
        return ant.frame_set((ant.region(image, 0, 0, w, h), dx, dy))

    f_title = [at(t, 0, 0) for t in titles]
    f_button_left = at(button, 0, -16)
    f_button_right = at(button, -32, -16)
    ant.sequence("菜单", (f_button_left, 1))
    ant.sequence("商城图标", (f_button_right, 1))
    ant.sequence("确定", (f_button_left, 1))
    ant.sequence("返回", (f_button_right, 1))
    ant.sequence("是", (at(choice, 0, 0), 1))
    ant.sequence("否", (at(choice, 0, 0), 1))
    # The quantity box draws + left and - right of its centre, beside the white count field.
    ant.sequence("+", (at(sign, -14, -6), 1))
    ant.sequence("-", (at(sign, 2, -6), 1))
    ant.sequence("背景", (at(panel, 0, 0), 1))
    ant.sequence("分割线", (at(line, 10, 20), 1))
    f_digit, f_white, f_edged = at(digit, 0, 0), at(white, 0, 0), at(edged, 0, 0)
    for i in range(10):
        ant.sequence(str(i), (at(digits[i], 0, 0), 1))
        ant.sequence("白_%d" % i, (at(whites[i], 0, 0), 1))
        ant.sequence("白边_%d" % i, (at(edgeds[i], 0, 0), 1))
    ant.sequence("白_%", (f_white, 1))
    ant.sequence("白_/", (f_white, 1))
    ant.sequence("点", (at(dot, 0, 6), 1))
    ant.sequence("x", (f_edged, 1))
    ant.sequence("无", (at(none, 0, 0), 1))
    ant.sequence("%", (f_digit, 1))
    ant.sequence("/", (f_digit, 1))
    # The first-level menu: eight tabs stacked at the left edge, 24 pixels apart, in two alternating colours.
    f_tabs = [at(t, 0, 0) for t in tabs]
    for i, name in enumerate(("属性", "经脉", "背包", "装备", "招式", "合成", "任务", "系统")):
        ant.sequence(name, (f_tabs[i % 2], 1))
    ant.sequence("属性界面", (at(attr, 10, 30), 1))
    for name in ("属性标签", "经脉标签", "装备标签", "招式标签", "任务标签", "系统标签", "商城标签"):
        ant.sequence(name, (f_title[0], 1))
    # One frame per meridian row; the acupoints of pointGrid lie inside the picture.
    f_meridians = [at(m, 25, 34) for m in meridians]
    ant.sequence("经脉图", *[(f, 1) for f in f_meridians])
    ant.sequence("穴道", (at(point_open, -4, -4), 1), (at(point_shut, -4, -4), 1))
    ring = ant.frame_set((ant.region(sign, 0, 0, 12, 1), -6, -6), (ant.region(sign, 0, 0, 12, 1), -6, 5),
                         (ant.region(sign, 0, 0, 1, 12), -6, -6), (ant.region(sign, 0, 0, 1, 12), 5, -6))
    ant.sequence("穴道按钮", (ring, 1))
    ant.sequence("经脉分割线", (at(line, 10, 134), 1))
    # Drawn 10 pixels below the panel top, so the equipment's six stat cells fall inside it.
    ant.sequence("装备界面属性", (at(stats, 10, 110), 1))
    ant.sequence("背包标签", *[(f, 1) for f in f_title])
    ant.sequence("灵器标签", *[(f, 1) for f in f_title])
    ant.sequence("方向键选择按键", (at(hint, 10, 24), 1))
    ant.sequence("定义技能按键", (at(define[0], 115, 24), 1))
    ant.sequence("定义到该键", (at(define[1], 115, 24), 1))
    ant.sequence("技能按钮标签", (at(key[0], 0, 0), 1), (at(key[1], 0, 0), 1))
    f_skill = at(skill, 0, 0)
    for name in ("普通攻击", "一指追魂", "七星连珠", "含沙射影", "满天花雨", "暴雨梨花", "佛怒唐莲",
                 "封喉", "断肠", "夺命", "嗜心", "摄魂", "斩魄"):
        ant.sequence(name, (f_skill, 1))
    for i, name in enumerate(("保存游戏", "读取游戏", "游戏设置", "游戏帮助", "退出游戏")):
        ant.sequence(name, (at(item[0], 30, 28 + i * 32), 1), (at(item[1], 30, 28 + i * 32), 1))
    # Arrows blink; they are centred on their point.
    f_arrow, f_clear = at(arrow, -4, -4), at(clear, -4, -4)
    for name in ("箭头上", "箭头下", "箭头左", "箭头右", "箭头左上", "箭头右上", "箭头左下", "箭头右下"):
        ant.sequence(name, (f_arrow, 5), (f_clear, 5))
    ant.save("/ant/ui.ant")


HERO_SKILL_ANIMATIONS = ("攻击", "一指追魂", "七星连珠", "含沙射影", "满天花雨", "暴雨梨花", "佛怒唐莲",
                         "封喉", "断肠", "夺命", "嗜心", "摄魂", "斩魄")
HERO_SKILLS = ("普通攻击",) + HERO_SKILL_ANIMATIONS[1:]


def fighter(ant, image, w, h, facing, skills, gain):
    """A fighter's battle sequences in ant, its feet at the sprite point, facing 1 (right) or -1
    (left). Each skill animation strikes on its middle frame, whose tag rolls the target's counter
    or dodge, plays its hit and deals the damage (gain is the battle will it may add)."""
    def body(dx, dy, bw=w, bh=h):
        return ant.frame_set((ant.region(image, 0, 0, bw, bh), -bw // 2 + dx, -bh + dy))
    stand = body(0, 0)
    lift = body(0, -2)
    ant.sequence("stand", (stand, 10))
    ant.sequence("run", (lift, 3), (stand, 3))
    ant.sequence("runback", (lift, 3), (stand, 3))
    ant.sequence("hit", (body(-6 * facing, 0), 2), (body(-3 * facing, 0), 2), (stand, 2))
    ant.sequence("duck", (body(0, 0, w, h * 2 // 3), 3), (stand, 2))
    ant.sequence("die", (body(-4 * facing, 0), 3), (body(0, 0, w, h * 2 // 3), 3), (body(0, 0, w, h // 3), 3))
    ant.sequence("dead", (body(0, 0, w, h // 3), 10))
    strike = "target.checkTalent();target.beAttacked(hit);attacker.attack(%d)" % gain
    lunge = body(6 * facing, 0)
    for name in skills:
        ant.sequence(name, (lift, 3), (lunge, 3, strike, [], []), (stand, 3))


def battle():
    """The battle (BattleCanvas, FightPanel): the image packs zhandouUI (battle UI), zhandoubeijing
    (scene), zhandourenwu (fighters) and portrait (none yet); the bundles zhandouUI.ant with every
    sequence FightPanel looks up, fight_yewai.ant (the scene 'changjing'), zhujuedongzuo.ant (the
    hero), fight_enemy_0.ant (the tutorial's bandit), fight_enemy_1.ant (the wolf) and an empty
    magic.ant. The stat boxes are drawn at their corner, the menu centred above its point, the HP bar
    centred below it, panels and notices centred on the screen."""
    ui = Pack("zhandouUI")
    menu_bar = ui.image("menu_bar.png", 150, 20, (90, 60, 30, 255))
    menu_sel = ui.image("menu_sel.png", 30, 20, (240, 200, 80, 255))
    box = ui.image("box.png", 80, 36, (30, 30, 60, 200))
    frame = ui.image("frame.png", 62, 6, (200, 200, 200, 255))
    red = ui.image("red.png", 60, 4, (220, 40, 40, 255))
    blue = ui.image("blue.png", 60, 4, (60, 120, 240, 255))
    orange = ui.image("orange.png", 60, 4, (255, 150, 0, 255))
    label = ui.image("label.png", 40, 10, (250, 240, 200, 255))
    keys = ui.image("keys.png", 124, 20, (60, 40, 20, 200))
    icon = ui.image("icon.png", 16, 16, (80, 200, 120, 255))
    no_icon = ui.image("no_icon.png", 16, 16, (100, 100, 100, 255))
    number = ui.image("number.png", 5, 7, (255, 255, 255, 255))
    damage = ui.image("damage.png", 7, 10, (255, 80, 80, 255))
    crit = ui.image("crit.png", 8, 11, (255, 220, 0, 255))
    notice = ui.image("notice.png", 80, 20, (255, 255, 255, 220))
    burst = ui.image("burst.png", 120, 30, (255, 120, 0, 255))
    target = ui.image("target.png", 8, 8, (255, 255, 0, 255))
    panel = ui.image("panel.png", 176, 204, (174, 129, 57, 255))
    popup = ui.image("popup.png", 160, 24, (40, 40, 40, 230))
    ui.save()

    ant = Ant()

    def at(image, dx, dy):
        w, h = ui.sizes[image]
        return ant.frame_set((ant.region(image, 0, 0, w, h), dx, dy))

    # The command menu: 招式 商店 物品 秒杀 逃跑, one frame per selection.
    bar = ant.region(menu_bar, 0, 0, 150, 20)
    sel = ant.region(menu_sel, 0, 0, 30, 20)
    ant.sequence("菜单", *[(ant.frame_set((bar, 75, -20), (sel, 75 + 30 * i, -20)), 1) for i in range(5)])
    # Stat boxes: the name at the top, the bars below it, the HP numbers under them (tag: x, y, digit
    # gap, digit height); the hero's box has its six skill keys beneath (tag: x, y, row width).
    f_box = at(box, 0, 0)
    ant.sequence("技力_气血", (f_box, 1, "4,20,6,7", [], []), (f_box, 1, "4,27,6,7", [], []))
    ant.sequence("怪框", (at(frame, 4, 12), 1, "0,8", [], []))
    ant.sequence("怪血条", (at(red, 5, 13), 1))
    ant.sequence("怪技力", (at(blue, 5, 13), 1))
    ant.sequence("技力框", (at(frame, 4, 12), 1))
    ant.sequence("技力条", (at(blue, 5, 13), 1))
    ant.sequence("技能框", (at(keys, 0, 36), 1, "2,38,120", [], []))
    ant.sequence("血条框", (at(frame, -31, -1), 1))
    ant.sequence("血条", (at(red, -30, 0), 1))
    ant.sequence("气血", (at(label, -30, 6), 1, "-30,8,6,7,-30,-12", [], []))
    ant.sequence("战意", (ant.frame_set((ant.region(label, 0, 0, 24, 8), 0, 80)), 1))
    ant.sequence("战意框", (at(frame, 26, 81), 1))
    ant.sequence("战意条", (at(orange, 27, 82), 1))
    ant.sequence("潜能爆发", (at(burst, -60, -15), 1))
    ant.sequence("目标选择", (at(target, -4, -52), 1))
    ant.sequence("物品框", (at(panel, -88, -102), 1))
    ant.sequence("提示框", (at(popup, -80, 0), 1))
    f_number, f_damage, f_crit = at(number, 0, 0), at(damage, 0, 0), at(crit, 0, 0)
    for i in range(10):
        ant.sequence("数值%d" % i, (f_number, 1))
        ant.sequence("伤害%d" % i, (f_damage, 1))
        ant.sequence("暴击%d" % i, (f_crit, 1))
    ant.sequence("数值?", (f_number, 1))
    ant.sequence("数值/", (f_number, 1))
    ant.sequence("无攻击icon", (at(no_icon, 0, 0), 1))
    f_icon = at(icon, 0, 0)
    for name in HERO_SKILLS:
        ant.sequence(name + "icon", (f_icon, 1))
    # Names in the stat boxes (the hero and each enemy's 名字).
    f_label = at(label, 4, 2)
    for name in ("唐风", "山贼", "野狼"):
        ant.sequence(name, (f_label, 1))
    # Notices shown in the middle of the screen: the rolls and every skill but the basic attack.
    f_notice = at(notice, -40, -10)
    for name in ("会心一击", "反击", "闪避") + HERO_SKILLS[1:]:
        ant.sequence(name, (f_notice, 1))
    ant.save("/ant/zhandouUI.ant")

    scene = Pack("zhandoubeijing")
    sky = scene.image("sky.png", 560, 220, (110, 160, 220, 255))
    ground = scene.image("ground.png", 560, 100, (90, 130, 60, 255))
    scene.save()
    ant = Ant()
    # Drawn at x = screen centre - camera, so it reaches past both sides of the fighters.
    ant.sequence("changjing", (ant.frame_set((ant.region(sky, 0, 0, 560, 220), -200, 0),
                                             (ant.region(ground, 0, 0, 560, 100), -200, 220)), 1))
    ant.save("/ant/fight_yewai.ant")

    fighters = Pack("zhandourenwu")
    hero_image = fighters.image("hero.png", 24, 40, (200, 40, 40, 255))
    bandit = fighters.image("bandit.png", 24, 40, (60, 60, 80, 255))
    wolf = fighters.image("wolf.png", 32, 24, (130, 110, 90, 255))
    fighters.save()
    ant = Ant()
    fighter(ant, hero_image, 24, 40, 1, HERO_SKILL_ANIMATIONS, 100)
    ant.save("/ant/zhujuedongzuo.ant")
    ant = Ant()
    fighter(ant, bandit, 24, 40, -1, ("攻击",), 0)
    ant.save("/ant/fight_enemy_0.ant")
    ant = Ant()
    fighter(ant, wolf, 32, 24, -1, ("攻击",), 0)
    ant.save("/ant/fight_enemy_1.ant")

    Pack("portrait").save()
    Ant().save("/ant/magic.ant")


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
    game_ui()
    battle()
    midi()
