/*
 * Ring of preallocated byte slots passed from a producer calling store to a consumer blocking in
 * read. A semaphore wakes the reader, and each store drops unread backlog once more than half the
 * slots are pending.
 */
package com.privalin.www.streaming_player;

import java.util.concurrent.Semaphore;

public class CircularBuffer {

	private static final int invalidRatio = 50;

	public class VoiceBuffer {
		public byte[] buffer;
		public int readSize;

		public VoiceBuffer(int size) {
			buffer = new byte[size];
		}

	}

	private int numElement = 0;
	private int bufferSize = 0;

	private VoiceBuffer[] list = null;

	private int head;
	private int tail;

	private Semaphore mLock;

	public CircularBuffer(int num, int size) {
		if (num <= 0) {
			throw new IllegalArgumentException("Number of element less equal to zero");
		}
		numElement = num;
		bufferSize = size;
		list = new VoiceBuffer[num];
		for (int i = 0; i < numElement; i++) {
			list[i] = new VoiceBuffer(size);
		}
		head = tail = -1;
		
		mLock = new Semaphore(num);
	}

	public synchronized void store(byte[] data, int len) {

		// len must not exceed the slot size given to the constructor, or arraycopy throws.
		System.arraycopy(data, 0, list[head + 1].buffer, 0, len);
		list[head + 1].readSize = len;
		head++;

		// Drop stale data when the buffer gets too full
		int dataSize = head >= tail ? head - tail : head + (numElement - 1 - tail);
		// With num 4 the limit is 2: the third unread store gives dataSize 3, so tail moves to
		// head-1 and the next read returns the newest slot.
		if (dataSize > numElement * invalidRatio / 100) {
			tail = head - 1;
		}

		head = (head == numElement - 1) ? 0 : head;
		
		mLock.release();
	}

	public VoiceBuffer read() throws InterruptedException {

		while (tail == head) {
			mLock.acquire();
		}

		synchronized (this) {
			tail++;
			// The slot itself is returned, not a copy, so a later store may overwrite its bytes.
			final VoiceBuffer next = list[tail];
			tail = (tail == numElement - 1) ? 0 : tail;

			return next;
		}
	}

	public int getSize() {
		return numElement;
	}
}
