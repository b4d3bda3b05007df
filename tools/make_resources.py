#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources.

The art is blank: every image is a PNG of one flat colour, of the size that the layout code expects.
The texts are short plain labels and messages. Run it again after changing a table here.
"""
import os
import random
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(width, height, rgb, cell=0, margin=0):
    """One flat colour; with a cell size, each cell x cell square keeps a transparent margin."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''
    for y in range(height):
        rows += b'\0'
        for x in range(width):
            inside = not cell or margin <= x % cell < cell - margin and margin <= y % cell < cell - margin
            rows += bytes(rgb) + (b'\xff' if inside else b'\0')
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# Fonts: no bitmap font, six system fonts (size bits, style bits, face bits, colour).
# Size bit 0 small, bit 1 medium; style bit 1 bold; face bit 0 system. All white: text is drawn on black.
SMALL, MEDIUM, BOLD, SYSTEM, WHITE = 1, 2, 2, 1, 0xFFFFFF
FONTS = [(MEDIUM, BOLD), (MEDIUM, BOLD), (SMALL, 0), (MEDIUM, 0), (MEDIUM, BOLD), (SMALL, 0)]

# Image sizes (width, height) and colours by id. Ids not listed are 16x16.
GEM_COLOURS = {67: (220, 30, 30), 68: (240, 140, 20), 69: (240, 220, 30), 66: (40, 190, 60),
               70: (40, 200, 220), 71: (40, 80, 230), 72: (150, 50, 210), 73: (240, 110, 190),
               16: (235, 235, 235)}
SIZES = {
    0: (24, 24), 1: (24, 24), 2: (24, 24), 3: (24, 24),  # menu creature bodies
    6: (18, 72),      # sparkle sheet, 4 frames stacked
    7: (22, 24),      # eye whites of the menu creatures, exit-menu variant
    9: (8, 24),       # label bar, middle tile
    11: (24, 12), 12: (24, 12),  # level browser down / up arrows, 2 frames side by side
    15: (16, 16),     # solved tick
    17: (4, 4),       # pupils of the menu creatures
    18: (88, 12),     # score bubble glyphs, 11 side by side
    19: (23, 176),    # timer icon, 8 frames of 22 stacked
    22: (16, 8),      # name entry arrows, 2 frames side by side
    32: (27, 9),      # mini sparkle, 3 frames side by side
    34: (16, 16),     # life icon
    35: (36, 96),     # shard size reference: 8 frames stacked
    43: (40, 20),     # fire key icon, 2 frames side by side
    52: (60, 16), 138: (60, 16),  # bonus captions
    74: (22, 8),      # closed eyes of the menu creatures
    78: (12, 16), 79: (12, 16), 156: (12, 16), 157: (12, 16),  # gallery arrows
    82: (120, 90),    # gallery panel, also behind the unlock dialog's item name
    95: (240, 32),    # background tile
    98: (10, 16), 99: (10, 16), 135: (16, 10), 136: (16, 10),  # move arrows
    101: (20, 20), 102: (20, 20), 103: (20, 20), 104: (20, 20),  # block cursor corners
    108: (64, 64),    # locked gallery item
    109: (40, 20), 110: (40, 20), 129: (40, 20), 130: (40, 20),  # key icons, 2 frames side by side
    126: (12, 12),    # bonus marker
    127: (109, 109), 128: (109, 109),  # level shutter halves
    131: (22, 24),    # eye whites of the menu creatures, 3 frames stacked
    134: (40, 40),    # cell cursor
    140: (24, 24),    # label bar end caps, left and right half
    141: (190, 3), 142: (3, 226),  # menu frame edges
    146: (24, 16), 147: (24, 16),  # level browser arrows, 2 frames side by side
    149: (200, 40),   # menu title banner
    150: (24, 24), 151: (24, 24),  # corner decorations
}
SIZES.update({143: (222, 3), 144: (3, 222), 148: (191, 2),  # board and progress bar frame
              139: (179, 3), 145: (3, 173),  # dialog frame
              152: (240, 24), 153: (240, 24), 154: (240, 24), 155: (240, 24)})  # status strips
for gem in GEM_COLOURS:
    SIZES[gem] = (36, 72)  # gem tiles: 2 frames of 36x36 stacked
