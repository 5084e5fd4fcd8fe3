/*
 * Loads resources from the root of the MIDlet class's classpath by numeric id or name, and decodes
 * images through imageCache, keyed by id. getImage reads bytes with readResourceBytes, decodes
 * them with Image.createImage and stores the result; evictImage removes an entry so the next
 * request reads and decodes it again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	GameCore midlet;
	KeyValueStore imageCache;

	public ResourceLoader(GameCore owner)
	{
		this.midlet = owner;
	}

	public final void evictImage(int id)
	{
		imageCache.removeByKey(id);
	}

	/**
	 * The id's decimal text is the resource name: id 12 reads "/12".
	 */
	public final Image getImage(int id)
	{
		Image image;
		if (imageCache.containsKey(id))
        {
			image = (Image) imageCache.get(id);
		}
        else
        {

			byte[] data = this.readResourceBytes(id + "");
			image = Image.createImage(data, 0, data.length);
			imageCache.put(id, image);
		}

		return image;
	}

	public final InputStream getResourceStreamById(int id)
    {
		return this.midlet.getMidlet().getClass().getResourceAsStream("/" + id);
	}

	public final InputStream getResourceStream(String name)
    {
		return this.midlet.getMidlet().getClass().getResourceAsStream("/" + name);
	}

	/**
	 * Reads until end of stream in 1 KB chunks; on a read error it prints the error and returns
	 * null, and each close is tried separately so one failure does not skip the other.
	 */
	public final byte[] readResourceBytes(String filename)
    {
		byte[] data = null;
		InputStream is = this.midlet.getMidlet().getClass().getResourceAsStream("/" + filename);
		DataInputStream dataStream = new DataInputStream(is);

		try
        {
			// read to the end: available() need not be the whole size
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n = dataStream.read(chunk); n != -1; n = dataStream.read(chunk))
				bytes.write(chunk, 0, n);
			data = bytes.toByteArray();
		}
        catch (Exception e)
        {
			GameCore.printError(e);
		}

		try
        {
            dataStream.close();
        }
		catch (Exception e)
        {
			GameCore.printError(e);
		}

		try
        {
			is.close();
		}
		catch (Exception e)
        {
			GameCore.printError(e);
		}

		return data;
	}
}
