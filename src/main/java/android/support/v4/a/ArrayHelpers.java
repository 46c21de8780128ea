package android.support.v4.a;

/**
 * Array helpers shared by the int-keyed map l: the empty arrays of an unsized map, the length to
 * allocate for a wanted capacity, and the binary search over the sorted keys.
 */
final class ArrayHelpers {
  // Shared by every map created with capacity 0; never written, since a put grows first
  static final int[] EMPTY_INTS = new int[0];
  static final Object[] EMPTY_OBJECTS = new Object[0];

  private ArrayHelpers() {
  }

  /**
   * The array length to allocate for at least the wanted capacity: the next power of two, so that
   * growing one entry at a time copies the arrays only a logarithmic number of times.
   */
  static int capacityFor(int need) {
    int n = 4;
    while (n < need) {
      n <<= 1;
    }
    return n;
  }

  /**
   * Binary search over the first size keys, which are sorted. Returns the key's index, or the
   * bitwise complement of the index where it would be inserted.
   */
  static int binarySearch(int[] keys, int size, int key) {
    int lo = 0;
    int hi = size - 1;

    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      int midVal = keys[mid];

      if (midVal < key) {
        lo = mid + 1;
      } else if (midVal > key) {
        hi = mid - 1;
      } else {
        return mid;
      }
    }
    return ~lo;
  }
}
