"""Content of the game data file /cgs1.png (layout: shared/DATA.md; packed by make_cgs1.py).

Plain data plus small helpers.  Coordinates of screen layouts are absolute screen pixels
(176x208); the packer stores them relative to the screen centre, where the engine draws them.
Directions everywhere: 0 down, 1 right, 2 up, 3 left.
"""
from math import cos, sin, pi

CX, CY = 88, 104                       # screen centre: panels/vectors are drawn there
D4 = [(0, 1), (1, 0), (0, -1), (-1, 0)]

# ------------------------------------------------------------------------------------------
# Images: GameCanvas.imagePaths, in order (index = image number).  Each is written as a flat
# colour PNG large enough for the sprites placed in it (1x1 when unused).
IMAGES = """st mt xg5 xg1 staff01 xg2 sc00 map3 yuan djzb.PNG map2 tiger wolf pig main_ui xg4 shinei2
i.PNG bridge house1 g3 xiangyu yl2.PNG yuji ting map4 map1 pf x leshen qinbing shusheng tufeilouluo
tufeitoumu xiangliang yingbu yintong zhuangshi cunfu guanjia laozhe- g1 woman s 2 mouse house3 house
house2 tiewu qb map tree r1 g2 shinei1 lanshan fish gui tiejiang helm lu bird xg3.PNG wall jiantou.PNG
qing gao num fuhao butterfly log2 mbox_logo onion""".split()
IMAGES = ['/' + n if '.' in n else '/' + n + '.png' for n in IMAGES]

COLOURS = {   # chosen colours; every other image gets a distinct generated colour
    '/map1.png': 0x4C9A3C, '/wall.png': 0x77736B, '/map3.png': 0x2F63B5, '/map4.png': 0x6B5A45,
    '/house1.png': 0xA07840, '/map.png': 0xC8B070, '/gui.png': 0xB0B0C8, '/tiewu.png': 0x8A6E5A,
    '/2.png': 0x8B4A1C, '/tree.png': 0x1F5A1F, '/lu.png': 0x7CC860, '/xg1.png': 0xC02828,
    '/xg2.png': 0xE8E8F0, '/cunfu.png': 0xD8A868, '/wolf.png': 0x5A5A66, '/tiger.png': 0xF0F0A0,
    '/tufeilouluo.png': 0x604020, '/tufeitoumu.png': 0xD0B080, '/xiangyu.png': 0xE0A080,
    '/xiangliang.png': 0xC09070, '/laozhe-.png': 0xE8D0B0, '/main_ui.png': 0x28304A,
    '/mt.png': 0x1E1E24, '/st.png': 0x3A2A1A, '/sc00.png': 0x505A78, '/zhuangshi.png': 0xF0C020,
    '/pf.png': 0xF8F8F8, '/num.png': 0xFFFFFF, '/xg5.png': 0x40C0F0, '/xg4.png': 0x405060,
    '/log2.png': 0x202060, '/mbox_logo.png': 0x5A1010, '/ting.png': 0xC09030, '/fuhao.png': 0xFFF080,
    '/jiantou.PNG': 0xFFA040, '/g1.png': 0xFF6030, '/g2.png': 0x60A0FF, '/g3.png': 0xC060FF,
    '/yuan.png': 0xFFE000, '/i.PNG': 0xE04060, '/yl2.PNG': 0x60E0A0, '/gao.png': 0x909098,
    '/helm.png': 0xB0A040, '/djzb.PNG': 0x8080B0, '/staff01.png': 0xD0D0E0, '/qb.png': 0xA05030,
    '/s.png': 0x806040, '/r1.png': 0x40D0C0, '/qing.png': 0xFF80C0,
    '/yingbu.png': 0x303040,                                   # the halberd of the player's class-B look
}

