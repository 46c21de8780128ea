package android.support.v4.a;

/**
 * Map from int keys to values, kept in two parallel arrays sorted by key. A removal only marks its
 * slot, and compaction is put off until an index is read, the size is asked for, or the arrays
 * would have to grow.
 */
public final class l<E> implements Cloneable {
  // Marker for removed entries; they are compacted away lazily by compact()
  private static final Object REMOVED = new Object();
  // True while removed entries are still in the arrays
  private boolean hasRemoved = false;

  // Sorted keys
  private int[] keys;
  // Number of used slots
  private int size;
  // Values, parallel to the keys
  private Object[] values;

  @Override
  public final Object clone() throws CloneNotSupportedException {
	return cloneArrays();
  }
  
  public l() {
    this(10);
  }

  public l(int initialCapacity) {
	if (initialCapacity == 0) {
	  this.keys = ArrayHelpers.EMPTY_INTS;
	  this.values = ArrayHelpers.EMPTY_OBJECTS;
	} else {
	  initialCapacity = ArrayHelpers.capacityFor(initialCapacity);
	  this.keys = new int[initialCapacity];
	  this.values = new Object[initialCapacity];
	}
	this.size = 0;
  }

  /**
   * Clones both arrays so the copy never shares storage with this map. The values themselves are
   * shared.
   */
  private l<E> cloneArrays() {
	  try {
		  @SuppressWarnings("unchecked")
		l<E> copy = (l<E>)super.clone();
	      copy.keys = this.keys.clone();
	      copy.values = this.values.clone();
	      return copy;
	  } catch (CloneNotSupportedException e) {
	      throw new AssertionError(e);
	  }
  }
  
  // Compacts the arrays by dropping removed entries
  private void compact() {
    int n = this.size;
    int o = 0;
    int[] keys = this.keys;
    Object[] values = this.values;

    // Slides live entries left in their original order, so the keys stay sorted. Slots that are
    // emptied are nulled. Example: values [x, a, y] with n=3 become [x, y, null] and size=2.
    for (int i = 0; i < n; i++) {
      Object val = values[i];

      if (val != REMOVED) {
        if (i != o) {
          keys[o] = keys[i];
          values[o] = val;
          values[i] = null;
        }

        o++;
      }
    }

    this.hasRemoved = false;
    this.size = o;
  }

  public final void a(int key, E value) {
	int i = ArrayHelpers.binarySearch(this.keys, this.size, key);

    if (i >= 0) {
      this.values[i] = value;
    } else {
      // Insertion point of a missing key
      i = ~i;

      // The free marked slot sits at the insertion point, so the new key fits between its
      // neighbours without any shifting.
      if (i < this.size && this.values[i] == REMOVED) {
        this.keys[i] = key;
        this.values[i] = value;
        return;
      }

      // Reclaims marked slots before growing. The search is repeated because compaction moves the
      // indices.
      if (this.hasRemoved && this.size >= this.keys.length) {
        compact();
        i = ~ArrayHelpers.binarySearch(this.keys, this.size, key);
      }

      if (this.size >= this.keys.length) {
    	int n = ArrayHelpers.capacityFor(this.size + 1);
        int[] nkeys = new int[n];
        Object[] nvalues = new Object[n];
        System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
        System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
        this.keys = nkeys;
        this.values = nvalues;
      }

      // Opens slot i by shifting the tail right. Example: keys [2,5,9] and inserting 7 gives i=2,
      // and 9 moves to index 3.
      if (this.size - i != 0) {
        System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
        System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
      }

      this.keys[i] = key;
      this.values[i] = value;
      this.size++;
    }
  }

  public final int a() {
    if (this.hasRemoved) {
      compact();
    }

    return this.size;
  }

  /**
   * The index counts positions after compaction and must be below a().
   */
  public final int c(int index) {
    if (this.hasRemoved) {
      compact();
    }

    return this.keys[index];
  }

  public final E d(int index) {
    if (this.hasRemoved) {
      compact();
    }
    
    @SuppressWarnings("unchecked")
	E value = (E)this.values[index];
    return value;
  }

  /**
   * Nulls the values to drop their references. Old keys stay in place but are hidden because size
   * is 0.
   */
  public final void b() {
    int n = this.size;
    Object[] values = this.values;

    for (int i = 0; i < n; i++) {
      values[i] = null;
    }

    this.size = 0;
    this.hasRemoved = false;
  }

  @Override
  public final String toString() {
    // Calling a() first compacts, so c(i) and d(i) in the loop never reshuffle the arrays.
    if (a() <= 0) {
      return "{}";
    }

	StringBuilder buffer = new StringBuilder(this.size * 28);
    buffer.append('{');

    for (int i = 0; i < this.size; i++) {
      if (i > 0) {
        buffer.append(", ");
      }

      int key = c(i);
      buffer.append(key);
      buffer.append('=');

      Object value = d(i);

      // A map that holds itself prints a label instead of recursing without end.
      if (value != this) {
        buffer.append(value);
      } else {
        buffer.append("(this Map)");
      }
    }

    buffer.append('}');
    return buffer.toString();
  }

  public final E a(int key) {
	int i = ArrayHelpers.binarySearch(this.keys, this.size, key);

    // Returns null for a missing key, a removed key, or a stored null, with no way to tell them
    // apart.
    if ((i < 0) || (this.values[i] == REMOVED)) {
      return null;
    }

    @SuppressWarnings("unchecked")
	E value = (E)this.values[i];
    return value;
  }

  public final void b(int key) {
    int i = ArrayHelpers.binarySearch(this.keys, this.size, key);

    // A key that is absent or already removed leaves the map unchanged.
    if ((i >= 0) && (this.values[i] != REMOVED)) {
      this.values[i] = REMOVED;
      this.hasRemoved = true;
    }
  }
}
