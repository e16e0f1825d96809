/**
 * Bounded int stack over an array sized at construction: push stores at index size and returns
 * false, logging to stderr, once full; pop returns -1 when empty.
 */
public final class FixedStack
{
	private int capacity;
	private int size;
	private int[] items;
	
	public FixedStack(int capacity)
	{
		items = new int[capacity];
		this.capacity = capacity;
		size = 0;
	}
	
	public final boolean push(int value)
	{
		if(size < capacity)
		{
			items[size] = value;
			size++;
			return true;
		}
		else
		{
			size = capacity;
			System.err.println("FixedStack overflow");
			return false;
		}
	}
	
	public final int pop()
	{
		if(size > 0)
		{
			return items[--size];
		}
		else
		{
			size = 0;
			return -1;
		}
	}
}
