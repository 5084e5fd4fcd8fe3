import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes the binary resources the game reads from their readable sources in src/main/res
 * (run by the build: java src/build/ResourceConverter.java <source dir> <output dir>).
 *
 * lang.txt    "language <file> <display name>"   -> lang.dat, and <file>.txt ("<id> <text>" lines) -> <file>.dat
 * sounds.txt  "mime <type>" x 6, "sound <id> <mime index>"  -> 500
 * font.txt    "<char> <x> <y> <w> <h>"           -> default_small_font_f.dat
 * frames.txt  frame library                      -> 10 (records) and 11 (offset table)
 * anims.txt   animations                         -> one file per animation id
 *
 * Frames: "frame <id> image <img>", "frame <id> rect <img> <x> <y> <w> <h>",
 * "frame <id> fill <img> <leftW> <rightEdge> <top> <bottom>", "frame <id> same <other id>",
 * "frame <id> group" followed by indented entries.
 * Entries: "sub <frame id> <x> <y> <flipped>", "point <id> <x> <y>", "box <id> <x> <y> <w> <h> <fill> <border>".
 * Animations: "anim <id>", then "seq <start> <length> <delay>", "layer <start> <length>" followed by
 * indented entries, and "tween <layer> <layer> <curve>". Colours are 0xRRGGBB or -1; "#" starts a comment.
 */
public final class ResourceConverter
{
	private static File source;
	private static File output;

	public static void main(String[] args) throws IOException
	{
		source = new File(args[0]);
		output = new File(args[1]);
		output.mkdirs();
		convertLanguages();
		convertSounds();
		convertFont();
		convertFrames();
		convertAnimations();
	}

