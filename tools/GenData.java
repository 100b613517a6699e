import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import javax.imageio.ImageIO;

/**
 * Makes the data that boot and the menus read, in the plainest form the readers take, into
 * src/main/assets. Run from the repository root: java tools/GenData.java
 * Packs (GameEngine.openPack/readRecord): u16 entries, u16 blocks (1), u16 block start (0),
 * u32 offsets from the start of the file, then each entry as one ignored byte plus its data.
 * Sprites follow Animator.loadFrames, strings GameEngine.loadStrings, all little-endian.
 */
public class GenData {
	static final String OUT = "src/main/assets/";

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		new File(OUT).mkdirs();
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
		// fonts, the title background tiled for screen widths 427, 480 and 569, the title backdrop
		write("1", pack(font(font.deriveFont(18f), true).bytes(), font(font.deriveFont(15f), false).bytes(),
				background(143, 12, 0x1c3a4a).bytes(), background(160, 12, 0x1c3a4a).bytes(), background(143, 16, 0x1c3a4a).bytes(),
				plain(200, 90, 0x8a6a30).bytes()));
		byte[] tiny = plain(8, 8, 0x808080).bytes();
		write("2", pack(menuSprites().bytes(), hud().bytes(), touchPad().bytes(), tiny, tiny, tiny));
		write("14", pack(strings()));
		ByteArrayOutputStream cos = new ByteArrayOutputStream();
		for (int i = 0; i < 256; i++)
			u32(cos, (int) Math.round(256 * Math.cos(Math.PI * i / 128)));
		write("16", pack(cos.toByteArray()));
		byte[][] tones = new byte[37][];
		// 0..17 are music (looped), 18..36 effects
		for (int i = 0; i < 37; i++)
			tones[i] = wav(220 * Math.pow(2, i / 12.0), i < 18 ? 4000 : 800, 1200);
		write("17", pack(tones));
		png("logo.png", 200, 100, 0x8a2020);
		png("u.png", 120, 120, 0x2a4a8a);
		// play data: actor sprites, tile sets, the nine levels, touch pads
		byte[][] actors = new byte[53][];
		for (int i = 0; i < 53; i++)
			actors[i] = actor(i).bytes();
		write("3", pack(actors));
		byte[][] tileSets = new byte[8][];
		for (int i = 0; i < 8; i++)
			tileSets[i] = tileSet(i).bytes();
		write("15", pack(tileSets));
		for (int level = 0; level < 9; level++)
			write(String.valueOf(5 + level), pack(level(level)));
		Font bold = font.deriveFont(Font.BOLD, 14f);
		pad("mov_pad.png", 170, 120, 0x506070, bold, "MOVE", false);
		pad("mov_pad_lkd.png", 170, 120, 0x703030, bold, "MOVE", false);
		pad("act_pad.png", 80, 80, 0x805020, bold, "ATTACK", true);
		pad("act_pad_psd.png", 90, 90, 0xe0a040, bold, "ATTACK", true);
		pad("act_pad_lkd.png", 80, 80, 0x703030, bold, "ATTACK", true);
		pad("grd.png", 64, 64, 0x306050, bold, "DROP", true);
		pad("grd_psd.png", 64, 64, 0x50c0a0, bold, "DROP", true);
		pad("grd_lkd.png", 64, 64, 0x703030, bold, "DROP", true);
		pad("new_label.png", 60, 24, 0xd02020, bold, "NEW", false);
	}

	static void u8(ByteArrayOutputStream o, int v) {
		o.write(v);
	}

	static void u16(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
	}

	static void u32(ByteArrayOutputStream o, int v) {
		u16(o, v);
		u16(o, v >> 16);
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(OUT + name)) {
			f.write(data);
		}
	}

	static byte[] pack(byte[]... entries) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int n = entries.length;
		u16(o, n);
		u16(o, 1);
		u16(o, 0);
		int pos = 6 + 4 * (n + 1);
		for (byte[] e : entries) {
			u32(o, pos);
			pos += 1 + e.length;
		}
		u32(o, pos);
		for (byte[] e : entries) {
			u8(o, 0);
			o.writeBytes(e);
		}
		return o.toByteArray();
	}

	/** A sprite: modules (bitmaps or filled rectangles), frames of placed modules, animations. */
	static class Sprite {
		ArrayList<int[]> modules = new ArrayList<>(); // w, h, and a rectangle's colour (none for a bitmap)
		ArrayList<byte[]> pixels = new ArrayList<>(); // palette indices of each bitmap
		ArrayList<int[]> frames = new ArrayList<>(); // module, x, y per placed module
		ArrayList<int[]> anims = new ArrayList<>(); // frame per animation frame
		ArrayList<int[]> boxes = new ArrayList<>(); // x, y, w, h per collision box of each frame
		short[][] palettes;

		int rect(int w, int h, int rgb) {
			modules.add(new int[] {w, h, 0xff000000 | rgb});
			pixels.add(new byte[0]);
			return modules.size() - 1;
		}

		int bitmap(int w, int h, byte[] px) {
			modules.add(new int[] {w, h});
			pixels.add(px);
			return modules.size() - 1;
		}

		int frame(int... fms) {
			frames.add(fms);
			boxes.add(new int[0]);
			return frames.size() - 1;
		}

		/** The frame's collision boxes (Animator.computeBounds): 0 the body, 1 its reach. */
		void box(int frame, int... xywh) {
			boxes.set(frame, xywh);
		}

		byte[] bytes() {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			u16(o, 0);
			// modules, 16-bit sizes, frames, 16-bit positions, animations, palettes and pixels
			u32(o, 0x1 | 0x10 | 0x100 | 0x400 | 0x10000 | (palettes != null ? 0x1000000 : 0));
			u16(o, modules.size());
			for (int[] m : modules) {
				if (m.length > 2) {
					u8(o, 0xfe);
					u32(o, m[2]);
				} else
					u8(o, 0);
				u16(o, m[0]);
				u16(o, m[1]);
			}
			int fmCount = 0;
			for (int[] f : frames)
				fmCount += f.length / 3;
			u16(o, fmCount);
			for (int[] f : frames)
				for (int i = 0; i < f.length; i += 3) {
					u8(o, f[i]);
					u16(o, f[i + 1]);
					u16(o, f[i + 2]);
					u8(o, (f[i] >> 8 & 3) << 6);
				}
			int boxCount = 0;
			for (int[] b : boxes)
				boxCount += b.length / 4;
			u16(o, boxCount);
			for (int[] b : boxes)
				for (int v : b)
					u16(o, v);
			u16(o, frames.size());
			int first = 0;
			for (int i = 0; i < frames.size(); i++) {
				u8(o, frames.get(i).length / 3);
				u8(o, 0);
				u16(o, first);
				u8(o, boxes.get(i).length / 4);
				first += frames.get(i).length / 3;
			}
			// animations with the same frames share their entries
			HashMap<String, Integer> starts = new HashMap<>();
			ByteArrayOutputStream entries = new ByteArrayOutputStream();
			for (int[] a : anims)
				if (starts.putIfAbsent(Arrays.toString(a), entries.size() / 5) == null)
					for (int f : a) {
						u8(entries, f);
						u8(entries, 1);
						u8(entries, 0);
						u8(entries, 0);
						u8(entries, (f >> 8 & 3) << 6);
					}
			u16(o, entries.size() / 5);
			o.writeBytes(entries.toByteArray());
			u16(o, anims.size());
			for (int[] a : anims) {
				u8(o, a.length);
				u8(o, 0);
				u16(o, starts.get(Arrays.toString(a)));
			}
			if (palettes == null)
				return o.toByteArray();
			// ARGB1555 palettes, then pixels run-length coded (0x27F1): 128 + n, index = n pixels
			u16(o, 0x5515);
			u8(o, palettes.length);
			u8(o, palettes[0].length);
			for (short[] p : palettes)
				for (short c : p)
					u16(o, c);
			u16(o, 0x27f1);
			for (byte[] px : pixels) {
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				for (int i = 0; i < px.length;) {
					int n = 1;
					while (i + n < px.length && px[i + n] == px[i] && n < 127)
						n++;
					if (n > 1)
						u8(r, 128 + n);
					u8(r, px[i]);
					i += n;
				}
				u16(o, r.size());
				o.writeBytes(r.toByteArray());
			}
			return o.toByteArray();
		}
	}

	static short argb1555(int rgb) {
		return (short) (0x8000 | (rgb >> 19 & 31) << 10 | (rgb >> 11 & 31) << 5 | (rgb >> 3 & 31));
	}

	/** One bitmap module of one colour, in one frame and one animation. */
	static Sprite plain(int w, int h, int rgb) {
		Sprite s = new Sprite();
		s.palettes = new short[][] {{argb1555(rgb)}};
		s.frame(s.bitmap(w, h, new byte[w * h]), 0, 0);
		s.anims.add(new int[] {0});
		return s;
	}

	/** count modules w x 80, tiled 3 to a row (4 on 569), cover the screen. */
	static Sprite background(int w, int count, int rgb) {
		Sprite s = plain(w, 80, rgb);
		for (int i = 1; i < count; i++)
			s.frame(s.bitmap(w, 80, new byte[w * 80]), 0, 0);
		return s;
	}

	/**
	 * Glyph frame k is the character 32 + k, a module as wide as its advance plus the letter
	 * spacing the code takes off (3 title, 1 text) and the 1-pixel outline. The title font stores
	 * 255 - alpha in blue and un-blends red and green from it (GameEngine.loadTitleFonts): white
	 * ink with a blue outline. The text font has two palettes of white and yellow ink, outlined in
	 * black, with 1-bit alpha.
	 */
	static Sprite font(Font f, boolean title) {
		Sprite s = new Sprite();
		BufferedImage im = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		int h = fm.getAscent() + fm.getDescent() + 2;
		if (title) {
			// entry 8a + c: outline coverage a, ink coverage c, in eighths
			s.palettes = new short[1][64];
			for (int a = 0; a < 8; a++)
				for (int c = 0; c <= a; c++)
					s.palettes[0][a * 8 + c] = (short) (0x8000 | (31 - c * 31 / 7) * 0x420 | 31 - a * 31 / 7);
		} else {
			s.palettes = new short[2][9];
			for (int c = 0; c < 8; c++) {
				s.palettes[0][c + 1] = argb1555(c * 255 / 7 * 0x10101);
				s.palettes[1][c + 1] = argb1555(c * 255 / 7 * 0x10100 + c * 64 / 7);
			}
		}
		for (int k = 0; k < 95; k++) {
			int w = fm.charWidth(32 + k) + (title ? 3 : 2);
			g.setColor(java.awt.Color.BLACK);
			g.fillRect(0, 0, 64, 40);
			g.setColor(java.awt.Color.WHITE);
			g.drawString(String.valueOf((char) (32 + k)), 1, fm.getAscent() + 1);
			byte[] px = new byte[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int ink = (im.getRGB(x, y) & 0xff) * 7 / 255, edge = 0;
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++)
							if (x + dx >= 0 && y + dy >= 0)
								edge = Math.max(edge, (im.getRGB(x + dx, y + dy) & 0xff) * 7 / 255);
					if (title)
						px[y * w + x] = (byte) (edge * 8 + ink);
					else
						px[y * w + x] = (byte) (ink > 0 ? ink + 1 : edge > 3 ? 1 : 0);
				}
			s.frame(s.bitmap(w, h, px), 0, 0);
		}
		s.anims.add(new int[] {0});
		return s;
	}

	/**
	 * The menu sheet (/2 #0). Frames: 41 menu panel, 42 menu button and soft-key plate, 17 header
	 * bar (drawn at x 0 and 240, so two reach across 569), 18/19 bottom corner plates, 10
	 * completion icon; animations 25-28 blink the up, down, left and right arrows over two frames;
	 * every other frame and animation shows a small grey square.
	 */
	static Sprite menuSprites() {
		Sprite s = new Sprite();
		s.palettes = new short[][] {{0, argb1555(0xffd040), argb1555(0xc07020)}};
		int mark = s.rect(8, 8, 0x808080);
		int button = s.rect(320, 46, 0x6a4a20);
		for (int i = 0; i < 43; i++)
			s.frame(mark, 0, 0);
		s.frames.set(10, new int[] {s.rect(16, 16, 0x30c060), -8, -8});
		s.frames.set(17, new int[] {s.rect(329, 40, 0x602020), 0, 0});
		int corner = s.rect(34, 46, 0x6a4a20);
		s.frames.set(18, new int[] {corner, 0, -46});
		s.frames.set(19, new int[] {corner, -34, -46});
		s.frames.set(41, new int[] {s.rect(420, 190, 0x203040), 0, 0});
		s.frames.set(42, new int[] {button, 0, 0});
		for (int i = 0; i < 29; i++)
			s.anims.add(new int[] {i});
		for (int dir = 0; dir < 4; dir++) {
			int w = dir < 2 ? 24 : 16, h = dir < 2 ? 16 : 24;
			int[] blink = new int[2];
			for (int c = 1; c <= 2; c++) {
				byte[] px = new byte[w * h];
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++) {
						// distance from the point along the arrow's axis, and across it
						int along = dir == 0 ? y : dir == 1 ? h - 1 - y : dir == 2 ? x : w - 1 - x;
						int across = Math.abs(2 * (dir < 2 ? x : y) - (dir < 2 ? w : h) + 1);
						px[y * w + x] = (byte) (across <= 3 * along / 2 + 1 ? c : 0);
					}
				blink[c - 1] = s.frame(s.bitmap(w, h, px), -w / 2, -h / 2);
			}
			s.anims.set(25 + dir, blink);
		}
		return s;
	}

	/**
	 * Actor sprite k of /3 (w, h, colour), by the kinds that use it (Actor.stateMap): 0 hero, 1 the
	 * hero's extra frames, 2 checkpoint, exit and switch zones (kinds 1, 2; never drawn), 3 spikes
	 * (30), 5 key zone (4), 6 rope (6, 14), 7 hint icon, 8 bar (9), 9 rope holder (12), 10 companion
	 * (13), 11 catcher (15), 12 falling ledge (16), 13 lift (17), 14 grab (18), 15 block (21), 16
	 * guard (27), 17 energy (29), 19 chest (33), 20 captain (34), 22 prize (36), 23 runner hero (37),
	 * 24 bird (38), 25 shot (39), 26 health container, 27 road hazard (41), 28 crusher (42), 29 runner
	 * dashboard and cars, 30 plate (44), 31-35 movers, column, swing, lever (47-51), 36 brute (53), 38
	 * trap (54), 39-40 chains (55, 56), 41 pod (57, 67), 43 sorcerer (61), 44 stack (65), 45 crate
	 * (66), 46 float (68), 47 warlord (72), 48 dropper (74), 50 walker (76), 51 hook (79); the rest
	 * small grey squares.
	 */
	static final int[][] ACTORS = {{20, 44, 0x3070e0}, {20, 44, 0x3070e0}, {24, 72, 0xff00ff}, {24, 12, 0xff6000},
			{16, 16, 0x808080}, {24, 24, 0xff00ff}, {6, 60, 0x8a5a20}, {16, 16, 0xffffff}, {40, 8, 0xc0c040},
			{24, 12, 0x8a5a20}, {20, 44, 0x30c060}, {40, 24, 0xa040a0}, {48, 12, 0xc09060}, {48, 12, 0xa08060},
			{20, 20, 0xc0c0c0}, {24, 24, 0x9a7a50}, {22, 44, 0xd03030}, {12, 12, 0x40e0e0}, {16, 16, 0x808080},
			{20, 16, 0xffc020}, {30, 56, 0x901010}, {16, 16, 0x808080}, {12, 12, 0xffff80}, {20, 44, 0x3070e0},
			{24, 24, 0xa030e0}, {8, 4, 0xffffff}, {40, 40, 0xff60a0}, {24, 12, 0xff6000}, {24, 24, 0x606060},
			{12, 12, 0x40e0e0}, {24, 24, 0xe0a0ff}, {24, 24, 0x70a0a0}, {24, 24, 0xe07030}, {24, 48, 0x907050},
			{48, 8, 0xc0c040}, {8, 24, 0xe0e000}, {22, 44, 0xe06010}, {16, 16, 0xffffff}, {24, 24, 0xff3000},
			{12, 12, 0x909090}, {12, 12, 0x909090}, {24, 32, 0x20a0a0}, {16, 16, 0x808080}, {40, 64, 0x600080},
			{24, 24, 0xa06060}, {24, 24, 0x9a7a50}, {48, 12, 0x6080c0}, {36, 60, 0x800000}, {16, 16, 0x707070},
			{16, 16, 0xffffa0}, {24, 24, 0x40a040}, {24, 12, 0xc0a060}, {16, 16, 0x808080}};

	/**
	 * One block standing on the origin (the feet, Actor.snapToTileRow), facing right, or left for
	 * the enemies below. Sixteen frames show it (a rope draws one per segment, Creature.drawSprite);
	 * each carries box 0, the body (bounds), and box 1, the body and the reach 48 pixels in front
	 * of it (the strike box, e.g. a guard's in Actor.updateDefault and the hero's in
	 * Actor.updateAttack). All 200 animations (the state numbers) run these frames for 16 ticks.
	 * The loader builds images from the first 37 modules of #0 and from every module of #42
	 * (Animator.buildPaletteFrames), so those are bitmaps, the first 37 of #0 unused; every other
	 * module is a filled rectangle.
	 */
	static Sprite actor(int k) {
		Sprite s = new Sprite();
		int w = ACTORS[k][0], h = ACTORS[k][1], rgb = ACTORS[k][2];
		int body;
		if (k == 0 || k == 42) {
			s.palettes = new short[][] {{argb1555(rgb)}};
			for (int i = 0; k == 0 && i < 37; i++)
				s.bitmap(1, 1, new byte[1]);
			body = k == 0 ? s.rect(w, h, rgb) : s.bitmap(w, h, new byte[w * h]);
		} else
			body = s.rect(w, h, rgb);
		// the bird (24) hangs centred on its origin: a hall bird swoops to 50 above the hero's
		// feet (Creature.updateJump), and so meets the hero's head there
		int top = k == 24 ? -h / 2 : -h;
		// the guard (16), captain (20), brute (36) and warlord (47) face left: Actor.updateHunting
		// sets their facingLeft, which mirrors a frame, when the hero is on their right
		int reach = k == 16 || k == 20 || k == 36 || k == 47 ? -w / 2 - 48 : -w / 2;
		for (int f = 0; f < 16; f++) {
			s.frame(body, -w / 2, top);
			s.box(f, -w / 2, top, w, h, reach, top, w + 48, h);
		}
		int[] run = new int[16];
		for (int a = 0; a < 200; a++)
			s.anims.add(run);
		// the hero's state 177 acts on its frame 29 (Actor.update)
		if (k == 0) {
			s.anims.set(177, new int[30]);
			// hanging from an edge (states 36, 30; Actor.tryLedgeGrab puts the origin at the
			// edge's top corner): the body hangs below the hands, beside the edge it faces
			s.frame(body, -w, 0);
			s.box(16, -w, 0, w, h, -w, 0, w, h);
			int[] hang = new int[16];
			Arrays.fill(hang, 16);
			s.anims.set(30, hang);
			s.anims.set(36, hang);
		}
		// the captain's (20) strike, state 3, reaches out on one tick of its 16: the others show
		// a frame whose reach has no width, no strike for Actor.updateBoss, so a swing hurts once
		if (k == 20) {
			s.frame(body, -w / 2, top);
			s.box(16, -w / 2, top, w, h, reach, top, 0, h);
			int[] strike = new int[16];
			Arrays.fill(strike, 16);
			strike[8] = 0;
			s.anims.set(3, strike);
		}
		// the sorcerer's (43) state 17 lasts the 12 ticks in which the companion pulls it down to
		// the player's height (Actor.updateState, state 63)
		if (k == 43)
			s.anims.set(17, new int[12]);
		return s;
	}

	/**
	 * Tile set k of /15: modules 0 floor, 1 wall, 2 ledge, 3 back wall (empty space), 24x24, in
	 * colours of their own for each set.
	 */
	static Sprite tileSet(int k) {
		Sprite s = new Sprite();
		int shade = k * 0x0a0806;
		s.rect(24, 24, 0x8a6030 + shade);
		s.rect(24, 24, 0x505868 + shade);
		s.rect(24, 24, 0xe0c040);
		s.rect(24, 24, 0x182030 + shade);
		for (int i = 0; i < 4; i++)
			s.frame(i, 0, 0);
		s.anims.add(new int[] {0});
		return s;
	}

	/**
	 * The move pad's pressed cells (/2 #2, GameEngine.touchPadSprite, drawn over mov_pad.png at
	 * 20,185 while a cell is held): frame i lights cell i of GameEngine.buttonLayout, in its order
	 * up-left, up, up-right, left, right, down-left, down, down-right, where it lies on the pad.
	 */
	static Sprite touchPad() {
		Sprite s = new Sprite();
		int[][] cells = {{0, 0, 40, 45}, {40, 0, 50, 45}, {90, 0, 80, 45}, {0, 45, 60, 40}, {60, 45, 110, 40},
				{0, 85, 40, 35}, {40, 85, 50, 35}, {90, 85, 80, 35}};
		for (int[] c : cells)
			s.frame(s.rect(c[2], c[3], 0x8ca0b4), c[0], c[1]);
		return s;
	}

	/**
	 * The in-game HUD (/2 #1, GameEngine.loadMenuAssets). Animation k shows frame k, and frames
	 * not named here are empty: 0 runner energy icon, 7 hero health plate (portrait and bar
	 * ground behind the bar drawn at 48,21), 12 the extra health segment, animation 12 frame 20 the
	 * companion's plate, 8 and 9 hero and companion marks of the switch banner, 13 the let-go
	 * button, 14-17 the switch button idle and pressed, animations 24 and 31 the blinking
	 * continue arrow (frames 31, 32), 48 and 49 the pause icon, normal and pressed.
	 */
	static Sprite hud() {
		Sprite s = new Sprite();
		for (int i = 0; i < 50; i++) {
			s.frame();
			s.anims.add(new int[] {i});
		}
		s.frames.set(0, new int[] {s.rect(12, 12, 0x40e0e0), -14, -8});
		int ground = s.rect(78, 8, 0x301010);
		s.frames.set(7, new int[] {s.rect(36, 36, 0x3070e0), 4, 4, ground, 46, 19});
		s.frames.set(20, new int[] {s.rect(36, 36, 0x30c060), 4, 4, ground, 43, 19});
		s.anims.set(12, new int[] {20});
		s.frames.set(12, new int[] {s.rect(8, 10, 0xffa0a0), 0, 0});
		s.frames.set(8, new int[] {s.rect(30, 30, 0x3070e0), 0, 0});
		s.frames.set(9, new int[] {s.rect(30, 30, 0x30c060), 0, 0});
		s.frames.set(13, new int[] {s.rect(36, 36, 0x306050), 0, 0});
		for (int i = 14; i < 18; i++)
			s.frames.set(i, new int[] {s.rect(40, 40, i == 14 ? 0x30c060 : 0x80ffa0), 0, 0});
		s.frames.set(31, new int[] {s.rect(10, 10, 0xffd040), 0, 0});
		s.anims.set(24, new int[] {31, 32});
		s.anims.set(31, new int[] {31, 32});
		for (int i = 48; i < 50; i++) {
			int bar = s.rect(6, 20, i == 48 ? 0xffffff : 0xffd040);
			s.frames.set(i, new int[] {bar, 8, 0, bar, 20, 0});
		}
		return s;
	}

	/** One object record (GameEngine.loadLevel): kind, id, x, y, param, state, flags, then per kind. */
	static short[] obj(int kind, int id, int x, int y, int param, int state, int flags, int... rest) {
		short[] r = new short[20];
		int[] head = {kind, id, x, y, param, state, flags};
		for (int i = 0; i < 7; i++)
			r[i] = (short) head[i];
		for (int i = 0; i < rest.length; i++)
			r[7 + i] = (short) rest[i];
		return r;
	}

	/**
	 * Level pack /(5 + level) (GameEngine.loadLevelTables, loadLevelData): 0 objects, 1 collision,
	 * 2 its size, 3 unused, 4/7/10 tile layers 0-2 with sizes 5/8/11 and flip bits 6/9/12, 13
	 * scripts. A hall W tiles long and 14 high: a floor two tiles deep (rows 12-13) whose top
	 * the feet stand on at y 287, a wall at each end, a ledge (row 8) half way, reached by
	 * grabbing its edge from a jump beside it.
	 * Collision 0 is free, 18-23 solid and flat (floor from 10 up, 12-17 slopes); the end walls
	 * are 18, a wall the hero does not climb (Actor.update, state 20, climbs 19 and up); the
	 * ledge is 19, an edge he hangs from when DOWN is pressed on it (Actor.tryLedgeGrab), the
	 * floor 20, where DOWN crouches. Layer 0 is the back wall
	 * everywhere, layer 1 the floor, walls and ledge, layer 2 empty.
	 */
	static byte[][] level(int level) {
		short[][] objects = MAPS[level];
		int w = WIDTHS[level], h = 14;
		// The tile layers run six rows past the map: the camera rests at the map's bottom, but a
		// screen shake, and the pan to the other character while switchTimer runs, take it past
		// the level's bounds (GameEngine.updateCamera), down to half a screen below the feet on
		// the floor, so updateViewport draws rows from h on too, which drawTiles takes for a bad
		// tile (state 11, the end of the app) unless the layers hold them.
		int rows = h + 6;
		byte[] grid = new byte[w * h], back = new byte[w * rows], front = new byte[w * rows], top = new byte[w * rows];
		Arrays.fill(back, (byte) 3);
		Arrays.fill(front, (byte) 255);
		Arrays.fill(top, (byte) 255);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				boolean ledge = y == 8 && x >= w / 2 - 2 && x < w / 2 + 2, end = x == 0 || x == w - 1;
				if (y >= 12 || end || ledge) {
					grid[i] = (byte) (end && y < 12 ? 18 : ledge ? 19 : 20);
					front[i] = (byte) (ledge ? 2 : y == 12 && !end ? 0 : 1);
				}
			}
		ByteArrayOutputStream size = new ByteArrayOutputStream();
		u32(size, w);
		u32(size, h);
		byte[] flips = new byte[(w * rows + 3) / 4];
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		for (short[] r : objects) {
			u8(list, r.length);
			for (short v : r)
				u16(list, v);
		}
		return new byte[][] {list.toByteArray(), grid, size.toByteArray(), new byte[0], back, size.toByteArray(), flips,
				front, size.toByteArray(), flips, top, size.toByteArray(), flips, scripts(level)};
	}

	/**
	 * The level's script groups (GameEngine.loadScripts). A hall level has one, key 1, which the
	 * zone at the hero's start (kind 2, state 8) starts in mode 1 (mode 0, a cutscene, stops the
	 * companion too; only level 4 has one): its one script (op 0, one frame) shows message
	 * 105 with the level table's strings 30 and 31 as two pages (GameEngine.lookupString takes
	 * some entries of level 1's table from the help table). The runner levels have none.
	 */
	static byte[] scripts(int level) {
		if (level == 2 || level == 5)
			return new byte[] {0};
		// level 4's cutscene holds the world for 90 frames before its message
		return new byte[] {1, 1, 0, 1, 0, 0, 0, 0, 1, 0, (byte) (level == 3 ? 90 : 0), 0, 1, 105, 0, 0, 30, 0, 31, 0};
	}

	/**
	 * The more kinds of each hall level, x and y relative to their place in the row: fighters,
	 * hazards, the companion and the switch zones stand on the floor; the other things hang
	 * five tiles up, out of the hero's way along the floor.
	 */
	static final short[][][] EXTRAS = {
			// spring (kind 9 in state 30, Creature.updateState2) past the ledge, where a jump onto it
			// launches the hero up and to the left: param -4 and record 8 20 are in whole pixels,
			// -4 across and 20 up (the positive record 8 turns him left) a frame
			{obj(9, 40, 120, 0, -4, 30, 0, 0, 20, 0, -1)},
			// brute, spikes, mover, patroller, column, rope holder, rope
			{obj(53, 40, 0, 0, 0, 0, 1), obj(30, 41, 0, 0, 0, 0, 0, 0, 0, 10, 0),
					obj(47, 42, 0, -120, 0, 1, 0, 0, 0, 48, 0, 1, 0), obj(48, 43, 0, -120, 0, 0, 0, 48, 48),
					obj(49, 44, 0, -120, 0, 0, 0, 0, 24, 1), obj(12, 45, 0, -120, 0, 0, 0, 100, 46),
					obj(6, 46, 0, -120, 0, 0, 0, 5, 80, 0, 100)},
			{},
			// companion, switch zone to it (on the ledge, so the way along the floor does not need
			// it), crate, block, bar (it reads the companion, Creature.updateState2), hint over the
			// crate, zone back to the hero
			{obj(13, 20, 120, 0, 0, 0, 0), obj(2, 21, 48, -96, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, -1),
					obj(66, 47, 0, -120, 0, 0, 0), obj(21, 48, 0, -120, 0, 4, 0),
					obj(9, 51, 0, -120, 0, 0, 0, 0, 0, -1, -1),
					obj(7, 49, 0, -120, 0, 0, 0, 0, 0, 0, 0, 47), obj(2, 22, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 20)},
			// captain, swing, lever, crusher, key zone
			{obj(34, 50, 0, 0, 0, 0, 1), obj(50, 52, 0, -120, 0, 0, 0, 0, 2, 100),
					obj(51, 53, 0, -120, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 0),
					obj(42, 54, 0, -120, 0, 0, 0, 40, 0),
					obj(4, 55, 0, -120, 0, 0, 0, 0, 0, 24, 48, 0, 0, 0, 0, 0, -1, -1, -1)},
			{},
			// warlord, trap, chain spawner, chain, stack, float
			{obj(72, 60, 0, 0, 0, 0, 1, 0, 100, -48, 0, 96), obj(54, 61, 0, 0, 0, 0, 0, 10, 10, 0),
					obj(55, 62, 0, -120, 0, 0, 0, 3, 0), obj(56, 63, 0, -120, 0, 0, 0, 3, 0),
					obj(65, 64, 0, -120, 0, 0, 0, 3, 0, 0, 0), obj(68, 65, 0, -120, 0, 0, 0, 20)},
			// companion (the sorcerer's fight reads it, Creature.chooseAction), sorcerer (hovering 96
			// over the floor: its y is the arena's top, y + records 8 and 10 its bottom, the floor,
			// Creature(short[])), scaled rope, catcher, falling ledge, lift, grab
			{obj(13, 78, 0, 0, 0, 0, 0), obj(61, 70, 0, -96, 0, 0, 1, -96, 0, 192, 96),
					obj(14, 71, 0, -120, 0, 0, 0, 5, 80, 100),
					obj(15, 72, 0, -120, 0, 0, 0, 100), obj(16, 73, 0, -120, 0, 0, 0, 100, -1),
					obj(17, 74, 0, -120, 0, 0, 0, 100, -1, 30, 2, 60), obj(18, 75, 0, -120, 0, 0, 0, 40, -1, 100)},
			// pod, two teleporters, dropper, two route points (marker 77: key, x, y, next key, 0;
			// Creature.loadPoints) and the walker going between them, hook, plate, camera trigger
			// and zone, bird
			{obj(57, 80, 0, -120, 0, 0, 0, -1, 0), obj(67, 81, 0, -120, 0, 0, 0, 82),
					obj(67, 82, 0, -120, 1, 0, 0, 81), obj(74, 83, 0, -120, 0, 0, 0),
					new short[] {77, 1, 0, -120, 2, 0}, new short[] {77, 2, 0, -120, 1, 0},
					obj(76, 84, 0, -120, 0, 0, 0, 1, 0), obj(79, 85, 0, -120, 0, 0, 0), obj(44, 86, 0, -120, 0, 0, 0),
					obj(10, 87, 0, 0, 0, 0, 0, 0, -240, 72, 72, 72, 0, 0, 0),
					obj(32, 88, 0, 0, 0, 0, 0, 0, -240, 72, 72, 0, -1), obj(38, 89, 0, -120, 0, 0, 1)}};

	/**
	 * The objects of each level (x in pixels, y the feet: 287 stands on the floor). Every hall
	 * level: the hero (kind 0, id 1) at the left inside the zone of the opening message (2 in
	 * state 8, scripts()), a chest (33) holding a prize (36) that raises health, the checkpoint
	 * (1, not in level 8), a guard (27) and the exit (2 in state 4, a 48x72 box from record 12
	 * and 13) at the right end; then more kinds, one of each in some level, between
	 * the checkpoint and the guard (scale percentages 100 where a kind reads one). Checkpoint and
	 * exit carry flag 16 (record 6), which updates them wherever the view is: unseen things
	 * never get their view distance (Actor.depth) refreshed (GameEngine.updateWorld). The runner
	 * levels (2, 5: type 4) put the runner (37, id 1) on the road (x 60-288; the roadside
	 * things of GameEngine.updateRoadItems stand beyond) at road position 2400 (record y; the
	 * view scrolls it down 8 a frame, and a thing at position p meets the runner when the view
	 * is at p + 160), four shot slots (39, hidden), energy (29), road hazards (41), a bird (38),
	 * the checkpoint, and the exit (2 in state 4), which ends the run once the scroll passes 0
	 * (Actor.updateInteraction).
	 */
	static final short[][][] MAPS = new short[9][][];
	static final int[] WIDTHS = {40, 48, 21, 52, 56, 21, 56, 60, 64};
	static {
		for (int level = 0; level < 9; level++) {
			ArrayList<short[]> list = new ArrayList<>();
			int end = (WIDTHS[level] - 4) * 24;
			if (level == 2 || level == 5) {
				list.add(obj(37, 1, 144, 2400, 0, 0, 0, 0));
				for (int i = 0; i < 4; i++)
					list.add(obj(39, 10 + i, 144, 2400, 0, 0, 128));
				for (int i = 0; i < 3; i++)
					list.add(obj(29, 20 + i, 80 + 64 * i, 2000 - 300 * i, 0, 0, 0, 0));
				list.add(obj(41, 30, 100, 1850, 0, 0, 0));
				list.add(obj(41, 31, 190, 1250, 0, 0, 0));
				list.add(obj(38, 32, 144, 1550, 0, 0, 0, 0, 0));
				list.add(obj(1, 33, 144, 1100, 0, 0, 16));
				list.add(obj(2, 34, 144, 0, 0, 4, 16));
			} else {
				list.add(obj(0, 1, 48, 287, 0, 0, 0));
				// level 4 opens with a cutscene (mode 0): the world waits under the letterbox bars
				list.add(obj(2, 8, 24, 216, 0, 8, 16, level == 3 ? 0 : 1, 0, 1, 0, 0, 48, 72));
				list.add(obj(33, 2, 240, 287, 0, 0, 0, 3));
				list.add(obj(36, 3, 240, 279, 0, 0, 0));
				// Level 8 has no checkpoint: the sorcerer's fight starts with the level, so the
				// checkpoint would save the companion in a fight state (61-64), whose update reads
				// GameEngine.gameRoot, null after a retry until the sorcerer has run (Actor.updateState),
				// and every frame of the retried level would stop there.
				if (level != 7)
					list.add(obj(1, 4, 400, 287, 0, 0, 16));
				// a gem (29): the results count the level's gems, Creature(short[])
				list.add(obj(29, 7, 320, 287, 0, 0, 0, 0));
				int x = 480;
				for (short[] r : EXTRAS[level]) {
					r[2] += x;
					r[3] += 287;
					list.add(r);
					x += 72;
				}
				list.add(obj(27, 5, end - 96, 287, 0, 0, 1));
				list.add(obj(2, 6, end, 216, 0, 4, 16, 0, 0, 0, 0, 0, 48, 72));
				// survival (game mode 2) plays level 0 with only its kind-0 records of param 1 and
				// its pods (GameEngine.loadLevel): the hero in the middle and five pods, pod n in
				// Actor.spritePool[n - 1], where the spawns come (Creature.updateSpawn): 1 and 2 at
				// the ends, 5 in the middle
				if (level == 0) {
					list.add(obj(0, 1, 480, 287, 1, 0, 0));
					int[] podX = {96, end - 48, 288, 672, 480};
					for (int i = 0; i < 5; i++)
						list.add(obj(57, 90 + i, podX[i], 287, i + 1, 0, 0, -1, 0));
				}
			}
			MAPS[level] = list.toArray(new short[0][]);
		}
	}

	/**
	 * The string tables (/14): language slot L owns tables 14L..14L+13, each 100 strings: 0 menus
	 * and messages, 1 about (X.X.X becomes the version), 2 level names and descriptions, 3
	 * banners, 4-12 the nine levels' texts (LEVEL_TEXT), 13 prompts and help pages. Every slot
	 * holds the English text; only its name on the language screen (0 #93) differs.
	 */
	static byte[][] strings() throws IOException {
		byte[][] tables = new byte[98][];
		for (int t = 0; t < 98; t++) {
			String text = t % 14 == 0 ? MENU + "93 English" + (t == 0 ? "" : " (copy " + (t / 14 + 1) + ")")
					: t % 14 == 1 ? ABOUT : t % 14 == 2 ? LEVELS : t % 14 == 13 ? HELP
					: t % 14 >= 4 && t % 14 <= 12 ? LEVEL_TEXT.replace("N", String.valueOf(t % 14 - 3)) : "";
			String[] table = new String[100];
			Arrays.fill(table, "");
			for (String line : text.split("\n"))
				if (!line.isEmpty())
					table[Integer.parseInt(line.substring(0, line.indexOf(' ')))] = line.substring(line.indexOf(' ') + 1);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ByteArrayOutputStream utf = new ByteArrayOutputStream();
			u32(o, table.length);
			for (String str : table) {
				int start = utf.size();
				new DataOutputStream(utf).writeUTF(str);
				u16(o, utf.size() - start - 2);
			}
			byte[] b = utf.toByteArray();
			for (int i = 0, p = 0; i < table.length; i++) {
				int n = (b[p] & 0xff) << 8 | b[p + 1] & 0xff;
				o.write(b, p + 2, n);
				p += 2 + n;
			}
			tables[t] = o.toByteArray();
		}
		return tables;
	}

	// table 0: menu labels by the ids in the menu tables, titles, prompts, soft keys
	static final String MENU = """
			0 Main Menu
			1 New Game
			2 Continue
			3 Select Level
			4 Options
			5 High Scores
			6 Help
			7 About
			9 Tap to start
			10 Level
			12 Resume
			13 Restart Level
			14 Are you sure?
			15 Yes
			16 No
			17 Next
			18 Back
			20 Skip
			21 Enable sound?
			22 On
			23 Off
			24 Music
			26 Loading
			27 Restart the level?
			28 More Games
			29 Easy
			30 Normal
			31 Hard
			32 Finish the game on Easy to unlock Normal.
			33 Finish the game on Normal to unlock Hard.
			34 Bonus
			35 Time Attack
			36 Survival
			37 Finish each level before the time runs out.
			38 Fight on for as long as you can.
			39 Tap to continue
			40 Long ago, a hero set out on a journey.
			41 Nine levels stand between the hero and home.
			42 The journey begins.
			43 Placeholder art, text and sounds
			44 Erase all saved data?
			45 Game Over
			46 Controls
			47 Tips
			63 Collect coins and gems on the way.
			64 Health containers make you stronger.
			65 Checkpoints keep your progress in a level.
			66 In some places you can play as a second character.
			67 Time Attack and Survival open up as you progress.
			68 Back or Menu pauses the game.
			69 More games are not available in this build.
			70 Enemies
			71 Retries
			72 Gems
			73 Time
			75 Total
			76 Menu
			77 Play as the companion
			78 Play as the hero
			79 Difficulty
			80 Reset Data
			82 Completed
			83 Not completed
			84 Time limit
			85 Best time
			86 Locked
			87 Sound
			88 Play
			89 EN
			90 More Games
			91 New Games
			92 Language
			94 Touch Pad
			""";

	static final String ABOUT = """
			0 Version:X.X.X^^Game data made by tools/GenData.java:^plain shapes, short tones and the^DejaVu Sans font.
			""";

	// table 2: level names at 0-3, 5, 7-10 and their descriptions 11 further on; 22 survival
	static final String LEVELS = """
			0 Stage One
			1 Stage Two
			2 Stage Three
			3 Stage Four
			5 Stage Five
			7 Stage Six
			8 Stage Seven
			9 Stage Eight
			10 Stage Nine
			11 Reach the end of stage one.
			12 Reach the end of stage two.
			13 Run to the end of stage three.
			14 Reach the end of stage four.
			16 Reach the end of stage five.
			18 Run to the end of stage six.
			19 Reach the end of stage seven.
			20 Reach the end of stage eight.
			21 Reach the end of stage nine.
			22 Enemies keep coming. Defeat as many as you can before you fall.
			""";

	// tables 4-12: the texts of level N, shown by its scripts (GameEngine.loadText)
	static final String LEVEL_TEXT = """
			0 Stage N
			1 Find the door at the far end of the hall.
			2 A chest holds a health container: stand on it and attack.
			3 Checkpoint: you will start again here.
			4 A guard blocks the way. Attack him!
			5 Run! Collect energy to fire, dodge what lies on the road.
			6 Your companion can go where you cannot.
			30 1Stage N: find the door at the far end of the hall.
			31 1Guards block the way. Attack them, and take what they leave.
			""";

	// table 13: 0 title prompt, 1 switch prompt, 2-14 and 17-18 help pages for the touch pad,
	// 34-46 and 48-49 the same pages when touch pad is off
	static final String HELP = """
			0 Tap to start
			1 Tap to continue
			2 The pad at the bottom left moves the hero.
			3 Up on the pad jumps.
			4 The upper corners of the pad jump forward.
			5 Down on the pad crouches or drops from a ledge.
			6 The round button at the bottom right attacks.
			7 The small button beside it lets go of a ledge.
			8 Jump at a ledge to grab it, then press up to climb.
			9 Enemies must be hit several times.
			10 Watch your health bar at the top left.
			11 Collect coins and gems on the way.
			12 Health containers make you stronger.
			13 The icon at the top right pauses the game.
			14 With keys: arrows move, OK attacks, Back pauses.
			17 Move towards the exit of each level.
			18 Look out for ledges above you.
			34 Tap beside the hero to walk that way.
			35 Tap above the hero to jump.
			36 Tap above and to the side to jump forward.
			37 Tap below the hero to crouch or drop from a ledge.
			38 Tap an enemy you face to attack it.
			39 The button at the bottom right lets go of a ledge.
			40 Tap a ledge above the hero to grab and climb it.
			41 Enemies must be hit several times.
			42 Watch your health bar at the top left.
			43 Collect coins and gems on the way.
			44 Health containers make you stronger.
			45 The icon at the top right pauses the game.
			46 With keys: arrows move, OK attacks, Back pauses.
			48 Move towards the exit of each level.
			49 Look out for ledges above you.
			""";

	/**
	 * A touch pad look: a plate (round for buttons) of one colour with its word in white; the
	 * move pad also shows its eight zones.
	 */
	static void pad(String name, int w, int h, int rgb, Font f, String word, boolean round) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new java.awt.Color(rgb));
		if (round)
			g.fillOval(0, 0, w - 1, h - 1);
		else
			g.fillRoundRect(0, 0, w, h, 12, 12);
		g.setColor(java.awt.Color.WHITE);
		if (name.startsWith("mov_pad")) {
			// the touch zones of GameEngine.buttonLayout, the pad being drawn at 20,185
			g.drawLine(40, 0, 40, h);
			g.drawLine(90, 0, 90, h);
			g.drawLine(0, 45, w, 45);
			g.drawLine(0, 85, w, 85);
		}
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(word, (w - fm.stringWidth(word)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
		ImageIO.write(im, "png", new File(OUT + name));
	}

	static void png(String name, int w, int h, int rgb) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(0, 0, w, h);
		ImageIO.write(im, "png", new File(OUT + name));
	}

	/** A WAV of 8-bit mono 8 kHz: a tone of the given length, then silence up to size. */
	static byte[] wav(double hz, int size, int toneLength) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes("RIFF".getBytes());
		u32(o, 36 + size);
		o.writeBytes("WAVEfmt ".getBytes());
		u32(o, 16);
		u16(o, 1);
		u16(o, 1);
		u32(o, 8000);
		u32(o, 8000);
		u16(o, 1);
		u16(o, 8);
		o.writeBytes("data".getBytes());
		u32(o, size);
		for (int i = 0; i < size; i++)
			u8(o, i < toneLength ? 128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 8000)) : 128);
		return o.toByteArray();
	}
}
