#!/usr/bin/env python3
"""Writes src/main/resources/raw and src/main/resources/map from the tables below.
The art is placeholder: flat-coloured pictures of the right sizes, and one-note tunes.
Run it from the project's root: python3 tools/make_data.py"""
import struct, zlib

# Flat-coloured pictures: (width, height, colour).
SPRITE = (12, 12, 0x3060FF)          # 0..12: the units; their colour comes from the effects
PICTURES = [SPRITE] * 13 + [
    (128, 63, 0x203060),             # 13 title background
    (128, 90, 0x305030),             # 14 briefing and ending picture
    (120, 40, 0xD0A020),             # 15 logo
]
# Tile number: (colour, 1 if blocked).
TILES = [(0x40A040, 0), (0xC0A060, 0), (0x2040C0, 1), (0x707070, 1)]
CURSOR = (6, 6, 0xFFFF00)
MAKER_LOGO = (118, 60, 0x2060C0)
SLOGAN = (60, 20, 0xC02020)
STATUS_BAR = (128, 16, 0x202020)
# Palette frames: the player's units, the enemy's, a unit that is hit.
EFFECTS = [0x3060FF, 0xE02020, 0xFFFFFF]
# Tunes 0..8 as MIDI notes: 0 an order, 1 a won task, 8 the title tune.
TUNES = [72, 79, 60, 62, 64, 65, 67, 69, 60]
# . grass, = road, ~ water, ^ rock
MAP = [
    "........~~......",
    "........~~......",
    "........~~...^^.",
    "........~~......",
    "================",
    "........~~......",
    "...^^...~~......",
    "........~~...^..",
    "........~~......",
    "..^.....~~..^...",
    "........~~......",
    "........~~......",
    "================",
    "....^...~~......",
    "........~~...^..",
    "........~~......",
]
INSTRUCTIONS = [
    "【按键】",
    "方向键或2/4/6/8",
    "  移动光标",
    "5键或左软键",
    "  选中我方单位",
    "  再按一次下令前往",
    "右软键",
    "  打开选项菜单",
    "【玩法】",
    "蓝色是我方单位",
    "红色是敌方单位",
    "选中单位后把光标",
    "移到目标格按5键",
    "单位会一格格走去",
    "相邻的敌我单位",
    "会自动互相攻击",
    "消灭全部敌人获胜",
    "我方全灭则失败",
]
# Each task: name, steps (lines each), cursor spot, units (side, sprite, col, row, hp, attack).
TASKS = [
    ("初次交锋",
     [["敌军斥候逼近营地", "它比我们任何一名", "士兵都强"],
      ["选中一名士兵", "把光标移到敌人处", "再按5键下令进攻"],
      ["两人合力才能取胜"]],
     (24, 72),
     [(0, 0, 1, 1, 20, 2), (0, 1, 1, 4, 20, 2), (1, 2, 5, 1, 44, 2)]),
    ("河边防线",
     [["三名敌兵守在河对岸"], ["从大路上的桥过河", "集中兵力各个击破"]],
     (24, 40),
     [(0, 0, 1, 2, 20, 3), (0, 1, 2, 3, 20, 3), (0, 3, 1, 4, 20, 3),
      (1, 2, 12, 2, 20, 3), (1, 4, 13, 5, 20, 3), (1, 5, 12, 7, 20, 3)]),
    ("最后决战",
     [["敌军主力在东南方"], ["我们只有四个人", "敌人却有五个"], ["不要分散兵力", "一个一个消灭他们"]],
     (24, 24),
     [(0, 0, 1, 1, 24, 4), (0, 1, 2, 1, 24, 4), (0, 3, 1, 2, 24, 4), (0, 6, 2, 2, 24, 4),
      (1, 2, 11, 10, 20, 3), (1, 4, 12, 10, 20, 3), (1, 5, 13, 11, 20, 3),
      (1, 7, 10, 13, 20, 3), (1, 8, 12, 14, 20, 3)]),
]


def rgb(c):
    return bytes([c >> 16, (c >> 8) & 0xFF, c & 0xFF])


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(width, height, palette, pixel):
    """An 8-bit indexed PNG, PLTE right after IHDR; pixel(x, y) gives the palette index."""
    rows = b"".join(b"\0" + bytes(pixel(x, y) for x in range(width)) for y in range(height))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(rgb(c) for c in palette))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def flat(picture):
    width, height, colour = picture
    return png(width, height, [colour], lambda x, y: 0)


def strings(lines):
    out = bytes([len(lines)])
    for line in lines:
        data = line.encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


def midi(note):
    track = bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def starts(entries):
    """Where each entry starts, counted from the first one's start, and where the last ends."""
    at = [0]
    for entry in entries:
        at.append(at[-1] + len(entry))
    return at


def header(offsets):
    return bytes([len(offsets)]) + b"".join(struct.pack(">i", o) for o in offsets)


def raw():
    cells = bytes(".=~^".index(c) for row in MAP for c in row)
    sheet = png(16 * len(TILES), 16, [c for c, _ in TILES], lambda x, y: x // 16)
    entries = [flat(p) for p in PICTURES] + [cells, bytes(b for _, b in TILES), sheet] \
        + [flat(p) for p in (CURSOR, MAKER_LOGO, SLOGAN, STATUS_BAR)]
    effects = bytes([1, len(EFFECTS)]) + b"".join(
        rgb(c) + struct.pack(">I", zlib.crc32(b"PLTE" + rgb(c))) for c in EFFECTS)
    sounds = bytes([len(TUNES)]) + b"".join(
        struct.pack(">H", len(midi(n))) + midi(n) for n in TUNES)
    return header(starts(entries)) + b"".join(entries) + effects + sounds \
        + bytes([len(MAP[0]), len(MAP)]) + strings(INSTRUCTIONS)


def task(name, steps, cursor, units):
    packed = sum(len(lines) << (4 * s) for s, lines in enumerate(steps))
    return (strings([name] + [line for lines in steps for line in lines])
            + struct.pack(">qBBBB", packed, len(steps), cursor[0], cursor[1], len(units))
            + b"".join(bytes(u) for u in units))


def map_file():
    entries = [task(*t) for t in TASKS]
    return header(starts(entries)[:-1]) + b"".join(entries)


with open("src/main/resources/raw", "wb") as f:
    f.write(raw())
with open("src/main/resources/map", "wb") as f:
    f.write(map_file())
