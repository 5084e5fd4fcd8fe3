/*
 * Opens a named record store, creating it if absent, and reads its first record; failures leave
 * recordStore null or return null instead of throwing.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreWrapper
{
	String storeName;
	RecordStore recordStore;

	public final void open(String name)
    {
		try
        {
			this.recordStore = RecordStore.openRecordStore(name, true);
			this.storeName = name;
		}
		catch (Exception e)
        {
			this.recordStore = null;
		}
	}

	public final void close()
    {
		try
        {
			this.recordStore.closeRecordStore();
		}
		catch (Exception e)
        {
			this.recordStore = null;
		}
	}

	public final byte[] readRecord()
    {
		byte[] result = null;
		try
        {
			if (this.recordStore != null)
            {
				// Record IDs start at 1, so this reads the first record added.
				result = this.recordStore.getRecord(1);
			}
		}
		catch (Exception e)
        {
			result = null;
		}

		return result;
	}
}