COLOURS = dict(GEM_COLOURS)
# Per colour 0..8 (the tile order): orbs, shards, clear flashes, 2x2 blocks and symbols
TILE_ORDER = [67, 68, 69, 66, 70, 71, 72, 73, 16]
PER_COLOUR = [(list(range(54, 63)), (12, 60)),  # orbs: 5 frames of 12x12 stacked
              ([35, 36, 37, 38, 39, 40, 41, 42, 44], (8, 64)),  # shards: 8 frames of 8x8 stacked
              (list(range(23, 32)), (54, 216)),  # clear flashes: 4 frames of 54x54 stacked
              (list(range(111, 120)), (72, 72)),  # 2x2 blocks
              ([120, 121, 122, 123, 124, 125, 132, 133, 137], (10, 10))]  # symbols
for ids, size in PER_COLOUR:
    for colour, image in enumerate(ids):
        SIZES[image] = size
        COLOURS[image] = GEM_COLOURS[TILE_ORDER[colour]]
MARGINS = dict((gem, (36, 5)) for gem in GEM_COLOURS)
MARGINS.update((block, (72, 5)) for block in range(111, 120))
for icon in range(83, 88):
    SIZES[icon] = (24, 24)  # endless mode icons
COLOURS.update({17: (0, 0, 0), 74: (60, 60, 60), 131: (255, 255, 255), 7: (255, 200, 200),
                127: (0, 0, 160), 128: (0, 0, 160), 95: (20, 20, 60)})

# Texts: 0..9 common, 10..158 the English file
COMMON = ['/e', 'English', '', '', '', '', '', '', '', '']
TEXTS = {
    11: 'Level complete!', 12: 'No more moves!', 13: 'New board', 14: 'Life lost', 15: 'Lives left:',
    16: 'Game over', 17: 'Level score', 18: 'Get ready!', 21: 'Solved!', 22: 'Well done!',
    23: 'You unlocked:', 24: 'Really quit?',
    25: 'A saved game exists. Start a new game instead?',
    26: 'Reset all progress? The game starts again as on its first run.',
    28: 'Enable sound?',
    29: 'Play', 30: 'Gallery', 31: 'High scores', 32: 'Continue', 33: 'Options', 34: 'More', 35: 'Exit',
    36: 'Normal', 37: 'Puzzle', 38: 'Expert', 39: 'Endless', 40: 'Continue', 41: 'New game',
    42: 'Yes', 43: 'No',
    44: 'Menu', 45: 'Back', 46: 'Hint', 47: 'Levels', 51: 'Levels', 52: 'Yes', 53: 'No', 55: 'OK',
    56: 'Sound', 57: 'On', 58: 'Off', 59: 'Language', 63: 'Vibration', 64: 'Off', 65: 'On',
    66: 'Hints', 67: 'On', 68: 'Off', 69: 'Reset progress',
    70: 'Shift rows and columns to line up three or more gems. Reach each level\'s goal.',
    71: 'Slide rows and columns until the board matches the picture.',
    72: 'The normal game, started five levels higher.',
    73: 'No level goals: play as long as there is a move.',
    74: 'Tutorial', 75: 'Instructions', 76: 'Credits', 77: 'About',
    78: 'High scores', 80: 'Enter your name', 81: 'Instructions', 82: 'About',
    83: 'Gems, a puzzle game.\nShift rows and columns of the board to match gems.',
    84: 'Unlocked:', 85: 'Remaining:', 136: 'Message',
    123: 'Tutorial', 124: 'Slide the column down.', 126: 'Fire picks a row: slide it left.',
    128: 'Well done!', 129: 'Tutorial complete', 130: 'You know the moves now.', 137: 'Press fire to finish.',
    131: 'A frozen gem', 132: 'stops its row and column.', 133: 'Match it to free them.',
    135: 'A big gem', 138: 'moves with its two lines.', 134: 'Match its colour to burst it.', 139: 'Press fire',
    146: 'Welcome! Shift the rows and columns so that three or more gems of one colour touch: they '
         'burst and score.',
    147: 'You have played through every level. The game goes on: keep scoring!',
    143: 'Gems\n\nA puzzle game\n\nThanks for playing!',
    145: 'Move the cursor with the arrow keys. Press fire to pick a row or a column, then slide it '
         'with the arrows. Three or more gems of one colour in a line burst and score; the gems above '
         'fall and new ones drop in. Frozen gems cannot be moved until they burst. Reach the goal of '
         'each level to go on. When no move is left, a life is lost and a new board comes in.',
    152: 'Slide rows and columns until the board matches the small picture below it. Solve three '
         'puzzles of a pack to open the next pack.',
    156: 'Puzzle solved! Fire opens the next one.', 157: 'Solved', 158: 'You have solved this puzzle before.',
}
GEMS = ['Ruby', 'Amber', 'Topaz', 'Emerald', 'Aquamarine', 'Sapphire', 'Amethyst', 'Rose quartz',
        'Diamond', 'Pearl', 'Opal', 'Garnet', 'Onyx', 'Jade', 'Quartz', 'Jasper', 'Agate', 'Zircon']