# ------------------------------------------------------------------------------------------
# Sprites: (name, image, w, h[, reserved width]).  The packer lays the sprites of one image
# side by side (x = sum of the widths before, y = 0).  The digit strip reserves 13 glyphs.
SPRITES = [
    # tiles 24x24
    ('grass', '/map1.png', 24, 24), ('wall', '/wall.png', 24, 24), ('water', '/map3.png', 24, 24),
    ('rock', '/map4.png', 24, 24), ('fence', '/house1.png', 24, 24), ('path', '/map.png', 24, 24),
    ('stone', '/gui.png', 24, 24), ('ore', '/tiewu.png', 24, 24), ('chest', '/2.png', 24, 24),
    ('tree', '/tree.png', 24, 32), ('tallgrass', '/lu.png', 20, 12),
    # units
    ('xy_body', '/xg1.png', 20, 30), ('xy_dead', '/xg1.png', 30, 14), ('xy_wpn', '/xg2.png', 10, 10),
    ('xy_armour', '/xg3.PNG', 20, 30), ('xy_ji', '/yingbu.png', 10, 10),   # the player's look: armour, halberd
    ('npc_body', '/cunfu.png', 18, 28), ('npc_hat', '/cunfu.png', 6, 6),
    ('wolf_body', '/wolf.png', 22, 16), ('wolf_dead', '/wolf.png', 24, 8), ('wolf_icon', '/wolf.png', 14, 10),
    ('claw', '/tiger.png', 8, 8),
    ('bandit', '/tufeilouluo.png', 18, 28), ('bandit_dead', '/tufeilouluo.png', 28, 12),
    ('bandit_icon', '/tufeilouluo.png', 10, 14), ('bow', '/tufeitoumu.png', 10, 10),
    # portraits 48x48
    ('face_xy', '/xiangyu.png', 48, 48), ('face_xl', '/xiangliang.png', 48, 48),
    ('face_npc', '/laozhe-.png', 48, 48), ('face_wolf', '/wolf.png', 48, 48),
    ('face_bandit', '/tufeilouluo.png', 48, 48),
    # effects and markers
    ('spark1', '/fuhao.png', 4, 4), ('spark2', '/fuhao.png', 6, 6), ('spark3', '/fuhao.png', 8, 8),
    ('spark4', '/fuhao.png', 10, 10), ('bolt', '/jiantou.PNG', 8, 8), ('boom', '/jiantou.PNG', 14, 14),
    ('burst1', '/g1.png', 16, 16), ('burst2', '/g1.png', 24, 24), ('orb', '/g2.png', 8, 8),
    ('orb_hit', '/g2.png', 12, 12), ('fan', '/g3.png', 10, 10), ('fan_hit', '/g3.png', 14, 14),
    ('excl', '/yuan.png', 4, 12), ('ques', '/yuan.png', 8, 12),
    # UI
    ('panel', '/main_ui.png', 176, 208), ('hud', '/mt.png', 176, 27), ('cell', '/sc00.png', 24, 24),
    ('hbar', '/zhuangshi.png', 30, 2), ('vbar', '/zhuangshi.png', 2, 30),
    ('hbar_s', '/zhuangshi.png', 26, 2), ('vbar_s', '/zhuangshi.png', 2, 26),
    ('hbar_l', '/zhuangshi.png', 160, 2), ('vbar_l', '/zhuangshi.png', 2, 20),
    ('sysbar', '/zhuangshi.png', 112, 20), ('wheel_hi', '/zhuangshi.png', 20, 20),
    ('dot', '/pf.png', 2, 2), ('wheel_dot', '/pf.png', 10, 10), ('arrow_r', '/pf.png', 6, 8),
    ('arrow_l', '/pf.png', 6, 8), ('arrow_u', '/pf.png', 8, 6), ('arrow_d', '/pf.png', 8, 6),
    ('star', '/pf.png', 8, 8), ('mark', '/pf.png', 6, 6), ('ok_mark', '/pf.png', 10, 5),
    ('back_mark', '/pf.png', 10, 5),
    ('menubg', '/st.png', 120, 18), ('button', '/st.png', 24, 11), ('dlgbox', '/st.png', 172, 64),
    ('ebar', '/st.png', 54, 6), ('detail', '/st.png', 150, 100),
    ('digit', '/num.png', 4, 6, 52),
    ('skill_on', '/xg5.png', 24, 24), ('skill_off', '/xg4.png', 24, 24),
    ('splash', '/log2.png', 120, 48), ('title', '/mbox_logo.png', 176, 208),
    ('ornament', '/ting.png', 120, 14), ('side_l', '/ting.png', 8, 40), ('side_r', '/ting.png', 8, 40),
]

# item icons 16x16, one per id, in one image per item group
ICON_IMAGES = [(0, '/i.PNG'), (5, '/yl2.PNG'), (7, '/gao.png'), (13, '/helm.png'), (18, '/djzb.PNG'),
               (22, '/staff01.png'), (27, '/qb.png'), (31, '/s.png'), (37, '/r1.png'), (43, '/qing.png')]
SPRITES += [('icon%d' % i, [p for s, p in ICON_IMAGES if s <= i][-1], 16, 16) for i in range(47)]

# ------------------------------------------------------------------------------------------
# Frames.  A part is (sprite, dx, dy) relative to the drawing point; a frame is a tuple of parts
# (one part: stored inline; several: stored in the frame table).  A frame-set row is a list
# of frames.
def P(s, dx=0, dy=0):
    return (s, dx, dy)


def A(s, x, y):                        # part at absolute screen position (for screen layouts)
    return (s, x - CX, y - CY)


