#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (the jar root) in the plainest
form the loaders read: blank one-colour images, silent sounds, and data tables with the fewest rows
that start the game and play stages 0 to 4, each with the player and one enemy, to their clears
(the bonus game after stage 1), then the last stage (5), whose boss's defeat leads to the ending.
Run: python3 tools/make-data.py

Numbers are big-endian. A short[][] table is a row count, then per row its length and values; a
short[] table is a length and values.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
RGB = b'\x80\x80\x80'
# A palette record: colour count, the colours, and the CRC of a PLTE chunk holding them. The game
# copies it over the PLTE data of an image, so every record equals the images' own PLTE.
PALETTE = b'\x01' + RGB + struct.pack('>I', zlib.crc32(b'PLTE' + RGB))
# An animation script: damage 10, frame 0 for 4 ticks, stop; where the code resumes a stopped
# script (timer set to 0), it jumps back to the stop.
ANIM = [0x1011, 10, 0, 4, 0x1002, 0, 0x1000, 2]
# An enemy's attack: damage 10, then 7 times a step of 10 forward and frame 512 (its attack box in
# front) for 1 tick: a lunge of 70 that reaches the player from where the AI attacks; stop as above.
LUNGE = [0x1011, 10] + [0x1005, 10, 512, 1] * 7 + [0x1002, 0, 0x1000, 15]
# A wave: enemy type 2 (34 = 2 + 32: its death opens the area exit) at x 200, y 150, which drops
# item 36 (food) half the time; right scroll limit past the stage end; left scroll limit 0.
WAVE = [34, 0, 1, 0, 36, 200, 150, 0, 69, 0, 0, 0, 0, 30000, 0, 0, 71, 0, 0, 0, 0, 0, 0, 0]
# The last stage's wave: boss type 11 (AI state 6, then its defeat runs event 21), no drop.
BOSS = [11, 0, 1, 0, 0] + WAVE[5:]


def stage(x):
    """A stage's wave rows: the wave with its enemy at stage x; the next area, whose event 23 is
    the stage clear; the end of the stage's rows."""
    return [WAVE[:5] + [x] + WAVE[6:], [67, 0, 0, 0, 0, 0, 0, 0], [64, 0, 0, 0, 0, 0, 0, 0]]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb=RGB):
    """A blank w x h 8-bit indexed PNG whose one-colour PLTE comes right after IHDR."""
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb) + chunk(b'IDAT', zlib.compress(b'\0' * (h * (w + 1))))
            + chunk(b'IEND', b''))


def flat(values):
    return struct.pack('>H%dh' % len(values), len(values), *values)


def table(rows):
    return struct.pack('>H', len(rows)) + b''.join(flat(row) for row in rows)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


for name in ['logo.png', 'logo/logo0.png', 'logo/logo1.png', 'logo/logo2.png']:
    write(name, png(64, 64))
for key in '1397SP':
    write('key%s.png' % key, png(16, 16))

# Images 0..750 as one stream cut into 51200-byte files /0.dat, /1.dat, ...: a 3166-byte index
# (data start 3166, entry counts 751 and 0, then the 752 entry offsets from the data start), then
# the images.
# Image 220 is the menu banner. Image 460 is the play field's background: black, 240 wide and 198
# high (the field below the 42-pixel HUD strip), so that each frame covers the one before.
images = [png(176, 104) if i == 220 else png(240, 198, b'\0\0\0') if i == 460 else png(16, 16)
          for i in range(751)]
offsets = [0]
for image in images:
    offsets.append(offsets[-1] + len(image))
stream = (struct.pack('>HH6xHHH14x752I', 3166, 0, 751, 0, 0, *offsets).ljust(3166, b'\0')
          + b''.join(images))
