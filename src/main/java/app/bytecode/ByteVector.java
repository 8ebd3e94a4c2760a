package app.bytecode;

/**
 * Growable big-endian byte buffer. Only the first length bytes of data are content; the rest is
 * spare capacity.
 */
public class ByteVector
{
    public byte[] data;

    public int length;

    public ByteVector()
    {
        data = new byte[64];
    }

    public ByteVector(int initialSize)
    {
        data = new byte[initialSize];
    }

        /**
         * Enlarge this byte vector so that it can receive <code>size</code> more bytes of data.
         * 
         * @param size
         *            number of additional bytes that this byte vector should be able to receive.
         */
        public final void grow(final int size)
        {
            // Grows to at least double the capacity. Example: capacity 64, length 60, size 10
            // gives 128; length 60, size 100 gives 160. Only the first length bytes are copied.
            int newSize = data.length * 2;
            if (newSize <= length + size)
            {
                newSize = length + size;
            }
            byte[] newData = new byte[newSize];
            System.arraycopy(data, 0, newData, 0, length);
            data = newData;
        }

            /**
             * Puts two bytes into this byte vector. The byte vector is automatically enlarged if necessary.
             * 
             * @param b1
             *            a byte.
             * @param b2
             *            another byte.
             * @return this byte vector.
             */
            public ByteVector putBytePair(final int b1, final int b2)
            {
                int newLength = length;
                if (newLength + 2 > data.length)
                {
                    grow(2);
                }
                // Read after grow, because grow replaces this.data with a new array.
                byte[] data = this.data;
                data[newLength++] = (byte)b1;
                data[newLength++] = (byte)b2;
                length = newLength;
                return this;
            }

            /**
             * Puts a byte and a short into this byte vector. The byte vector is automatically enlarged if necessary.
             * 
             * @param b
             *            a byte.
             * @param s
             *            a short.
             * @return this byte vector.
             */
            public ByteVector putByteShort(final int b, final int s)
            {
                int newLength = length;
                if (newLength + 3 > data.length)
                {
                    grow(3);
                }
                byte[] data = this.data;
                data[newLength++] = (byte)b;
                // The short is written high byte first; only the low 16 bits of s are kept.
                data[newLength++] = (byte)(s >>> 8);
                data[newLength++] = (byte)s;
                length = newLength;
                return this;
            }

            /**
             * Puts one byte into this byte vector. The byte vector is automatically enlarged if necessary.
             * 
             * @param b
             *            a byte.
             * @return this byte vector.
             */
            public ByteVector putByte(final int b)
            {
                int length = this.length;
                if (length + 1 > data.length)
                {
                    grow(1);
                }
                data[length++] = (byte)b;
                this.length = length;
                return this;
            }

            /**
             * Puts an array of bytes into this byte vector. The byte vector is automatically enlarged if necessary.
             * 
             * @param b
             *            an array of bytes. May be <tt>null</tt> to put <tt>len</tt> null bytes into this byte vector.
             * @param off
             *            index of the fist byte of b that must be copied.
             * @param len
             *            number of bytes of b that must be copied.
             * @return this byte vector.
             */
            public ByteVector putBytes(final byte[] b, final int off, final int len)
            {
                // With b null, length still advances by len and those bytes keep whatever the
                // array holds there.
                if (length + len > data.length)
                {
                    grow(len);
                }
                if (b != null)
                {
                    System.arraycopy(b, off, data, length, len);
                }
                length += len;
                return this;
            }

            /**
             * Puts an int into this byte vector. The byte vector is automatically enlarged if necessary.
             * 
             * @param i
             *            an int.
             * @return this byte vector.
             */
            public ByteVector putInt(final int i)
            {
                int length = this.length;
                if (length + 4 > data.length)
                {
                    grow(4);
                }
                byte[] data = this.data;
                // Big-endian: 0x01020304 is written as 01 02 03 04.
                data[length++] = (byte)(i >>> 24);
                data[length++] = (byte)(i >>> 16);
                data[length++] = (byte)(i >>> 8);
                data[length++] = (byte)i;
                this.length = length;
                return this;
            }

            /**
             * Puts a short into this byte vector. The byte vector is automatically enlarged if necessary.
             * 
             * @param s
             *            a short.
             * @return this byte vector.
             */
            public ByteVector putShort(final int s)
            {
                int length = this.length;
                if (length + 2 > data.length)
                {
                    grow(2);
                }
                byte[] data = this.data;
                data[length++] = (byte)(s >>> 8);
                data[length++] = (byte)s;
                this.length = length;
                return this;
            }

            /**
             * Puts a string into this byte vector, one byte per character, preceded by its length in two bytes.
             * The byte vector is automatically enlarged if necessary. Only characters from 1 to 127 are supported;
             * any other character throws an {@link UnsupportedOperationException}.
             * 
             * @param s
             *            the String to encode.
             * @return this byte vector.
             */
            public ByteVector putUtf8(final String s)
            {
                // The prefix keeps only the low 16 bits of the character count, so counts above
                // 65535 wrap. This method advances the field length directly, not a local copy.
                int charLength = s.length();
                if (length + 2 + charLength > data.length)
                {
                    grow(2 + charLength);
                }
                // Read after grow, because grow replaces this.data with a new array.
                byte[] data = this.data;
                data[length++] = (byte)(charLength >>> 8);
                data[length++] = (byte)charLength;
                for (int i = 0; i < charLength; ++i)
                {
                    char c = s.charAt(i);
                    // A rejected character throws after the prefix and the earlier characters have
                    // already been appended and length advanced.
                    if (c < '\001' || c > '\177')
                    {
                        throw new UnsupportedOperationException();
                    }
                    data[length++] = (byte)c;
                }
                return this;
            }
}
