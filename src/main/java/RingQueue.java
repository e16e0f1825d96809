/**
 * Queue of ints in a fixed ring that marks empty slots with -1. Head and tail only grow, and taken
 * modulo capacity they index the buffer. Once the queue is full, push overwrites the oldest value
 * by moving head forward. pop returns -1 on an empty slot, so a pushed -1 looks the same as empty.
 * A capacity below one becomes one.
 */
public final class RingQueue {

    private int capacity;
    private int[] buffer;
    private int tail = 0;
    private int head = 0;

    public RingQueue(int capacity) {
        this.capacity = capacity;
        if (this.capacity <= 0) {
            System.out.println("Warning null size queue is not allowed");
            this.capacity = 1;
        }
        this.buffer = new int[this.capacity];
        for (int i = 0; i < this.capacity; i++) {
            this.buffer[i] = -1;
        }
    }

    public final void push(int value) {
        int index = this.tail % this.capacity;
        this.buffer[index] = value;
        this.tail++;
        // When full, the oldest entry is overwritten
        if (this.tail >= this.head + this.capacity) {
            this.head = this.tail - this.capacity;
        }
    }

    public final int pop() {
        int index = this.head % this.capacity;
        if (this.buffer[index] != -1) {
            int value = this.buffer[index];
            this.buffer[index] = -1;
            this.head++;
            return value;
        }
        return -1;
    }

    public final int peek() {
        int index = this.head % this.capacity;
        return this.buffer[index];
    }
}