for start in range(0, len(stream), 51200):
    write('%d.dat' % (start // 51200), stream[start:start + 51200])

# /8.dat: a count and five offsets counted from byte 22 (palettes start and end, tables start and
# end, end), the 26 palettes, then the 16 tables in the order the loader reads them.
tables = (table([[0, -8, -16]])                           # layout of frame 512 (the enemy's lunge)
          + table([]) * 3                                 # layouts of frames 1024..2559: none used
          + table([[272]] * 8)                            # image lists of scenes 0-5 (stages 0-5),
                                                          # 6 (map) and 7 (bonus game): the
                                                          # background, imageIds[272] = image 460
          + table([[4]] + [[]] * 8 + [[4]])               # AI states of enemy types 2 and 11: attack
          + table(stage(200) + stage(916) + stage(744)    # stages 0-4, each enemy at x 200 of the
                  + stage(200) + stage(200)               # first view (stage 1 opens scrolled by
                                                          # the width 956 less 240, stage 2 by 544);
                  + [BOSS, [64, 0, 0, 0, 0, 0, 0, 0]])    # stage 5: the boss, the section's end
          + table([[0, -16, 8, 16, -16, -16, 12, 8]])     # geometry of frame 512: frame 0's, but the
                                                          # attack box in front (an enemy's x is
                                                          # mirrored the other way from the player's)
          + table([])                                     # geometry of frames 1536..2047: none used
          + table([[144]] + [[147]] * 3 + [[6, 132]]      # events 0: load stage 0; 1-3: load the
                  + [[132]] * 16 + [[133]] + [[132]]      # stage; 4 (stage 0 start): text line 6,
                  + [[133]] + [[132]] + [[140]]           # then play; 5-20, 22, 24: play; 21 (boss
                  + [[239]] * 3 + [[140]])                # of stage 5 defeated), 23 (after an area
                                                          # exit): stage clear; 25 (after stage 5's
                                                          # tally), 29 (stage 5's time up): final
                                                          # tally; 26-28 (endings): end card
          + table([])                                     # extra waves: none
          + table([[20]])                                 # enemy HP of style 0 (the boss's too)
          + flat([100])                                   # read by nothing (kill scores are in the code)
          + flat([10] * 93)                               # score for a hit, per player animation
          + flat([93] * 30)                               # animation of object/item types 24..53
          + table([ANIM] * 3 + [LUNGE] * 2                # animations 93..446; 96 and 97 are
                  + [ANIM] * 349))                        # the attacks of enemy type 2
palettes = PALETTE * 26
ends = [0, len(palettes), len(palettes), len(palettes) + len(tables), len(palettes) + len(tables)]
write('8.dat', struct.pack('>H5I', 4, *ends) + palettes + tables)
write('e_palette.bin', PALETTE * 7)

# One section per player type 0..4: frame 0 shows image 0, its body and attack boxes, and the
# player's animations 0..92. The on-foot attacks 3, 4 and 6 end by switching to the stand (2), as
# the attack state waits for the animation to change.
write('p_skle.bin', table([[0, -8, -16]]) * 5)
write('p_hit.bin', table([[0, -16, 8, 16, 16, -16, 12, 8]]) * 5)
write('p_motion.bin', table([ANIM[:4] + [0x1001, 2] if a in (3, 4, 6) else ANIM for a in range(93)]) * 5)

# Map levels 0..13: no objects but item 36 (food) at x 100, y 200 on level 0; one walkable box
# x 0..960, y 0..200 (levels 3 and 4 need 16 boxes for the code's fixed corrections). Scenery: the
# background id 272 at y 0 and x 0, 240, ..., 960, which covers x 0..1200 (stage 5 widens its 960
# by 128). Play loads its image 460 because the level names it (updateTileFlags); the map scene
# (levels 11, 12) flags nothing but has image 460 in its fixed list (conditionTable row 6).
# Levels 4, 6, 8 and 9 need 197 values for the code's fixed corrections: there foreground entries
# placed off screen come first and take them.
SCENERY = [v for x in range(0, 1200, 240) for v in (272, x, 0)]
write('map_evt.bin', table([[36, 0, 0, 100, 158]] + [[]] * 13))
write('map_hit.bin', table([[480, 100, 480, 100] * (16 if i in (3, 4) else 1) for i in range(14)]))
write('map_skle.bin', table([([600, -999, 0] * 66 if i in (4, 6, 8, 9) else []) + SCENERY
                              for i in range(14)]))

# Sounds: a MIDI file with one empty half-second track, and a tenth of a second of silent 8 kHz WAV.
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 11) + bytes.fromhex('00FF510307A120 60FF2F00'))
WAV = (b'RIFF' + struct.pack('<I4s4sIHHIIHH4sI', 36 + 800, b'WAVE', b'fmt ', 16, 1, 1, 8000, 8000, 1, 8,
                             b'data', 800) + b'\x80' * 800)
music = ['No01_stage1', 'No02_stage2', 'No03_stage3', 'No04_stage4', 'No05_stage5', 'No06_stage6',
         'No07_battle', 'No08_Clear', 'No09_bonusstage', 'No10_opening', 'No11_event', 'No12_gameover',
         'No13_ending']
for name in music + ['SE_%02d' % n for n in range(1, 20) if n != 15]:
    write(name + '.mid', MIDI)
for n in range(15):
    write('t_voice%02d.wav' % n, WAV)
