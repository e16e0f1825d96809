/**
 * A fixed-capacity last-in, first-out stack of ints. push reports with its result whether the
 * value was stored, and pop returns -1 when the stack is empty.
 */
public final class IndexPool {
    private int size;
    private int capacity;
    private int[] items;

    public IndexPool(int capacity) {

        this.items = new int[capacity];

        this.capacity = capacity;

        this.size = 0;
    }

    public final boolean push(int element) {

        if (this.size < capacity) {
            this.items[this.size] = element;

            this.size++;

            return true;
        }

        this.size = this.capacity;
        System.err.println("FixedStack overflow");
        return false;
    }

    public final int pop() {
        if (this.size > 0) {

            this.size--;

            return this.items[this.size];
        }

        this.size = 0;

        return -1;
    }
}
