/*
 * Circular byte queue. write appends at readPos + available and wraps past the end of the array;
 * peek and read take bytes starting at readPos. When a write does not fit, grow copies the live
 * bytes to the start of a larger array first. available counts the bytes buffered.
 */
package com.nokia.mid.appl.kqq4.qq.comm;

public final class RingBuffer {
   public int readPos = 0;
   public int available = 0;
   public int capacity;
   private byte[] buffer;

   public RingBuffer(int capacity) {
      this.capacity = capacity;
      this.readPos = 0;
      this.buffer = new byte[capacity];
   }

   /**
    * Example of growth: with capacity 1024, 1000 bytes buffered and a 100-byte write, only 24
    * bytes are free. The new capacity is 2124, the old bytes move to 0..999 and the new ones go to
    * 1000..1099. Any exception is swallowed, and the write is then lost.
    */
   public final void write(byte[] data, int length) {
      try {
         if(this.free() < length) {
            int stored = this.grow((length + this.available) * 1 + this.capacity);

            for(int i = 0; i < length; ++i) {
               this.buffer[this.readPos + stored + i] = data[i];
            }

            this.available += length;
         } else {
            int i;
            if(this.readPos + this.available + length <= this.capacity) {
               for(i = 0; i < length; ++i) {
                  this.buffer[this.readPos + this.available + i] = data[i];
               }

               this.available += length;
            } else {
               // the data wraps around the end of the array
               if(this.readPos + this.available <= this.capacity) {
                  int tail = this.capacity - (this.available + this.readPos);

                  for(i = 0; i < tail; ++i) {
                     this.buffer[this.readPos + this.available + i] = data[i];
                  }

                  for(i = 0; i < length - tail; ++i) {
                     this.buffer[i] = data[tail + i];
                  }
               } else if(this.readPos + this.available > this.capacity) {
                  // The write position has already wrapped, so the whole write is contiguous from
                  // the wrapped offset.
                  int start = this.readPos + this.available - this.capacity;

                  for(i = 0; i < length; ++i) {
                     this.buffer[start + i] = data[i];
                  }
               }

               this.available += length;
            }
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Copies bytes without consuming them; returns null if fewer than offset + length bytes are
    * buffered. A range that crosses the end of the array is joined from both ends.
    */
   public final byte[] peek(int offset, int length) {
      if(this.available < offset) {
         return null;
      } else if(this.available < offset + length) {
         return null;
      } else {
         byte[] result = new byte[length];
         if(this.readPos + offset <= this.capacity) {
            if(this.readPos + offset + length <= this.capacity) {
               for(int i = 0; i < length; ++i) {
                  result[i] = this.buffer[this.readPos + offset + i];
               }
            } else {
               int tail = this.capacity - (this.readPos + offset);

               int i;
               for(i = 0; i < tail; ++i) {
                  result[i] = this.buffer[this.readPos + offset + i];
               }

               for(int j = 0; j < length - tail; ++j) {
                  result[i + j] = this.buffer[j];
               }
            }
         } else {
            for(int i = 0; i < length; ++i) {
               result[i] = this.buffer[this.readPos + offset - this.capacity + i];
            }
         }

         return result;
      }
   }

   /**
    * Returns null, consuming nothing, if too few bytes are buffered. Example: with capacity 1024,
    * readPos 1000 and a 50-byte read, readPos becomes 50 - 24 = 26.
    */
   public final byte[] read(int length) {
      if(this.available < length) {
         return null;
      } else {
         byte[] result = this.peek(0, length);
         this.available -= length;
         if(this.readPos + length < this.capacity) {
            this.readPos += length;
         } else {
            this.readPos = length - (this.capacity - this.readPos);
         }

         return result;
      }
   }

   private int free() {
      return this.capacity - this.available;
   }

   /**
    * Returns the number of bytes moved, which write uses as its append offset now that readPos is
    * 0.
    */
   private int grow(int newCapacity) {
      byte[] grown = new byte[newCapacity];
      int count = this.available;
      byte[] current = this.peek(0, this.available);

      for(int i = 0; i < count; ++i) {
         grown[i] = current[i];
      }

      this.buffer = grown;
      this.capacity = newCapacity;
      this.readPos = 0;
      return count;
   }
}