def box(x, y, w=30, h=30, big=False):  # outline box made of 4 bars centred at (x, y)
    hb, vb = ('hbar_s', 'vbar_s') if w < 30 else ('hbar', 'vbar')
    if big:
        hb, vb = 'hbar_l', 'vbar_l'
    return (A(hb, x, y - h // 2), A(hb, x, y + h // 2), A(vb, x - w // 2, y), A(vb, x + w // 2, y))


def held(d, body='xy_body', wpn='xy_wpn', dist=9, dy=0):   # standing: body + weapon at the side
    w = P(wpn, D4[d][0] * dist, D4[d][1] * dist - 4)
    b = P(body, 0, -6 + dy)
    return (w, b) if d == 2 else (b, w)


def strike(d, dist, body='xy_body', wpn='xy_wpn'):
    """Attack frame [W, W, B, W]: the weapon is part 0, 1 and the last part, so every
    class/combo/direction rule of Unit's melee hit box (U:1188-1282) picks the weapon."""
    w = P(wpn, D4[d][0] * dist, D4[d][1] * dist - 4)
    return (w, w, P(body, 0, -6), w)


def rows4(make):                       # one row per direction
    return [make(d) for d in range(4)]


REACH = [8, 13, 16, 13]
PLAYER = (
    rows4(lambda d: [held(d)])                                           # 0-3 idle
    + rows4(lambda d: [held(d, dy=-1), held(d, dy=1)])                   # 4-7 walk
    + rows4(lambda d: [held(d, dy=-2), held(d)])                         # 8-11 hurt
    + 3 * rows4(lambda d: [strike(d, r) for r in REACH])                 # 12-23 combo 0,1,2
    + rows4(lambda d: [held(d, dist=5), held(d, dist=5, dy=1), held(d, dist=5)])  # 24-27 guard (3 frames: frame 1 is held while * is down)
    + 4 * rows4(lambda d: [strike(d, r) for r in REACH + [18, 13]])      # 28-43 skills 0-3 / 5-8
    + 2 * rows4(lambda d: [held(d, dist=12), held(d, dist=6, dy=2)])     # 44-51 skill 4, mining
    + [[(P('xy_dead', 0, 1),), (P('xy_dead', 0, 2),), (P('xy_dead', 0, 2),)]]  # 52 death (B: row 48); frame 0 shows during the message
    + [[(P('face_xy', -58, 46),)]] * 2                                   # 53 digit 1, 54 digit 0 portrait
)
VILLAGER = rows4(lambda d: [(P('npc_body', 0, -6), P('npc_hat', D4[d][0] * 5, D4[d][1] * 5 - 16))]) \
    + [[(P('face_npc', 58, 46),)]] * 2                                   # 4/5 portraits digit 1/0


def foe(body, wpn, dead, icon, face):  # 23 rows of a hostile unit (types 1, 3)
    return (rows4(lambda d: [held(d, body, wpn, 7, 2), held(d, body, wpn, 7, 3)])      # 0-3 idle
            + rows4(lambda d: [held(d, body, wpn, 8, 1), held(d, body, wpn, 8, 3)])  # 4-7 walk
            + rows4(lambda d: [held(d, body, wpn, 4, 0), held(d, body, wpn, 6, 2)])  # 8-11 hurt
            + rows4(lambda d: [strike(d, r, body, wpn) for r in (4, 6, 8, 10, 12, 12, 10, 8)])  # 12-15
            + rows4(lambda d: [held(d, body, wpn, 4, 2), held(d, body, wpn, 4, 3)])  # 16-19 guard
            + [[held(0, body, wpn, 7, 2), (P(dead, 0, 2),), (P(dead, 0, 3),), (P(dead, 0, 3),)]]  # 20 death
            + [[(A(icon, 116, 8),)]]                                     # 21 icon next to the enemy bar
            + [[(P(face, 58, 46),)]])                                    # 22 portrait


def fly(rows, s, hit, impact_row):     # effect: moving rows + impact row(s)
    r = [[(P(s, 0, -6),), (P(s, 0, -7),)] for _ in range(rows)]
    r[impact_row] = [(P(hit, 0, -6),), (P(s, 0, -6),), (P(hit, 0, -6),)]
    return r


ICON = lambda i: (P('icon%d' % i),)
# Global frame sets: (packed int, rows).  packed = halfH<<24 | halfW<<16 | speed<<10 | type<<4 | delay
FRAME_SETS = [
    (0x06061002, PLAYER),                                                # 0 player (slot 0; 13-15 below)
    (0x00000001, [[(P('spark%d' % i),) for i in (1, 2, 3, 4)]]),          # 1 hit spark
    (0x04041801, fly(5, 'bolt', 'boom', 4)),                             # 2 projectile, type 0
    (0x0C0C0011, [[(P('burst1'),), (P('burst2'),), (P('burst1'),)]] * 4
     + [[(P('burst2'),), (P('burst1'),)]]),                              # 3 burst, type 1
    (0x04041431, fly(9, 'orb', 'orb_hit', 8)),                           # 4 radial, type 3 (8 dirs)
    (0x04041451, fly(12, 'fan', 'fan_hit', 4)),                          # 5 fan, type 5 (12 dirs)
    (0x00000002, [[(P('excl', 0, -30),)], [(P('ques', 0, -30),)]]),      # 6 quest marker ! / ?
    (0x00000002, [[ICON(i)] for i in range(43)]),                        # 7 ground items, row = id
    (0x0A0800C3, VILLAGER),                                              # 8 villager, type 12
    (0x07070812, foe('wolf_body', 'claw', 'wolf_dead', 'wolf_icon', 'face_wolf')),     # 9 wolf, type 1
    (0x07070832, foe('bandit', 'bow', 'bandit_dead', 'bandit_icon', 'face_bandit')),  # 10 archer, type 3
    (0x00000000, [[(P('tree', 0, -4),)]]),                               # 11 tree: solid tall object
    (0x00000020, [[(P('tallgrass', 0, 4),)]]),                           # 12 tall grass: walk-through
]
dress = lambda rows, **to: [[tuple((to.get(s, s), x, y) for s, x, y in f) for f in r] for r in rows]
FRAME_SETS += [(0x06061002, dress(PLAYER, xy_body='xy_armour')),                     # 13 player in armour
               (0x06061002, dress(PLAYER, xy_wpn='xy_ji')),                          # 14 class-B weapon
               (0x06061002, dress(PLAYER, xy_body='xy_armour', xy_wpn='xy_ji'))]     # 15 both

# ------------------------------------------------------------------------------------------
# Sprite vectors loadSprites(0..12): lists of frames.
def ring(n, f, cx, cy, r):
    """Menu wheel frame f: n dots on a circle + highlight; item c rests at frame 4+2c,
    frames 0-3 open the wheel, odd frames are half steps, frame 4+2n wraps to item 0."""
    rr, pos = (r * (f + 1) // 4, 0) if f < 4 else (r, (f - 4) / 2)
    at = lambda a, s: A(s, cx + round(rr * sin(2 * pi * a / n)), cy - round(rr * cos(2 * pi * a / n)))
    return tuple(at(i, 'wheel_dot') for i in range(n)) + (at(pos, 'wheel_hi'),)


TITLE_WHEEL = [ring(6, f, 88, 132, 40) for f in range(17)]
# help screen draws frame 1 part 0 (up) / part 3 (down) at (89, 207) / (87, 207)
TITLE_WHEEL[1] = (P('arrow_u', 0, -196),) + TITLE_WHEEL[1][1:3] + (P('arrow_d', 0, -8),) + TITLE_WHEEL[1][4:]

SLOT = [(52 + 36 * (i % 3), 60 + 36 * (i // 3)) for i in range(9)]       # skill wheel (HUD frame 1)
QUICK = [(118, 194), (136, 194)]                                         # quick items on keys 1 / 3
KEYS = [(156, 194), (170, 194)]                                          # skills on keys 7 / 9
UI = ([(A('hud', 88, 194),),                                             # 0 HUD bar
       tuple(A('cell', x, y) for x, y in SLOT)
       + sum(((A('skill_on', x, y), A('skill_off', x, y)) for x, y in SLOT), ())]  # 1 (27 parts)
      + [(A('icon%d' % (i // 2), *QUICK[i % 2]),) for i in range(10)]   # 2-11 quick-slot icons 0..4
      + [(A('skill_on', *KEYS[i % 2]), A('skill_on', *KEYS[i % 2])) for i in range(18)]  # 12-29
      + [(P('dot'),), box(0 + CX, 0 + CY, 30, 30), (A('star', 8, 186),),  # 30 -, 31 cursor, 32 points
         (P('panel'),), (A('ebar', 148, 7),), (P('menubg', 30, 8),),     # 33 panel, 34 enemy bar, 35
         (P('arrow_r'), P('arrow_l')), (P('digit', 2, 3),),              # 36 arrows, 37 digit glyph
         (P('button'), P('ok_mark'), P('back_mark'))])                   # 38 soft keys

ATTR = [(P('panel'),)] + [box(88, 113 + 21 * i, 164, 20, big=True) for i in range(4)]
SKILL_POS = [(40 + 48 * (i % 3), 64 + 40 * (i // 3)) for i in range(9)]
SKILLS = [(P('panel'),)] + [(A('skill_off', x, y), A('skill_on', x, y), A('hbar', x, y + 16))
                            for x, y in SKILL_POS]                       # parts: off, on, cursor bar
EQ_POS = [(24 + 32 * i, 40) for i in range(5)] + [(170, 204)] \
    + [(24 + 32 * (i % 5), 78 + 26 * (i // 5)) for i in range(15)]       # 5 slots, spare, 15 bag
EQUIP = ([tuple(A('cell', x, y) for x, y in EQ_POS)]
         + [box(x, y, 26, 26) for x, y in EQ_POS[:5]] + [box(x, y, 26, 26) for x, y in EQ_POS[6:]]
         + [ICON(i) for i in range(13, 43)] + [(A('dlgbox', 88, 172),)])  # 21-50 icons, 51 box
IT_POS = [(24 + 32 * (i % 5), 46 + 26 * (i // 5)) for i in range(20)]
ITEMS_V = ([tuple(A('cell', x, y) for x, y in IT_POS)] + [box(x, y, 26, 26) for x, y in IT_POS]
           + [(P('dot'),)] + [ICON(i) for i in range(47)])               # 22-68 icons of ids 0..46
QUEST_V = [(P('panel'),), (A('detail', 88, 120),), (P('mark', -6, 7),)]
SYSTEM_V = [(P('panel'), A('sysbar', 118, 30 + 24 * i)) for i in range(7)]
GAME_WHEEL = [ring(5, f, 88, 96, 44) for f in range(15)]
PORTRAITS = [(P('face_npc', 58, 46),)] * 3 + [(P('face_xy', -58, 46),), (P('face_xl', 58, 46),)]
OVERLAY = [(A('side_r', 172, 150),), (A('side_l', 4, 150),), (A('ornament', 88, 18),)]

VECTORS = [
    [(P('splash'),)], [(P('title'),)], TITLE_WHEEL, UI, ATTR, SKILLS, EQUIP, ITEMS_V,
    QUEST_V, SYSTEM_V, GAME_WHEEL, PORTRAITS, OVERLAY,
]

# ------------------------------------------------------------------------------------------
# Texts.  textTable (GC) — lines separated by '\n', no empty lines, no '%' at a string end.
TEXTS = [  # texts[] = textTable[8]
    '等级', '经验', '属性点', '力量', '防御', '体质', '内功', '攻击力', '防御力', '生命上限',
    '内力上限', '技能点', '任务日志', '已完成',
    '继续游戏', '保存游戏', '重新开始', '声音', '游戏帮助', '关于游戏', '返回标题',   # 14-20
    '破军', '横扫', '霸王斩', '旋风', '举鼎', '连环', '烈火', '天崩', '无双',          # 21-29 skills
    '技能点不足', '无', '无', '装备此物品？', '无', '卸下此装备？', '包裹已满，无法卸下',
    '放入快捷栏', '清空快捷栏？', '西楚霸王',                                          # 30-39
    '天色渐晚', '荒野', '亡秦必楚', '请先学习前置技能',                                  # 40-43
]
TEXT_TABLE = [
    '继续游戏\n新游戏\n声音设置\n游戏帮助\n关于游戏\n退出游戏',                           # 0
    '人物属性\n物品装备\n任务日志\n武学技能\n系统设置',                                  # 1
    '方向键：行走\n5或确定：攻击\n*：防御\n1、3：快捷物品\n7、9：施放技能\n#：技能快捷栏\n'
    '4：人物属性\n6：武学技能\n左软键：游戏菜单\n右软键：返回\n走近村民即可交谈\n'
    '走入门口前往别处\n击败敌人获得经验\n升级获得属性点\n和技能点\n铁匠处可冶炼打造\n'
    '带上铁镐方可挖矿\n石碑处可以存档',                                               # 2 help
    '#西楚霸王\n秦末，项羽随叔父项梁避居吴中，习得万人敌之术。\n#操作\n请参阅游戏帮助。\n'
    '#制作\njdev 小组\n#版本\n1.0',                                                     # 3 about
    '载入中%0秒\n请稍候\n没有存档，开始新游戏\n重新开始失败',                               # 4
    '确定\n返回',                                                                        # 5
    '是否载入游戏？',                                                                    # 6
    '退出前是否保存游戏？',                                                              # 7
    '\n'.join(TEXTS),                                                                     # 8
    '你被击倒了，损失了部分经验。',                                                       # 9
    '铁锭\n铜锭\n精钢',                                                                  # 10 -> 10,11,12
    '铁剑\n铜剑\n精钢剑\n太阿剑',                                                        # 11 -> 22,23,24,26
    '铁戟\n铜戟\n长戟\n霸王戟',                                                          # 12 -> 27..30
    '铁靴\n铜靴\n追风靴',                                                                # 13 -> 34,35,36
    '护身符\n虎符\n铁环\n龙纹佩',                                                        # 14 -> 39..42
    '锻戟\n铸剑\n冶炼\n制靴\n饰品',                                                      # 15 wheel names
    '秦二世元年，\n天下苦秦久矣。\n楚将项燕之孙项籍，\n字羽，随叔父项梁\n避仇于吴中。\n'
    '少年项羽力能扛鼎，\n才气过人……',                                                   # 16 intro scroll
    '叔父，秦兵又来征民夫了。\n籍儿，大丈夫当审时度势。\n彼可取而代也！\n休得胡言，小心灭族！\n'
    '侄儿知错，但志向不改。\n先去村中历练一番吧。\n学成万人敌，再图大业。',               # 17 intro speeches
    '项羽辞别乡里，\n随叔父起兵江东。\n八千子弟渡江而西，\n西楚霸王的传奇，\n从此开始……\n全剧终',  # 18
]

# ------------------------------------------------------------------------------------------
# Tables loadTable(0..3).  Field descriptors are derived by the packer (string / whole int).
ITEM_FIELDS = ['名称', '类型', '体质', '内功', '力量', '防御', '价格', '生命', '内力', '防御力', '商店']
def item(name, kind=0, con=0, spi=0, st=0, df=0, price=0, hp=0, mp=0, dr=0, shop=0):
    return (name, kind, con, spi, st, df, price, hp, mp, dr, shop)


ITEMS = [
    item('止血散', price=20, hp=40, shop=1), item('金创药', price=50, hp=100, shop=1),         # 0 1
    item('还魂丹', price=120, hp=150, mp=50, shop=1), item('回气丹', price=30, mp=30, shop=1),  # 2 3
    item('大补丸', price=80, mp=80, shop=1),                                                 # 4
    item('虎骨酒', con=2, price=300, shop=1), item('灵芝草', spi=2, price=300),               # 5 6 boosters
    item('铁镐', price=100, shop=1), item('铁矿石', price=30, shop=1), item('铜矿石', price=40, shop=1),
    item('铁锭', price=80), item('铜锭', price=100), item('精钢', price=150),                 # 10-12
    item('布巾', 1, df=1, price=60, shop=1), item('皮盔', 1, df=2, price=120, shop=1),         # 13- type 1
    item('铁盔', 1, df=3, price=200), item('铜盔', 1, st=1, df=4, price=300),
    item('霸王盔', 1, st=2, df=6, price=600),
    item('布衣', 2, df=2, dr=1, price=80, shop=1), item('皮甲', 2, df=3, dr=2, price=160, shop=1), # 18- type 2
    item('铁甲', 2, df=5, dr=3, price=320), item('乌金甲', 2, df=8, dr=5, price=640),
    item('铁剑', 3, st=3, price=100, shop=1), item('铜剑', 3, st=5, price=180),                # 22- type 3
    item('精钢剑', 3, st=8, price=300), item('青锋剑', 3, st=11, price=450),
    item('太阿剑', 3, st=15, price=700),
    item('铁戟', 4, st=4, price=120, shop=1), item('铜戟', 4, st=6, price=200),                # 27- type 4
    item('长戟', 4, st=5, price=150), item('霸王戟', 4, st=18, price=800),                     # 29 = start
    item('草鞋', 5, df=1, price=40, shop=1), item('布靴', 5, df=1, dr=1, price=80),            # 31- type 5
    item('皮靴', 5, df=2, dr=1, price=140), item('铁靴', 5, df=3, dr=2, price=220),
    item('铜靴', 5, df=4, dr=2, price=300), item('追风靴', 5, df=5, dr=4, price=500),
    item('玉佩', 6, dr=1, price=80, shop=1), item('铜环', 6, st=1, dr=1, price=120),           # 37- type 6
    item('护身符', 6, df=1, dr=2, price=160), item('虎符', 6, st=2, dr=2, price=260),
    item('铁环', 6, st=2, df=2, dr=2, price=360), item('龙纹佩', 6, st=4, df=3, dr=4, price=600),
    item('狼牙', 10), item('玉玦上', 10), item('玉玦下', 10), item('家书', 10),                 # 43-46 quest
]

RECIPE_FIELDS = ['成品', '材料一', '数量一', '材料二', '数量二', '材料三', '数量三']
def recipe(product, *mats):            # mats: (id, amount) pairs; unused pairs are (0, 0)
    mats = list(mats) + [(0, 0)] * (3 - len(mats))
    return (product,) + sum(mats, ())


RECIPES = [
    recipe(10, (8, 2)), recipe(11, (9, 2)), recipe(12, (8, 1), (9, 1)),
    recipe(22, (10, 1)), recipe(23, (11, 1)), recipe(24, (12, 1), (10, 1)), recipe(26, (12, 2), (11, 1)),
    recipe(27, (10, 2)), recipe(28, (11, 2)), recipe(29, (10, 1), (11, 1)), recipe(30, (12, 3), (10, 2)),
    recipe(34, (10, 1)), recipe(35, (11, 1)), recipe(36, (12, 2)),
    recipe(39, (10, 1), (11, 1)), recipe(40, (11, 2)), recipe(41, (10, 2)), recipe(42, (12, 2), (11, 1)),
]

UNIT_FIELDS = ['名称', '力量', '防御', '体质', '内功', '警戒', '备用', '掉落']
# row = unit type: name, str, def, con, spirit, aggro range (tiles), unused, drop chance (of 50)
UNITS = [('项羽', 10, 5, 10, 5, 0, 0, 0)] \
    + [(n, 5, 2, 6, 2, 4, 0, 20) for n in ['恶狼', '野猪', '山贼', '流寇', '秦兵', '秦将', '弓手',
                                           '妖兵', '鬼卒', '石像', '木人']] \
    + [(n, 1, 1, 1, 1, 0, 0, 0) for n in ['村民', '行人', '游人', '鱼', '鸟']]          # 12-16 neutral

QUEST_FIELDS = ['名称', '描述']
QUESTS = [('猎杀狼王', '村东荒野有狼王伤人，猎户请你除掉它，再回村中复命。'),
          ('寻回玉玦', '妇人的家传玉玦落在荒野的木箱里，替她找回那一对玉玦。')] \
    + [('传闻%d' % i, '尚无消息。') for i in range(2, 13)]

TABLES = [  # loadTable index: 0 items, 1 recipes, 2 unit stats, 3 quests
    (ITEM_FIELDS, 1, ITEMS), (RECIPE_FIELDS, 0, RECIPES), (UNIT_FIELDS, 1, UNITS), (QUEST_FIELDS, 2, QUESTS),
]  # (field names, number of leading string fields, rows)

# ------------------------------------------------------------------------------------------
# Script words (shared/DATA.md §3): trig<<28 | alt<<27 | req<<24 | op<<20 | operands.
def W(op, arg=0):
    return op << 20 | arg


def on(trig, req, *ops, alt=0):        # attach trigger and requirement to a run of words
    return [trig << 28 | alt << 27 | req << 24 | o for o in ops]


say = lambda text: W(0, text << 10)                                  # dialog lines[text]
go = lambda m, x, y, d: W(1, m << 12 | x << 7 | y << 2 | d)          # teleport
timer = lambda ticks: W(2, ticks)                                    # -> trigger 8
flag = lambda m, i, v: W(3, m << 12 | i << 4 | v)                    # mapFlags[m][i] = v
SHOP, SMITH, MINE = W(4, 0), W(4, 1), W(4, 2)
show = lambda base=0, lvl=0, d=0: W(5, lvl << 12 | (base + 25) << 4 | d)   # (re)stat + make visible
give = lambda item, n=0: W(6, item << 10 | (n + 500))                # items / money / quests
BAG = lambda i: 90 + i                                               # op6 item codes
QSTART, QDONE = (lambda q: 50 + q), (lambda q: 70 + q)
MARK, MONEY, COUNTER0 = 150, 1000, 151
attr = lambda kind, n: W(7, kind << 14 | n)                          # 0 attr pts, 1 skill pts, 2 exp*1000
hide = lambda m, v, i: W(8, m << 10 | v << 5 | i)                    # flag := v, hide objects i
SAVE = W(9)
switch = lambda bit, v: W(10, bit << 1 | v)
check = lambda item, n: W(11, item << 8 | n)                         # -> trigger 9 / 10
ask = lambda text, item=0, n=0: W(12, text << 14 | item << 8 | n)    # -> trigger 11, req choice+2
warp = lambda x, y: W(13, x << 10 | y << 4)                          # player to tile (x, y)
walk = lambda x, y, mode=0, p=0: W(14, x << 15 | y << 10 | mode << 7 | p)
caption = lambda p: walk(0, 0, 2, p)                                 # texts[40+p] for 2 s
ENDING = walk(0, 0, 3, 0)                                            # scroll textTable[18], title

GLOBAL_SCRIPT = on(0, 0, go(0, 4, 6, 0))       # new game -> village, tile (4,6), facing down

# ------------------------------------------------------------------------------------------
# Maps.  Cell = tile | tall<<8 | unit<<14 | script<<22 (layout bytes / masks below).
# Doors are walkable edge cells, three in a row sharing one script: a frameless object's touch box
# is only +-4 x +-12 px around its cell centre (U:545), unreachable inside a solid cell.
LAYOUT = [0, 0, 8, 14, 22, 0, 24, 0, 24, 0, 24, 24]
MASKS = [0xFF, 0x3F, 0xFF, 0x1F, 0]
TILES = [('grass', 0), ('wall', 15), ('water', 15), ('rock', 15), ('fence', 3),   # 1-5
         ('path', 0), ('stone', 0), ('ore', 0), ('chest', 0)]                     # 6-9 walkable
TALL = [1, 11, 12]                     # spriteTable[0]: 0 hit spark, tall 2 = tree, 3 = tall grass
UNIT_SETS = [0, 13, 13, 13, 13, 14, 15, 15, 15, 15] + [2, 3, 2, 4, 3, 5, 2, 3, 3, 2, 6, 7, 8, 9, 10]  # spriteTable[1]
VILLAGER_U, WOLF_U, ARCHER_U = 23, 24, 25                            # cell unit field
# grid characters -> (tile, tall); object letters are added per map
GROUND = {'#': (2, 0), '.': (1, 0), '~': (3, 0), '^': (4, 0), '=': (5, 0), '+': (6, 0),
          'o': (7, 0), 'R': (8, 0), 'C': (9, 0), 'T': (1, 2), '"': (1, 3)}
NPC_SHOW = on(1, 0, show(lvl=1))        # framed NPCs start hidden: show them on every entry

# --- map 0: village -------------------------------------------------------------------------
DOOR0, TALKER, ASKER, HUNTER, SHOPKEEPER, SMITH_I, SAVESTONE, WOMAN, CHILD = range(1, 10)
VILLAGE = dict(
    name='吴中村',                      # map id 0 (music follows the id: /1.mid)
    grid=['##########',
          '#T..===.T#',
          '#.a.b.c..#',
          '#........#',
          '#.d....e.+',
          '#........+',
          '#........+',
          '#.f.....\"#',
          '#~.\".h.o.#',
          '##########'],
    objects={'+': ('+', 0, DOOR0), 'a': ('.', VILLAGER_U, TALKER), 'b': ('.', VILLAGER_U, ASKER),
             'c': ('.', VILLAGER_U, HUNTER), 'd': ('.', VILLAGER_U, SHOPKEEPER),
             'f': ('.', VILLAGER_U, SMITH_I), 'o': ('o', 0, SAVESTONE), 'e': ('.', VILLAGER_U, WOMAN),
             'h': ('.', VILLAGER_U, CHILD)},
    scripts={
        0: (['@1*项羽:这就是吴中村了。\n@1*项羽:先四处走走看。'],
            on(0, 0, say(0)) + on(1, 1, timer(200)) + on(8, 0, caption(0), flag(0, 0, 2))),
        DOOR0: ([], on(4, 0, go(1, 2, 5, 1))),
        TALKER: (['^0老人:你就是项家籍儿？\n@1*项羽:正是晚辈。\n^0老人:这两包药拿着。',
                  '^0老人:荒野狼多，小心。'],
                 NPC_SHOW + on(4, 1, say(0), give(BAG(0), 2), flag(0, TALKER, 2)) + on(4, 2, say(1))),
        ASKER: (['你可知楚国名将项燕？\n愿闻其详\n给点盘缠吧',
                 '^0书生:项燕是你祖父。\n^0书生:这瓶药送你。', '^0书生:拿去，省着花。'],
                NPC_SHOW + on(4, 0, ask(0)) + on(11, 2, say(1), give(BAG(1), 1))
                + on(11, 3, give(MONEY, 50), say(2))),
        HUNTER: (['^0猎户:荒野有头狼王。\n^0猎户:替我除掉它！\n@1*项羽:包在我身上。',
                  '^0猎户:好身手！\n^0猎户:这是你的酬劳。', '^0猎户:狼王还在吗？', '^0猎户:多谢少侠。'],
                 NPC_SHOW + on(1, 1, give(MARK))
                 + on(4, 1, say(0), give(QSTART(0)), flag(0, HUNTER, 2))
                 + on(4, 2, check(50, 1))                          # counter 0 (wolf kills) >= 1
                 + on(9, 2, say(1), give(QDONE(0)), give(MONEY, 200), hide(0, 2, CHILD),
                      flag(0, HUNTER, 3))
                 + on(10, 2, say(2)) + on(4, 3, say(3))),
        SHOPKEEPER: (['^0掌柜:客官看看货吧。'], NPC_SHOW + on(4, 0, say(0), SHOP)),
        SMITH_I: (['^0铁匠:打铁炼钢找我。'], NPC_SHOW + on(4, 0, say(0), SMITH)),
        SAVESTONE: (['一块古旧的石碑。', '行程已经记下。'], on(4, 0, say(0), SAVE, say(1))),
        WOMAN: (['^0妇人:家传玉玦丢了。\n^0妇人:像是落在荒野。\n@1*项羽:我替你找来。',
                 '^0妇人:正是这对玉玦！\n^0妇人:一点心意收下。', '^0妇人:玉玦找到了吗？',
                 '^0妇人:谢谢你，好人。'],
                NPC_SHOW + on(1, 1, give(MARK))
                + on(4, 1, say(0), give(QSTART(1)), flag(0, WOMAN, 2))
                + on(4, 2, check(47, 0))                           # owns items 44 and 45
                + on(9, 2, say(1), give(44, -1), give(45, -1), give(QDONE(1)), give(BAG(6), 1),
                     flag(0, WOMAN, 3))
                + on(10, 2, say(2)) + on(4, 3, say(3))),
        CHILD: (['^0小童:听说有狼王！'], on(1, 1, show(lvl=1)) + on(4, 1, say(0))),
    })

# --- map 1: field ---------------------------------------------------------------------------
DOOR1, OREROCK, WOLF, CHEST, STELE = range(1, 6)
FIELD = dict(
    name='荒野',                        # map id 1
    grid=['##########',
          '#R.....Wo#',
          '#..T.~~..#',
          '#....~~..#',
          '+.......w#',
          '+........#',
          '+T.......#',
          '#..\"....a#',
          '#C....\"..#',
          '##########'],
    objects={'+': ('+', 0, DOOR1), 'R': ('R', 0, OREROCK), 'W': ('.', WOLF_U, WOLF),
             'C': ('C', 0, CHEST), 'o': ('o', 0, STELE),
             'w': ('.', WOLF_U, 0), 'a': ('.', ARCHER_U, 0)},   # unscripted: built-in script
    scripts={
        0: (['@1*项羽:荒野狼多，须小心。', '离开荒野，回到村中。'], on(0, 0, say(0)) + on(3, 0, say(1))),
        DOOR1: ([], on(4, 0, go(0, 7, 5, 3))),
        OREROCK: ([], on(4, 0, MINE)),
        WOLF: ([], on(1, 0, show(base=2)) + on(12, 0, give(COUNTER0), timer(800)) + on(8, 0, show(base=2))),
        CHEST: (['木箱里有一对玉玦。\n箱底还有一包金创药。'],        # then walk-through: pick the potion up
                on(4, 1, say(0), give(BAG(44)), give(BAG(45)), give(1, 1), flag(1, CHEST, 2))),
        STELE: (['石碑上刻着碑文。\n参悟\n离开', '@1*项羽:楚虽三户，\n@1*项羽:亡秦必楚！',
                 '@1*项羽:叔父，起兵吧！', '@1*项羽:先做些准备。'],
                on(4, 0, ask(0))
                + on(11, 2, say(1), attr(2, 1), attr(0, 2), warp(5, 6), switch(1, 1), walk(5, 7),
                     walk(4, 7, 1), hide(1, 7, WOLF), caption(2), say(2), ENDING)
                + on(11, 3, say(3))),
    })

MAPS = [VILLAGE, FIELD]
