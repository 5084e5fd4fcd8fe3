/*
 * Wraps a byte array in a DataInputStream for typed reads; call open before using dataIn, and
 * close shuts both streams and nulls the fields so the next open starts fresh.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class DataReader
{
	DataInputStream dataIn = null;
	ByteArrayInputStream byteStream = null;

	public final void close()
    {
		closeStreams();
		dataIn = null;
		byteStream = null;
	}

	public final void open(byte[] input)
    {
		this.byteStream = new ByteArrayInputStream(input);
		this.dataIn = new DataInputStream(this.byteStream);
	}

	public final void closeStreams()
    {
		if (this.dataIn != null)
        {
			try
            {
				this.dataIn.close();
			}
			catch (Exception e)
            {
			}
		}

		// Each stream is closed in its own try, so a failure on dataIn still lets byteStream
		// close.
		if (this.byteStream != null)
        {
			try
            {
				this.byteStream.close();
			}
			catch (Exception e)
            {
			}
		}
	}
}