	private static List<String[]> read(String name) throws IOException
	{
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(source, name)), "UTF-8"));
		for (String line; (line = in.readLine()) != null;)
		{
			int comment = line.indexOf('#');
			if (comment >= 0 && !name.startsWith("lang_") && !name.equals("font.txt"))
				line = line.substring(0, comment);
			if (line.trim().length() > 0)
				lines.add(new String[] { line.startsWith(" ") || line.startsWith("\t") ? "\t" : "", line.trim() });
		}
		in.close();
		return lines;
	}

	private static void write(String name, ByteArrayOutputStream bytes) throws IOException
	{
		FileOutputStream out = new FileOutputStream(new File(output, name));
		bytes.writeTo(out);
		out.close();
	}

	private static int number(String value)
	{
		return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
	}

	private static void writeInts(DataOutputStream out, String[] words, int from) throws IOException
	{
		for (int i = from; i < words.length; i++)
			out.writeInt(number(words[i]));
	}

	private static void convertLanguages() throws IOException
	{
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		List<String[]> languages = read("lang.txt");
		out.writeShort(languages.size());
		for (String[] line : languages)
		{
			String[] words = line[1].split(" ", 3);
			out.writeUTF(words[2]);
			out.writeUTF(words[1] + ".dat");
			convertStrings(words[1]);
		}
		write("lang.dat", table);
	}

	private static void convertStrings(String name) throws IOException
	{
		TreeMap<Integer, String> strings = new TreeMap<Integer, String>();
		for (String[] line : read(name + ".txt"))
		{
			String[] words = line[1].split(" ", 2);
			strings.put(Integer.valueOf(words[0]), words.length > 1 ? words[1] : "");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int count = strings.lastKey().intValue() + 1;
		out.writeInt(count);
		for (int i = 0; i < count; i++)
			out.writeUTF(strings.containsKey(i) ? strings.get(i) : "");
		write(name + ".dat", bytes);
	}

	private static void convertSounds() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		TreeMap<Integer, Integer> sounds = new TreeMap<Integer, Integer>();
		for (String[] line : read("sounds.txt"))
		{
			String[] words = line[1].split(" ");
			if (words[0].equals("mime"))
				out.writeUTF(words[1]);
			else
				sounds.put(Integer.valueOf(words[1]), Integer.valueOf(words[2]));
		}
		int count = sounds.lastKey().intValue() - 500;
		out.writeInt(count);
		for (int i = 0; i < count; i++)
			out.writeInt(sounds.containsKey(501 + i) ? sounds.get(501 + i).intValue() : -1);
		write("500", bytes);
	}

	private static void convertFont() throws IOException
	{
		StringBuffer chars = new StringBuffer();
		ByteArrayOutputStream metrics = new ByteArrayOutputStream();
		DataOutputStream glyphs = new DataOutputStream(metrics);
		for (String[] line : read("font.txt"))
		{
			String[] words = line[1].substring(2).split(" ");
			chars.append(line[1].charAt(0));
			glyphs.writeInt(number(words[0]) << 16 | number(words[1]));
			glyphs.writeInt(number(words[2]) << 16 | number(words[3]));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(chars.toString());
		metrics.writeTo(out);
		write("default_small_font_f.dat", bytes);
	}

	/** Writes a group body: the entry count, then each entry as the reader takes it. */
	private static void writeGroup(DataOutputStream out, List<String[]> lines, int from) throws IOException
	{
		int count = 0;
		while (from + count < lines.size() && lines.get(from + count)[0].length() > 0)
			count++;
		out.writeInt(count);
		for (int i = from; i < from + count; i++)
		{
			String[] words = lines.get(i)[1].split("\\s+");
			writeInts(out, words, 1);
		}
	}

	private static void convertFrames() throws IOException
	{
		List<String[]> lines = read("frames.txt");
		TreeMap<Integer, Integer> offsets = new TreeMap<Integer, Integer>();
		ByteArrayOutputStream library = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(library);
		String[] types = { "", "image", "rect", "group", "", "fill" };
		for (int i = 0; i < lines.size(); i++)
		{
			String[] words = lines.get(i)[1].split("\\s+");
			if (lines.get(i)[0].length() > 0)
				continue;
			int id = number(words[1]);
			if (words[2].equals("same"))
			{
				offsets.put(id, offsets.get(number(words[3])));
				continue;
			}
			offsets.put(id, out.size());
			int type = java.util.Arrays.asList(types).indexOf(words[2]);
			out.writeInt(type);
			if (type == 3)
				writeGroup(out, lines, i + 1);
			else
				writeInts(out, words, 3);
		}
		write("10", library);
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(table);
		int count = offsets.lastKey().intValue() + 1;
		index.writeInt(count);
		for (int i = 0; i < count; i++)
			index.writeInt(offsets.containsKey(i) ? offsets.get(i).intValue() : 0);
		write("11", table);
	}

	private static void convertAnimations() throws IOException
	{
		List<String[]> lines = read("anims.txt");
		for (int i = 0; i < lines.size();)
		{
			String id = lines.get(i++)[1].split("\\s+")[1];
			List<String[]> sequences = new ArrayList<String[]>();
			ByteArrayOutputStream layers = new ByteArrayOutputStream();
			DataOutputStream layerOut = new DataOutputStream(layers);
			ByteArrayOutputStream tweens = new ByteArrayOutputStream();
			DataOutputStream tweenOut = new DataOutputStream(tweens);
			int layerCount = 0;
			for (; i < lines.size() && !lines.get(i)[1].startsWith("anim "); i++)
			{
				String[] words = lines.get(i)[1].split("\\s+");
				if (words[0].equals("seq"))
					sequences.add(words);
				else if (words[0].equals("tween"))
					writeInts(tweenOut, words, 1);
				else if (words[0].equals("layer"))
				{
					layerCount++;
					writeInts(layerOut, words, 1);
					layerOut.writeInt(3);
					writeGroup(layerOut, lines, i + 1);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(sequences.size());
			for (String[] words : sequences)
				writeInts(out, words, 1);
			out.writeInt(layerCount);
			layers.writeTo(out);
			tweens.writeTo(out);
			write(id, bytes);
		}
	}
}
