/*
 * Fixed-array ring buffer that overwrites its oldest item when full. Its raw indices are exposed
 * so that BDSAudioUpload can walk the slots directly, and an array of n slots holds at most n-1
 * items.
 */
package com.baidu.speech.sigproc.audupload;

public class LoopQueue {
    /**
     * These fields are package-private and BDSAudioUpload reads them directly.
     */
    Object[] buffer;
    int front;
    int rear;
    int size;

    LoopQueue(int size) {
        buffer = new Object[size];
        this.front = 0;
        this.rear = 0;
        this.size = size;
    }

    public int enqueue(Object data) {
        //空间不足，且还有元素，则剔除首元素
        if (this.isFull()) {
            // When the ring is full, the oldest item is dropped by moving front forward before the
            // write.
            this.front = (this.front + 1) % buffer.length;
        }
        buffer[this.rear] = data;
        this.rear = (this.rear + 1) % buffer.length;
        return this.rear;
    }


    public Object dequeue() {
        if (this.isEmpty()) {
            return null;
        }
        Object data = buffer[this.front];
        this.front = (this.front + 1) % buffer.length;
        return data;
    }


    /**
     * The index is not wrapped, so it must be within 0..length-1, and a slot that was never filled
     * returns null.
     */
    public Object get(int i) {
        return buffer[i];
    }

    public int size() {
        if (this.isFull()) {
            return this.size;
        } else {
            return this.rear - this.front;
        }

    }

    public int absSize() {
        if (this.isFull()) {
            return this.size;
        } else {
            // The difference wraps around; for example front 590, rear 10 and length 600 give 20.
            return (this.rear - this.front + buffer.length) % buffer.length;
        }
    }


    public boolean isFull() {
        if ((this.rear + 1) % buffer.length == this.front) {
            return true;
        }
        return false;
    }

    public boolean isEmpty() {
        if (this.front == this.rear) {
            return true;
        }
        return false;
    }

    /**
     * The capacity is kept and all items are discarded.
     */
    public void clear() {
        buffer = new Object[size];
        this.front = 0;
        this.rear = 0;
    }
}
