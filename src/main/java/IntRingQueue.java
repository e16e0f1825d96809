/**
 * Holds ints in a fixed-size ring where -1 marks an empty slot; when the ring is full, push
 * overwrites the oldest value and moves head past it.
 */
public final class IntRingQueue
{
    private int capacity;
    private int head;
    private int tail;
    private int[] buffer;

    public IntRingQueue(int capacity)
    {
        head = 0;
        tail = 0;
        this.capacity = capacity;
        // A capacity of 0 or less is raised to 1, so the modulo in push, pop and peek never
        // divides by zero.
        if (this.capacity <= 0)
        {
            System.out.println("Warning null size queue is not allowed");
            this.capacity = 1;
        }
        buffer = new int[this.capacity];
        for (int i = 0; i < this.capacity; i++)
        {
            buffer[i] = -1;
        }
    }

    public final void push(int value)
    {
        int wrappedIndex = tail % capacity;
        buffer[wrappedIndex] = value;
        tail++;
        if (tail >= head + capacity)
        {
            head = tail - capacity;
        }
    }

    public final int pop()
    {
        int index = head % capacity;
        // A slot holding -1 counts as empty, so pop returns -1 and head stays put. For capacity 3,
        // pushing a, b, c and d overwrites a and sets head to 1, so pop returns b.
        if (buffer[index] != -1)
        {
            int value = buffer[index];
            buffer[index] = -1;
            this.head++;
            return value;
        }
        else
        {
            return -1;
        }
    }

    public final int peek()
    {
        int wrappedIndex = head % capacity;
        return buffer[wrappedIndex];
    }
}
