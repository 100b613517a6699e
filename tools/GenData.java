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
import javax.imageio.ImageIO;

/**
 * Makes the data that boot and the menus read, in the plainest form the readers take, into
 * src/main/assets. Run from the repository root: java tools/GenData.java
 * Packs (GameEngine.openScript/readRecord): u16 entries, u16 blocks (1), u16 block start (0),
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
		write("2", pack(menuSprites().bytes(), tiny, tiny, tiny, tiny, tiny));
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
		ArrayList<int[]> modules = new ArrayList<>(); // w, h, rectangle colour or -1 for a bitmap
		ArrayList<byte[]> pixels = new ArrayList<>(); // palette indices of each bitmap
		ArrayList<int[]> frames = new ArrayList<>(); // module, x, y per placed module
		ArrayList<int[]> anims = new ArrayList<>(); // frame per animation frame
		short[][] palettes;

		int rect(int w, int h, int rgb) {
			modules.add(new int[] {w, h, 0xff000000 | rgb});
			pixels.add(new byte[0]);
			return modules.size() - 1;
		}

		int bitmap(int w, int h, byte[] px) {
			modules.add(new int[] {w, h, -1});
			pixels.add(px);
			return modules.size() - 1;
		}

		int frame(int... fms) {
			frames.add(fms);
			return frames.size() - 1;
		}

		byte[] bytes() {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			u16(o, 0);
			// modules, 16-bit sizes, frames, 16-bit positions, animations, palettes and pixels
			u32(o, 0x1 | 0x10 | 0x100 | 0x400 | 0x10000 | 0x1000000);
			u16(o, modules.size());
			for (int[] m : modules) {
				if (m[2] != -1) {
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
			u16(o, 0);
			u16(o, frames.size());
			int first = 0;
			for (int[] f : frames) {
				u8(o, f.length / 3);
				u8(o, 0);
				u16(o, first);
				u8(o, 0);
				first += f.length / 3;
			}
			int animFrames = 0;
			for (int[] a : anims)
				animFrames += a.length;
			u16(o, animFrames);
			for (int[] a : anims)
				for (int f : a) {
					u8(o, f);
					u8(o, 1);
					u8(o, 0);
					u8(o, 0);
					u8(o, (f >> 8 & 3) << 6);
				}
			u16(o, anims.size());
			first = 0;
			for (int[] a : anims) {
				u8(o, a.length);
				u8(o, 0);
				u16(o, first);
				first += a.length;
			}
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
	 * bar (drawn at x 0 and 240), 18/19 bottom corner plates, 10 completion icon; animations 25-28
	 * blink the up, down, left and right arrows over two frames; every other frame and animation
	 * shows a small grey square.
	 */
	static Sprite menuSprites() {
		Sprite s = new Sprite();
		s.palettes = new short[][] {{0, argb1555(0xffd040), argb1555(0xc07020)}};
		int mark = s.rect(8, 8, 0x808080);
		int button = s.rect(320, 46, 0x6a4a20);
		for (int i = 0; i < 43; i++)
			s.frame(mark, 0, 0);
		s.frames.set(10, new int[] {s.rect(16, 16, 0x30c060), -8, -8});
		s.frames.set(17, new int[] {s.rect(240, 40, 0x602020), 0, 0});
		int corner = s.rect(34, 46, 0x6a4a20);
		s.frames.set(18, new int[] {corner, 0, -46});
		s.frames.set(19, new int[] {corner, -34, -46});
		s.frames.set(41, new int[] {s.rect(360, 190, 0x203040), 0, 0});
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
	 * The string tables (/14): language slot L owns tables 14L..14L+13, each 100 strings: 0 menus
	 * and messages, 1 about (X.X.X becomes the version), 2 level names and descriptions, 3
	 * banners, 4-12 the nine levels' texts, 13 prompts and help pages. Every slot holds the
	 * English text; only its name on the language screen (0 #93) differs.
	 */
	static byte[][] strings() throws IOException {
		byte[][] tables = new byte[98][];
		for (int t = 0; t < 98; t++) {
			String text = t % 14 == 0 ? MENU + "93 English" + (t == 0 ? "" : " (copy " + (t / 14 + 1) + ")")
					: t % 14 == 1 ? ABOUT : t % 14 == 2 ? LEVELS : t % 14 == 13 ? HELP : "";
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
			71 Items
			72 Combo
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
