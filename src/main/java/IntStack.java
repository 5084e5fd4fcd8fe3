/**
 * Growable int array used as a stack with indexed access: slots 0 to size-1 hold the values, and
 * out-of-range reads, pops and removals return 0 instead of throwing. The byte constructor sets
 * growth to 5.
 */
public final class IntStack
{
	int[] elements;
	int size;

	private int growth;
	private int capacity;

	private final boolean isValidIndex(int value)
	{
		if ((value < 0) || (value > (this.size - 1)))
		{
			return false;
		}

		return true;
	}

	public IntStack(byte marker)
	{
		this.growth = 5;
		this.capacity = this.growth;
		this.clear();
	}

	public final int get(int index)
	{
		return !this.isValidIndex(index) ? 0 : this.elements[index];
	}

	public final void clear()
	{
		this.elements = null;
		this.elements = new int[this.capacity];
		this.size = 0;
	}

	public final int pop()
	{
		if (this.size > 0)
		{
			return this.elements[--this.size];
		}
		else
		{
			return 0;
		}
	}

	public final void push(int value)
	{
		// size is raised first, so the new value lands at size-1 below.
		++this.size;
		if ((this.elements == null) || (this.elements.length <= 0))
		{
			this.clear();
		}

		// Grows once size passes length-1, keeping a spare slot; e.g. length 5, the fifth push
		// makes size 5 > 4, and the loop picks 10.
		if (this.size > this.elements.length - 1)
		{
			int newCapacity;
			for (newCapacity = this.elements.length + this.growth; newCapacity < this.size; newCapacity += this.growth)
			{
			}

			int[] grown = new int[newCapacity];
			GameCore.copyInts(this.elements, grown);
			this.elements = null;
			this.elements = grown;
		}

		this.elements[this.size - 1] = value;
	}

	public final int removeAt(int index)
	{
		if (!this.isValidIndex(index))
		{
			return 0;
		}
		else if (index == this.size - 1)
		{
			return this.pop();
		}
		else
		{
			int removed = this.elements[index];
			// Shifts the later values left over the removed slot, e.g. size 4, index 1 moves slots
			// 2..3 to 1..2.
			GameCore.copyArray(this.elements, index + 1, this.elements, index, this.size - (index + 1));
			--this.size;
			return removed;
		}
	}

	public final void trimToSize()
	{
		if (this.size == 0)
		{
			// An empty stack drops its array; push rebuilds it through clear.
			this.elements = null;
		}
		else
		{
			int[] trimmed = new int[this.size];
			GameCore.copyArray(this.elements, 0, trimmed, 0, this.size);
			this.elements = null;
			this.elements = trimmed;
		}
	}

	public IntStack()
	{
	}
}
