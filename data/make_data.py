#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources.

Run from the project root:  python3 data/make_data.py
Python 3 standard library only. Layouts follow the readers in src/main/java:
StringTable, ResourcePack, ItemDef.loadItems, TileMap.loadMap, RangeOverlay.parseSprites,
ScriptTable.load, Skill, UnitRecord, Sprite/Entity.initStats, GameScreen.loadJumpers.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- byte helpers

def utf(s):                      # DataInput.readUTF: u16 length + UTF-8 (BMP text, no U+0000)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def s8(v):
    return struct.pack('>b', v)


def u8(v):
    return struct.pack('>B', v)


def s16(v):
    return struct.pack('>h', v)


def write(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def string_table(blocks):        # StringTable: s8 count; {UTF key; s8 n; n x UTF}
    out = s8(len(blocks))
    for key, strings in blocks:
        out += utf(key) + s8(len(strings)) + b''.join(utf(str(s)) for s in strings)
    return out


def pack(name, entries):         # ResourcePack: /<name>.i index and /<name> data, same order
    index = s16(len(entries)) + b''.join(utf(n) + struct.pack('>i', len(d)) for n, d in entries)
    data = b''.join(struct.pack('>I', len(d)) + d for n, d in entries)
    write(name + '.i', index)
    write(name, data)


# ---------------------------------------------------------------- placeholder PNGs

FONT = {  # 3x5 digits for labels on placeholders
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111',
    '3': '111001111001111', '4': '101101111001001', '5': '111100111001111',
    '6': '111100111101111', '7': '111001001001001', '8': '111101111101111',
    '9': '111101111001111', '+': '000010111010000', '-': '000000111000000',
}


class Img:
    def __init__(self, w, h, fill=None):      # fill None = transparent
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = c
        return self

    def box(self, x, y, w, h, c):             # 1 px outline
        self.rect(x, y, w, 1, c).rect(x, y + h - 1, w, 1, c)
        return self.rect(x, y, 1, h, c).rect(x + w - 1, y, 1, h, c)

    def text(self, x, y, s, c):
        for ch in s:
            for k, bit in enumerate(FONT[ch]):
                if bit == '1':
                    self.px[y + k // 3][x + k % 3] = c
            x += 4
        return self

    def label(self, s, c):                    # digits centred
        return self.text((self.w - 4 * len(s) + 1) // 2, (self.h - 5) // 2, s, c)

    def png(self):                            # 8-bit indexed PNG, index 0 transparent
        colours = [None] + sorted({c for row in self.px for c in row if c is not None})
        idx = {c: i for i, c in enumerate(colours)}
        plte = b'\0\0\0' + b''.join(struct.pack('>BBB', c >> 16, (c >> 8) & 255, c & 255)
                                    for c in colours[1:])
        raw = b''.join(b'\0' + bytes(idx[c] for c in row) for row in self.px)

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(raw, 9))
                + chunk(b'IEND', b''))


def plain(w, h, colour, text=''):            # flat colour, white outline, optional digits
    img = Img(w, h, colour).box(0, 0, w, h, 0xFFFFFF)
    return (img.label(text, 0xFFFFFF) if text else img).png()


# ---------------------------------------------------------------- A. start: splash, title, frames

def start_images():
    write('button.png', Img(56, 12).box(0, 0, 14, 12, 0x00C000).box(14, 0, 14, 12, 0xE00000)
          .box(28, 0, 14, 12, 0x808080).box(42, 0, 14, 12, 0x4080FF).png())  # 0 ok, 1 back, 2 -, 3 menu
    for i in range(4):
        write('gilbu_%d.png' % i, plain(120, 40, 0x303030 + 0x202020 * i, str(i)))
    write('gil.png', plain(120, 40, 0x205080))
    write('ft.png', Img(240, 4, 0x604020).rect(0, 1, 240, 1, 0xE0C080).png())   # frame top
    write('fl.png', Img(4, 160, 0x604020).rect(1, 0, 1, 160, 0xE0C080).png())   # frame left
    write('title.png', plain(176, 64, 0x102060))
    for i in (1, 2, 3):
        write('fire%d.png' % i, plain(48, 16, [0, 0xC04000, 0xE06000, 0xFF8000][i]))
    write('option0.png', plain(120, 20, 0x404060))                              # row background
    for i in range(1, 9):                                                        # row label = file number
        write('option%d.png' % i, Img(120, 20).label(str(i), 0xFFFF00).png())
    write('ad.png', plain(176, 208, 0x303030))


# ---------------------------------------------------------------- sprite tables (pack s)

def sprite_table(frags, seqs, sprites):
    """frags: [name]; seqs: [[(frag, cell, dx, dy)]]; sprites: [(key, [seq, ...])]."""
    out = s8(len(frags)) + b''.join(s8(i) + utf(n) for i, n in enumerate(frags))
    out += u8(len(seqs))
    for i, parts in enumerate(seqs):
        out += u8(i) + u8(len(parts)) + b''.join(s8(f) + s8(c) + s8(dx) + s8(dy) for f, c, dx, dy in parts)
    out += s8(len(sprites))
    for key, frames in sprites:
        out += utf(key) + s8(len(frames)) + bytes(frames)
    return out


def fragment(cells, png):         # .frg: s8 count; {u8 -, s8 h, s8 w, u8 x, u8 y}; then the PNG
    return s8(len(cells)) + b''.join(u8(0) + s8(h) + s8(w) + u8(x) + u8(y) for x, y, w, h in cells) + png


# unit sprite sets r<type>: colour per type (the face /face/r<type>.png uses the same colour)
UNITS = {0: 0x2060E0,    # player (role 0)
         5: 0xE060A0,    # recruit (role 1), also its NPC on map 1
         21: 0x203080,   # prologue hero 21
         22: 0x8040C0,   # prologue heroes 22-24
         30: 0x806020,   # enemy: wolf
         31: 0xA02020,   # enemy: wizard
         40: 0x20A040,   # NPC: villager
         41: 0xC0A000,   # NPC: merchant
         42: 0x20C0C0}   # NPC: save crystal
UNIT_SLOTS = 22  # r<T>_0..21 covers every loader (type 0 in battle reads up to _21); slot s faces s % 4
UNIT_FRAMES = 2  # Entity sets frame 1 on a standing sprite and nextFrame wraps only at frameCount


def unit_sprites(t, colour):
    img = Img(64, 24)
    marks = [(12, 8), (1, 8), (6, 18), (6, 1)]             # facing 0 right, 1 left, 2 down, 3 up
    for f, (mx, my) in enumerate(marks):
        img.rect(16 * f + 1, 1, 14, 23, colour).box(16 * f + 1, 1, 14, 23, 0x000000)
        img.rect(16 * f + mx, my, 3, 4, 0xFFFFFF)
    frg = fragment([(16 * f, 0, 16, 24) for f in range(4)], img.png())
    dat = sprite_table(['r%d' % t], [[(0, f, -8, -24)] for f in range(4)],  # bottom-centre of the tile
                       [('r%d_%d' % (t, s), [s % 4] * UNIT_FRAMES) for s in range(UNIT_SLOTS)])
    return [('r%d.dat' % t, dat), ('r%d.frg' % t, frg)]


def gui_sprites():
    img = Img(72, 12)
    img.rect(0, 2, 6, 8, 0xFFFF00)                          # cell 0: list/target cursor
    arrows = [lambda i, j: abs(j - 5.5) <= (10 - i) / 2,   # r-2_0 right
              lambda i, j: abs(j - 5.5) <= (i - 1) / 2,    # r-2_1 left
              lambda i, j: abs(i - 5.5) <= (10 - j) / 2,   # r-2_2 down
              lambda i, j: abs(i - 5.5) <= (j - 1) / 2]    # r-2_3 up
    for a, inside in enumerate(arrows):                     # cells 1-4: 12x12 arrows
        for j in range(1, 11):
            for i in range(1, 11):
                if inside(i, j):
                    img.px[j][8 + 12 * a + i] = 0xFFFFFF
    img.rect(56, 0, 16, 12, 0xFFFFFF).box(56, 0, 16, 12, 0x000000).rect(62, 3, 4, 6, 0x000000)  # cell 5: bubble f0
    cells = [(0, 0, 6, 12)] + [(8 + 12 * a, 0, 12, 12) for a in range(4)] + [(56, 0, 16, 12)]
    dat = sprite_table(['gui'], [[(0, c, 0, 0)] for c in range(6)],
                       [('cursor', [0]), ('r-2_0', [1]), ('r-2_1', [2]), ('r-2_2', [3]), ('r-2_3', [4]),
                        ('f0', [5])])
    star = fragment([(0, 0, 10, 10)], Img(10, 10).rect(3, 0, 4, 10, 0xFFE000).rect(0, 3, 10, 4, 0xFFE000).png())
    return [('allgui.dat', dat), ('gui.frg', fragment(cells, img.png())),
            ('star.dat', sprite_table(['star'], [[(0, 0, 0, -5)]], [('star', [0])])), ('star.frg', star)]


# ---------------------------------------------------------------- B. game data

ITEMS = [  # id, name, class(-1 any), price, type, description, level, atk, def, agi, wis,
    #         weight(type 3: HP), durability(type 3: SP), strengthens into (-1 none), cost in item 40 (-1 none)
    (1, '铁剑', -1, 100, 0, '普通的剑', 1, 5, 0, 0, 0, 0, 0, 2, 10),
    (2, '精钢剑', -1, 300, 0, '强化过的剑', 1, 10, 0, 0, 0, 0, 0, -1, -1),
    (3, '皮靴', -1, 80, 1, '移动+1', 1, 0, 2, 1, 0, 0, 0, -1, -1),
    (4, '药草', -1, 20, 3, '恢复50HP和20SP', 1, 0, 0, 0, 0, 50, 20, -1, -1),
    (40, '龙心石', -1, 10, 4, '强化用的宝石', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    # the mall (GameScreen case 49) lists 114-123 and 127; type 5 items act by id in useItem
    (114, '万能钥匙', -1, 0, 5, '打开宝箱', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (115, '礼包', -1, 0, 5, '没有效果', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (116, '存档卷轴', -1, 0, 5, '随时存档', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (117, '龙心石袋', -1, 0, 5, '获得100个龙心石', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (118, '金币袋', -1, 0, 5, '获得2000欧元', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (119, '力量药', -1, 0, 5, '战斗中攻击加倍', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (120, '升级丹', -1, 0, 5, '等级+1', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (121, '疾风药', -1, 0, 5, '战斗中移动最大', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (122, '经验药', -1, 0, 5, '战斗中经验加倍', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (123, '红蓝罐', -1, 0, 5, '全队HP和SP加满', 1, 0, 0, 0, 0, 0, 0, -1, -1),
    (127, '全灭卷轴', -1, 0, 5, '战斗中消灭全部敌人', 1, 0, 0, 0, 0, 0, 0, -1, -1),
]


def item_dat():
    out = s8(len(ITEMS))
    for (i, name, cls, price, typ, desc, lvl, atk, de, agi, wis, weight, dur, into, cost) in ITEMS:
        out += (s8(i) + utf(name) + s8(cls) + s16(price) + s8(typ) + utf(desc) + s8(lvl)
                + s16(atk) + s16(de) + s16(agi) + s16(wis) + s16(weight) + s16(dur) + s8(into) + s16(cost))
    return out


ROLES = [  # key: name, level, profession (0 warrior, 1 mage, 2 priest), typeId, skill ids
    ('0', ['雷昂', 1, 0, 0, 2]),          # player; placed by code at (3,4) facing down
    ('1', ['艾琳', 1, 2, 5, 4, 3]),       # recruit on map 1 (typeId > 4: showDefeat needs frame 16 only for <= 4)
    ('21', ['凯奥', 3, 0, 21, 2]),        # new-game party for prologue battle 10
    ('22', ['米娅', 3, 1, 22, 3]),
    ('23', ['洛克', 3, 2, 22, 4, 2]),
    ('24', ['巴顿', 3, 0, 22, 2]),
]

LEVEL_CAP = 30
EXP = {  # profession: level -> attack, defence, agility (move = agility/10), wisdom
    0: lambda l: (10 + 2 * l, 4 + l, 30 + l, 2 + l),
    1: lambda l: (5 + l, 2 + l, 30 + l, 10 + 2 * l),
    2: lambda l: (5 + l, 3 + l, 30 + l, 8 + 2 * l),
}

SKILLS = [  # id: name, description, kind (0 melee pattern, 1 ranged, 2 heal), -, count, dx list, dy list,
    #           radius, SP, power, effect(0), hit frame, screen effect, its frame, upgrade cost (-1 none; >0 -> sk<id-1>)
    (1, ['重斩', '强力的近身攻击', 0, 0, 1, '1', '0', 1, 5, 20, 0, 0, 0, 0, -1]),
    (2, ['斩击', '近身攻击', 0, 0, 1, '1', '0', 1, 0, 10, 0, 0, 0, 0, 10]),    # upgrades into sk1
    (3, ['火球', '远程攻击', 1, 0, 1, '0', '0', 3, 5, 15, 0, 0, 0, 0, -1]),
    (4, ['治疗', '恢复同伴的生命', 2, 0, 1, '0', '0', 3, 5, 30, 0, 0, 0, 0, -1]),
]

JUMPERS = [  # map: per exit x, y, target map, target x, target y, facing, unused
    (1, [(9, 4, 2, 1, 4, 0, 0)]),        # map 1 east door -> map 2 west door
    (2, [(0, 4, 1, 8, 4, 1, 0)]),        # map 2 west door -> map 1 east door
]

# battle info w<level>.s (pack wi); the same table serves the prologue 10, the map-1 battle 20, and
# w0.s, which the revive-after-defeat reads while no action 24 has set the chapter.
BATTLE = [
    ('normal', [0, 2, 60]),                                      # -, enemy count, team experience
    ('r', [2, 3, 0, 2, 4, 0, 2, 5, 0, 2, 6, 0]),                 # x, y, facing per party slot
    # id, name, typeId, faceId, hp, mp, area x0,y0,x1,y1, facing, level, atk, def, agi, wis, skills x3, exp
    ('e1', [100, '野狼', 30, 30, 60, 20, 6, 3, 7, 4, 1, 1, 12, 3, 25, 0, 2, 0, 0, 20]),
    ('e2', [101, '巫师', 31, 31, 50, 30, 6, 5, 7, 6, 1, 1, 10, 2, 20, 8, 3, 0, 0, 25]),
]

# maps: '.' floor, '#' wall, 'C' chest, 'D' exit door, 'T' battle trigger, ' ' void; padded to 24x24
TILES = {'.': (0, False), '#': (1, True), 'C': (2, True), 'D': (3, False), 'T': (4, False), ' ': (5, True)}
MAPS = {
    1: ('t1', 0x40A040, ["##########",
                         "#........#",
                         "#........#",       # save crystal NPC at (3,2)
                         "#........#",       # merchant NPC at (5,3)
                         "#C.......D",       # spawn (3,4); chest (1,4); exit (9,4)
                         "#........#",       # recruit NPC at (5,5)
                         "#........#",
                         "#........#",       # villager NPC at (3,7)
                         "#........#",
                         "#######.##",
                         "      #T#",        # battle trigger (7,10)
                         "      ###"]),
    2: ('t2', 0xA08040, ["##########",
                         "#........#",
                         "#........#",
                         "#........#",
                         "D........#",       # exit (0,4), arrival (1,4)
                         "#........#",
                         "#........#",
                         "#........#",
                         "#........#",
                         "##########"]),
}
MAP_SIZE = 24


def tile_sheet(floor):            # 6 tiles of 16x16, in TILES index order
    img = Img(96, 16)
    img.rect(0, 0, 16, 16, floor)                                          # 0 floor
    img.rect(16, 0, 16, 16, 0x707070).box(16, 0, 16, 16, 0x404040)         # 1 wall
    img.rect(32, 0, 16, 16, floor).rect(34, 4, 12, 10, 0x804000).rect(38, 8, 4, 2, 0xFFE000)  # 2 chest
    img.rect(48, 0, 16, 16, 0x202060).box(48, 0, 16, 16, 0xFFFFFF)         # 3 door
    img.rect(64, 0, 16, 16, 0xC00000).box(66, 2, 12, 12, 0xFFFFFF)         # 4 trigger
    img.rect(80, 0, 16, 16, 0x000000)                                      # 5 void
    return img.png()


def map_me(sheet, rows):
    grid = [(r + ' ' * MAP_SIZE)[:MAP_SIZE] for r in rows] + [' ' * MAP_SIZE] * (MAP_SIZE - len(rows))
    cells = [TILES[ch] for row in grid for ch in row]
    out = u8(0) + u8(MAP_SIZE - 1) + u8(MAP_SIZE - 1) + u8(0) + u8(0)
    out += u8(1) + u8(len(set(TILES.values())))          # 1 sheet; tile count T (slot T gets 9.png)
    out += u8(16) + u8(16) + utf(sheet) + s8(0)          # 16x16 tiles from <sheet>.png; no animations
    out += bytes(t for t, _ in cells)
    bits = [0] * ((len(cells) + 63) // 64)
    for i, (_, blocked) in enumerate(cells):
        if blocked:
            bits[i // 64] |= 1 << (i % 64)
    return out + b''.join(struct.pack('>Q', b) for b in bits)


# ---------------------------------------------------------------- scripts (packs ms, ws)
# operand codes as in ScriptTable: b s8, h s16, i s32, ? boolean, U UTF (only the opcodes used here)
COND = {1: 'ii', 2: 'b', 3: 'U', 4: 'bb', 6: 'b', 7: 'bb', 8: 'b', 9: 'bb', 10: 'bb', 12: 'hhbhh', 13: 'bb',
        21: 'bb', 23: 'bb'}
ACT = {0: 'U', 1: 'bbbb', 2: 'Uhbbbb?b', 3: 'bUb', 4: '', 5: 'bb', 6: '', 7: 'bb', 8: 'Ub', 10: 'b', 11: 'b', 12: '', 13: '',
       16: 'bb', 19: 'b?bbb', 20: 'b', 24: 'h', 27: 'b?bbb', 28: 'U', 35: 'bbUU', 38: '', 44: '', 45: 'U'}


def operands(codes, args):
    enc = {'b': s8, 'h': s16, 'i': lambda v: struct.pack('>i', v), '?': lambda v: u8(1 if v else 0), 'U': utf}
    assert len(codes) == len(args)
    return b''.join(enc[c](a) for c, a in zip(codes, args))


def script(groups):
    """groups: 4 lists of rules (conds, acts); a cond is (type, *args) with combiner 0 (AND), an act (type, *args)."""
    out = s8(len(groups))
    for rules in groups:
        out += s8(len(rules))
        for conds, acts in rules:
            out += s8(len(conds)) + b''.join(s8(c[0]) + s8(0) + operands(COND[c[0]], c[1:]) for c in conds)
            out += s8(len(acts)) + b''.join(s8(a[0]) + operands(ACT[a[0]], a[1:]) for a in acts)
    return out


VILLAGER, MERCHANT, RECRUIT, CRYSTAL = 50, 51, 52, 53     # NPC entity ids on map 1
MAP1_SCRIPT = [
    [  # 0: startup, on every load of map 1. Action 2: name, id, typeId, x, y, facing, wanders, faceId
        ([], [(2, '村民', VILLAGER, 40, 3, 7, 3, False, 40),
              (2, '商人', MERCHANT, 41, 5, 3, 2, False, 41),
              (2, '存档水晶', CRYSTAL, 42, 3, 2, 2, False, 42)]),
        ([(6, 1)], [(2, '艾琳', RECRUIT, 5, 5, 5, 3, False, 5)]),     # only while role 1 is not in the party
        ([], [(28, '凯奥格林家')]),                       # map name, shown as the view opens
    ],
    [  # 1: fire key; the first rule that passes fires
        ([(12, 1, 4, 1, 0, 1000)], []),                  # chest at (1,4): 1000 money (always false)
        ([(2, VILLAGER)], [(16, VILLAGER, 0), (3, VILLAGER, '你好！按0键可以打开商城。', 0), (4,)]),
        ([(2, MERCHANT)], [(3, MERCHANT, '欢迎光临！', 0), (4,), (5, 1, 0), (5, 3, 0), (5, 4, 0), (6,)]),
        ([(2, RECRUIT), (13, RECRUIT, 0)],               # 艾琳 next to the leader joins as role 1
         [(3, RECRUIT, '让我加入你的队伍吧！', 0), (4,), (20, RECRUIT), (8, '', 1)]),
        ([(2, CRYSTAL)], [(4,), (44,)]),                 # save point
    ],
    [],
    [  # 3: every tick; the jumpers are appended here
        ([(1, 7, 10)], [(24, 20)]),                      # battle trigger (7,10) -> battle 20
    ],
]
JEFF, GUIDE, WHERE = 54, 55, 21                          # NPC entity ids on map 2; game flag 21
MAP2_SCRIPT = [
    [([], [(2, '杰夫村长', JEFF, 40, 3, 2, 2, False, 40),
           (2, '向导', GUIDE, 41, 6, 6, 1, False, 41),
           (28, '半树村')])],
    [  # 1: fire key
        ([(2, JEFF), (3, '要听杰夫村长讲故事吗？')],       # yes/no prompt; yes: full-screen text
         [(4,), (45, '雷昂的父亲凯奥一生屠龙十八只。只有心地正直的人才能移植龙的心脏。')]),
        ([(2, JEFF)], [(3, JEFF, '那下次再说吧。', 0), (4,)]),   # no
        ([(2, GUIDE)], [(4,), (35, WHERE, 0, '要我去哪里？', '北边#南边#走走')]),  # choice -> flag 21 = 1..3
    ],
    [],
    [  # 3: every tick; the guide acts on flag 21 (a chat-box message, then a walk at step 2)
        ([(4, WHERE, 1)], [(7, WHERE, 0), (0, '向导去了北边。'), (27, GUIDE, False, 6, 2, 2)]),  # path to (6,2)
        ([(4, WHERE, 2)], [(7, WHERE, 0), (0, '向导去了南边。'), (27, GUIDE, False, 6, 8, 2)]),  # path to (6,8)
        ([(4, WHERE, 3)], [(7, WHERE, 0), (0, '向导走了走。'),
                           (19, GUIDE, False, 0, 2, 2), (19, GUIDE, False, 1, 2, 2)]),     # 2 right, 2 back
    ],
]
WIN, LOSE = [(8, 1)], [(8, 0)]
WOLF, WIZARD, ONCE = 100, 101, 20                        # enemy ids of w<level>.s; game flag 20
BATTLE_SCRIPTS = {
    10: [[], [], [], [(WIN, [(13,), (1, 1, 3, 4, 2)]), (LOSE, [(12,)])]],   # prologue: win -> map 1
    20: [[([], [(7, ONCE, 0)])], [], [],                                    # map-1 battle; startup clears the flag
         [(WIN, [(13,)]), (LOSE, [(12,)]),                                  # win -> back to the map
          # the leader (id 0), who has skill 2, first faces up: the active unit gets 30 HP and 10 SP
          ([(9, 0, 3), (21, 0, 2), (10, ONCE, 1), (23, ONCE, 1)], [(10, 30), (11, 10)]),
          ([(7, WOLF, -50)], [(38,)])]],                                    # wolf at half HP or less: battle ends
}


# ---------------------------------------------------------------- status screen, faces

def status_images():
    num = Img(72, 24)                                     # 12 columns (0-9 + -) x 3 rows; row 1 is drawn
    for r, colour in enumerate((0xFFFFFF, 0x000000, 0xFF0000)):
        for k, ch in enumerate('0123456789+-'):
            num.text(6 * k + 1, 8 * r + 1, ch, colour)
    write('num.png', num.png())
    for i in [0] + list(range(2, 12)):                    # 0 level, 2 money, 3 HP ... 11 accessory
        write('string/%d.png' % i, plain(24, 12, 0x305070, str(i)))
    for t, colour in UNITS.items():
        write('face/r%d.png' % t, plain(40, 40, colour, str(t)))


def midi(note):                  # Standard MIDI File, format 0, one track: one note, end of track
    track = (b'\x00\x90' + u8(note) + b'\x40'           # delta 0, note on, channel 0
             + b'\x83\x00\x80' + u8(note) + b'\x40'    # delta 384 (two beats), note off
             + b'\x00\xff\x2f\x00')                    # delta 0, end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 192)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    start_images()
    status_images()
    write('item.dat', item_dat())
    write('role.s', string_table(ROLES))
    write('exp.s', string_table([(str(p), [','.join(map(str, f(l))) for l in range(1, LEVEL_CAP + 1)])
                                 for p, f in EXP.items()]))
    write('skills.s', string_table([('sk%d' % i, fields) for i, fields in SKILLS]))
    write('jumper.s', string_table([('m%d' % m, [len(js)] + [v for j in js for v in j]) for m, js in JUMPERS]))

    sprites = gui_sprites()
    for t, colour in UNITS.items():
        sprites += unit_sprites(t, colour)
    pack('s', sprites)
    maps = []
    for m, (sheet, floor, rows) in MAPS.items():
        maps += [('%d.me' % m, map_me(sheet, rows)), (sheet + '.png', tile_sheet(floor))]
    opened = Img(16, 16, 0x40A040).rect(2, 4, 12, 10, 0x402000).box(2, 4, 12, 10, 0x804000)
    pack('m', maps + [('9.png', opened.png())])
    pack('ms', [('s1.dat', script(MAP1_SCRIPT)), ('s2.dat', script(MAP2_SCRIPT))])
    pack('ws', [('ws%d.dat' % lv, script(g)) for lv, g in BATTLE_SCRIPTS.items()])
    info = string_table(BATTLE)
    pack('wi', [('w0.s', info), ('w10.s', info), ('w20.s', info)])
    write('0.mid', midi(60))                              # title music
    write('1.mid', midi(48))                              # defeat music, looped


if __name__ == '__main__':
    main()
