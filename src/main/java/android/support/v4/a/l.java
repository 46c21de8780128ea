package android.support.v4.a;

/**
 * Map from int keys to values, kept in two parallel arrays sorted by key. A removal only marks its
 * slot, and compaction is put off until an index is read, the size is asked for, or the arrays
 * would have to grow.
 */
public final class l<E> implements Cloneable {
  // Marker for removed entries; they are compacted away lazily by d()
  private static final Object a = new Object();
  // True while removed entries are still in the arrays
  private boolean b = false;

  // Sorted keys
  private int[] c_3;
  // Number of used slots
  private int e;
  // Values, parallel to the keys
  private Object[] d;

  @Override
  public final Object clone() throws CloneNotSupportedException {
	return c();
  }
  
  public l() {
    this(10);
  }

  public l(int initialCapacity) {
	if (initialCapacity == 0) {
	  this.c_3 = c.a;
	  this.d = c.c;
	} else {
	  initialCapacity = c.a(initialCapacity);
	  this.c_3 = new int[initialCapacity];
	  this.d = new Object[initialCapacity];
	}
	this.e = 0;
  }

  /**
   * Clones both arrays so the copy never shares storage with this map. The values themselves are
   * shared.
   */
  private l<E> c() {
	  try {
		  @SuppressWarnings("unchecked")
		l<E> e = (l<E>)super.clone();
	      e.c_3 = (int[]) this.c_3.clone();
	      e.d = (Object[]) this.d.clone();
	      return e;
	  } catch (CloneNotSupportedException e) {
	      throw new AssertionError(e);
	  }
  }
  
  // Compacts the arrays by dropping removed entries
  private void d() {
    int n = this.e;
    int o = 0;
    int[] keys = this.c_3;
    Object[] values = this.d;

    // Slides live entries left in their original order, so the keys stay sorted. Slots that are
    // emptied are nulled. Example: values [x, a, y] with n=3 become [x, y, null] and e=2.
    for (int i = 0; i < n; i++) {
      Object val = values[i];

      if (val != a) {
        if (i != o) {
          keys[o] = keys[i];
          values[o] = val;
          values[i] = null;
        }

        o++;
      }
    }

    this.b = false;
    this.e = o;
  }

  public final void a(int key, E value) {
	int i = c.a(this.c_3, this.e, key);

    if (i >= 0) {
      this.d[i] = value;
    } else {
      // Insertion point of a missing key
      i = i ^ 0xffffffff;

      // The free marked slot sits at the insertion point, so the new key fits between its
      // neighbours without any shifting.
      if (i < this.e && this.d[i] == a) {
        this.c_3[i] = key;
        this.d[i] = value;
        return;
      }

      // Reclaims marked slots before growing. The search is repeated because compaction moves the
      // indices.
      if (this.b && this.e >= this.c_3.length) {
        d();
        i = c.a(this.c_3, this.e, key) ^ 0xffffffff;
      }

      if (this.e >= this.c_3.length) {
    	int n = c.a(this.e + 1);
        int[] nkeys = new int[n];
        Object[] nvalues = new Object[n];
        System.arraycopy(this.c_3, 0, nkeys, 0, this.c_3.length);
        System.arraycopy(this.d, 0, nvalues, 0, this.d.length);
        this.c_3 = nkeys;
        this.d = nvalues;
      }

      // Opens slot i by shifting the tail right. Example: keys [2,5,9] and inserting 7 gives i=2,
      // and 9 moves to index 3.
      if (this.e - i != 0) {
        System.arraycopy(this.c_3, i, this.c_3, i + 1, this.e - i);
        System.arraycopy(this.d, i, this.d, i + 1, this.e - i);
      }

      this.c_3[i] = key;
      this.d[i] = value;
      this.e++;
    }
  }

  public final int a() {
    if (this.b) {
      d();
    }

    return this.e;
  }

  /**
   * The index counts positions after compaction and must be below a().
   */
  public final int c(int index) {
    if (this.b) {
      d();
    }

    return this.c_3[index];
  }

  public final E d(int index) {
    if (this.b) {
      d();
    }
    
    @SuppressWarnings("unchecked")
	E value = (E)this.d[index];
    return value;
  }

  /**
   * Nulls the values to drop their references. Old keys stay in place but are hidden because e is
   * 0.
   */
  public final void b() {
    int n = this.e;
    Object[] values = this.d;

    for (int i = 0; i < n; i++) {
      values[i] = null;
    }

    this.e = 0;
    this.b = false;
  }

  @Override
  public final String toString() {
    // Calling a() first compacts, so c(i) and d(i) in the loop never reshuffle the arrays.
    if (a() <= 0) {
      return "{}";
    }

	StringBuilder buffer = new StringBuilder(this.e * 28);
    buffer.append('{');

    for (int i = 0; i < this.e; i++) {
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
	int i = c.a(this.c_3, this.e, key);

    // Returns null for a missing key, a removed key, or a stored null, with no way to tell them
    // apart.
    if ((i < 0) || (this.d[i] == a)) {
      return null;
    }

    @SuppressWarnings("unchecked")
	E value = (E)this.d[i];
    return value;
  }

  public final void b(int key) {
    int i = c.a(this.c_3, this.e, key);

    // A key that is absent or already removed leaves the map unchanged.
    if ((i >= 0) && (this.d[i] != a)) {
      this.d[i] = a;
      this.b = true;
    }
  }
}