for n, name in enumerate(GEMS):
    TEXTS[87 + n] = name
    TEXTS[105 + n] = 'The ' + name.lower() + ', found on the way through the levels.'


def midi(notes):
    track = b''
    for note in notes:
        track += bytes([0, 0x90, note, 80, 96, 0x80, note, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def modified_utf(chars):
    data = b''
    for c in chars:
        if 0 < c < 0x80:
            data += bytes([c])
        elif c < 0x800:
            data += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            data += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack('>H', len(data)) + data


def slide(board, line, forward, row):
    """Rotates a row (or a column) of a board of 36 colours by one cell, as the game does."""
    cells = [line * 6 + i for i in range(6)] if row else [i * 6 + line for i in range(6)]
    values = [board[c] for c in cells]
    values = values[-1:] + values[:-1] if forward else values[1:] + values[:1]
    for c, v in zip(cells, values):
        board[c] = v


def masks(board):
    """Eight colour layers of three 16-bit chars each: bits 0-15, 16-31 and 32-35 of the cell mask."""
    chars = []
    for colour in range(8):
        mask = sum(1 << cell for cell in range(36) if board[cell] == colour)
        chars += [mask & 0xFFFF, mask >> 16 & 0xFFFF, mask >> 32]
    return chars


def puzzles():
    """20 packs of 5 puzzles: a start board, the target made from it by a few slides, no 2x2 block."""
    rng = random.Random(7)
    packs = []
    for pack in range(20):
        chars = []
        for puzzle in range(5):
            colours = 3 + min(pack // 4, 4)
            start = [rng.randrange(colours) for _ in range(36)]
            target = list(start)
            while target == start:
                for _ in range(1 + pack // 5 + puzzle // 2):
                    slide(target, rng.randrange(6), rng.random() < 0.5, rng.random() < 0.5)
            chars += masks(start) + masks(target) + [0xFFFF, 0xFFFF]
        packs.append(modified_utf(chars))
    return struct.pack('>h', len(packs)) + b''.join(packs)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('f', bytes([0, len(FONTS)]) + b''.join(
        bytes([size, style, SYSTEM]) + struct.pack('>i', WHITE) for size, style in FONTS))
    images = b''
    for i in range(159):
        width, height = SIZES.get(i, (16, 16))
        colour = COLOURS.get(i, ((i * 67) % 200 + 40, (i * 131) % 200 + 40, (i * 29) % 200 + 40))
        # gems and blocks leave a margin, so that the row and column cursor shows between them
        data = png(width, height, colour, *MARGINS.get(i, (0, 0)))
        images += struct.pack('>iHi', -1, len(data), -1) + data
    write('i', images)
    write('t', b''.join(utf(t) for t in COMMON))
    write('e', b''.join(utf(TEXTS.get(i, '')) for i in range(10, 159)))
    sounds = [midi([60, 64, 67, 72, 67, 64]), midi([57, 60, 64, 69, 64, 60, 62, 65])]
    data = bytes([len(sounds)]) + struct.pack('>H', 0)
    for sound_id, sound in enumerate(sounds):
        data += struct.pack('>iBBB', -1, 1, 0, 0) + bytes([sound_id]) + struct.pack('>H', len(sound)) + sound
    write('s', data)
    write('l.png', png(120, 120, (90, 20, 120)))
    write('mb', puzzles())


main()
