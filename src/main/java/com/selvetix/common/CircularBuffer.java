/*
 * Keeps a fixed ring of preallocated byte slots. store copies data into the slot after head and
 * advances head; read advances tail and returns that slot. Both indices start at -1 and wrap to 0.
 * When store sees the unread backlog pass half the ring, it moves tail to just behind the newest
 * entry, so readers skip older audio.
 */
package com.selvetix.common;

import java.util.concurrent.Semaphore;

public class CircularBuffer {
    private static final int invalidRatio = 50;
    private int bufferSize = 0;
    private int head;
    private Semaphore mLock;
    private int numElement;
    private int tail;
    private VoiceBuffer[] list = null;

    public CircularBuffer(int number, int size) {
        this.numElement = 0;
        this.bufferSize = 0;
        if (number <= 0) {
            throw new IllegalArgumentException("Number of element less equal to zero");
        }
        this.numElement = number;
        this.bufferSize = size;
        this.list = new VoiceBuffer[number];
        for (int i = 0; i < number; i++) {
            this.list[i] = new VoiceBuffer(size);
        }
        this.tail = -1;
        this.head = -1;
        // Starts with one permit per slot and gains one more with each store.
        this.mLock = new Semaphore(this.numElement);
    }

    public class VoiceBuffer {
        public byte[] buffer;
        public int readSize;

        public VoiceBuffer(int bufferSize) {
            this.buffer = null;
            this.buffer = new byte[bufferSize];
        }
    }

    public void store(byte[] input, int readSize) {
        // readSize must fit both the input and the slot size given to the constructor, or
        // arraycopy throws.
        System.arraycopy(input, 0, this.list[this.head + 1].buffer, 0, readSize);
        this.list[this.head + 1].readSize = readSize;
        this.head++;
        int newHead = this.head;
        int oldTail = this.tail;
        int count = this.numElement;
        // Backlog from tail to the new head. For example, count 10, tail 7 and new head 2 give 2 +
        // (10 - 1 - 7) = 4, and the limit is 10 * 50 / 100 = 5.
        int length = newHead >= oldTail ? newHead - oldTail : newHead + (count - 1 - oldTail);
        // drop older entries once the backlog exceeds half of the buffer
        if (length > (count * invalidRatio) / 100) {
            this.tail = newHead - 1;
        }
        if (newHead == count - 1) {
            this.head = 0;
        }
        this.mLock.release();
    }

    /**
     * Returns the slot itself, so a later store into that slot overwrites what the caller holds.
     */
    public VoiceBuffer read() throws InterruptedException {
        while (this.tail == this.head) {
            this.mLock.acquire();
        }
        int next = this.tail + 1;
        this.tail = next;
        VoiceBuffer result = this.list[next];
        if (this.tail == this.numElement - 1) {
            this.tail = 0;
        }
        return result;
    }

    public int getSize() {
        return this.numElement;
    }
}
