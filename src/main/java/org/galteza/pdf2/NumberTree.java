/*
 * Presents a PDF number tree as a java.util.Map from Integer keys to PdfObject values. The tree is
 * either a node dictionary whose Nums array holds key/value pairs, or one whose Kids array holds
 * child node dictionaries, each carrying Limits. On the first entrySet, get or put call, repair
 * walks the whole tree once. It fixes malformed Nums, Kids and Limits and builds a NumberTree
 * object for every kid. get and put then descend by kid Limits to a leaf and binary-search its
 * pairs, while iteration goes through EntrySet. Edits are written straight into the PdfArrays,
 * with Limits kept in step, and an oversized leaf is split into kids.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * Each instance wraps one node dictionary; child nodes are further NumberTree instances sharing
 * the same accessor, so the whole tree reads and writes values the same way.
 */
class NumberTree<E extends PdfObject> extends AbstractMap<Integer,E> {

  private final TypedDictionary dictionary;
  /**
   * Shared by every node of one tree; all value reads and writes in Nums go through it.
   */
  private final ValueAccessor<E> accessor;
  private final EntrySet entries;
  /**
   * When set, repair, clear and root-level removals are followed by a full verify pass.
   */
  private static final boolean debug = PDF.LOGGER.isDebug("NumberTree");

  /**
   * getValue reads the value stored at an array offset; whatever setValue returns is what put and
   * Map.Entry.setValue hand back to their callers.
   */
  private interface ValueAccessor<X extends PdfObject> {
    public abstract X getValue(PdfArray arr, int offset);
    public abstract X setValue(PdfArray arr, int offset, X val);
  }

  private NumberTree(TypedDictionary d, ValueAccessor<E> a) {
    dictionary = d;
    accessor = a;
    entries = new EntrySet();
  }

  /**
   * After repair, every structural change increments it, and the iterators compare it against
   * their own copy to detect changes made behind their back. Each node keeps its own counter.
   */
  private int modCount = 0;               // Modification counter; 0 until the tree has been repaired

  // Internal values

  private PdfArray limits = null;
  /**
   * Set only for a leaf, while kids is set only for an internal node; limits stays null for the
   * root, which carries no Limits.
   */
  private PdfArray nums = null;
  private List<NumberTree<E>> kids = null;
  
  /*
   * Search pairs for a key, as per Collections.binarySearch()
   */
  private static int binarySearch(PdfArray arr, int key) {
    // Works on pair indexes, not array indexes: pair i has its key at 2*i. A 6-element array has
    // pairs 0..2, so high starts at 2.
    int low = 0, high = (arr.length() - 2)/2;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      int cmp = arr.getNumber(mid<<1).intValue() - key;
      if (cmp < 0)
        low = mid + 1;
      else if (cmp > 0)
        high = mid - 1;
      else
        return mid; // key found
    }
    // Example: keys 10, 20, 30 and key 25 end with low = 2, so -3 is returned; put turns that into
    // array position 4.
    return -(low + 1);  // key not found.
  }

  /**
   * Returns true only if the node still holds at least one entry afterwards; allkids records every
   * kid dictionary already seen across the whole tree. It also caches nums, kids and limits for
   * this node.
   */
  private boolean repair(boolean root, Set<Object> allkids) {
    // Mark this node as repaired
    modCount = 1;
    String msg = null;
    PdfArray nums = dictionary.getArray("Nums");
    PdfArray kids = dictionary.getArray("Kids");
    PdfArray limits = dictionary.getArray("Limits");
    if (nums != null) {
      // A node holding both arrays is treated as a leaf; its Kids entry is discarded.
      dictionary.remove("Kids");
      PdfNumber prev = null;

      // Make sure Nums is valid
      for (int i=0;i<nums.length();i+=2) {
        PdfObject obj = nums.getResolved(i);
        if (!(obj instanceof PdfNumber)) {
          if (msg==null) {
            msg = "Removing invalid key " + obj + " from Nums " + nums;
          }
          // i steps back by one pair so that the next pass looks at index i again.
          nums.remove2(i);
          i -= 2;
        } else if (prev != null && prev.compareTo((PdfNumber)obj) > 0) {
          if (msg==null) {
            msg = "Sorting Nums due to (" + prev + ", " + obj + ") " + dictionary;
          }
          // Keys are re-sorted by PdfNumber order and any non-number key is skipped. A duplicate
          // key keeps only its later value. The loop then breaks because the array has been
          // rebuilt in order.
          TreeMap<PdfNumber,PdfObject> ordered = new TreeMap<PdfNumber,PdfObject>();
          for (i = 0; i < nums.length(); i += 2) {
            PdfObject key = nums.getResolved(i);
            if (key instanceof PdfNumber) {
              ordered.put((PdfNumber)key, nums.getResolved(i+1));
            }
          }
          nums.clear();
          for (Map.Entry<PdfNumber,PdfObject> e : ordered.entrySet()) {
            nums.add(e.getKey());
            nums.add(e.getValue());
          }
          break;
        } else {
          prev = (PdfNumber)obj;
        }
      }
      if ((nums.length() % 2)==1) {
        nums.remove2(nums.length()-1);
      }
      PdfNumber lowerLimit = null;
      PdfNumber upperLimit = null;
      if (nums.length() > 0) {
        lowerLimit = nums.getNumber(0);
        // If the last key slot is not a number, the upper limit falls back to Integer.MAX_VALUE.
        if (nums.getResolved(nums.length()-2) instanceof PdfNumber) {
          upperLimit = nums.getNumber(nums.length()-2);
        } else {
          upperLimit = PdfNumber.valueOf(Integer.MAX_VALUE);
        }
        // The root node has no Limits; any other node gets Limits matching its first and last keys
        if (root) {
          if (limits != null) {
            if (msg==null) {
              msg = "Removing Root Limits";
            }
            dictionary.remove("Limits");
            limits = null;
          }
        } else if (limits == null || limits.length() != 2) {
          if (msg==null) {
            msg = "Creating Name Limits";
          }
          dictionary.put("Limits", limits = new PdfArray(2));
          limits.add(lowerLimit);
          limits.add(upperLimit);
        } else {
          if (!lowerLimit.equals(limits.getResolved(0))) {
            if (msg==null) {
              msg = "Setting Name Limit 1";
            }
            limits.set(0, lowerLimit);
          }
          if (!upperLimit.equals(limits.getResolved(1))) {
            if (msg==null) {
              msg = "Setting Name Limit 2";
            }
            limits.set(1, upperLimit);
          }
        }
        this.nums = nums;
        this.limits = limits;
        if (msg != null) {
          PDF.LOGGER.warning("NT1", "Repairing Numbertree: " + msg, dictionary.getContext());
        }
        return true;
      } else {
        // An empty leaf reports false, and a parent then drops it from its Kids.
        if (root && limits != null) {
          if (msg==null) {
            msg = "Removing Root Limits";
          }
          dictionary.remove("Limits");
        }
        if (msg != null) {
          PDF.LOGGER.warning("NT1", "Repairing Numbertree: " + msg, dictionary.getContext());
        }
        return false;
      }
    } else if (kids != null) {
      // Mirrors the surviving Kids entries in the same order; their limits are valid because each
      // kid is repaired before being added.
      List<NumberTree<E>> ourKids = new ArrayList<NumberTree<E>>();
      PdfNumber prev = null;
      for (int i=0;i<kids.length();i++) {
        PdfObject obj = kids.getResolved(i);
        // Verify the arrays doesn't point to something bad
        NumberTree<E> subtree = null;
        if (!(obj instanceof TypedDictionary)) {
          if (msg==null) {
            msg = "Removing " + obj + " from Kids@" + i;
          }
          kids.remove2(i--);
        } else if (!allkids.add(obj)) {
          if (msg==null) {
            msg = "Removing dup Kid @" + i;
          }
          kids.remove2(i--);
        } else if (!(subtree = new NumberTree<E>((TypedDictionary)obj, accessor)).repair(false, allkids)) {
          if (msg==null) {
            msg = "Removing empty Kid @" + i;
          }
          if (!kids.isEmpty())
            kids.remove2(i--);
        } else {
          // Make sure the subtree is in the right place.
          if (prev != null) {
            PdfNumber lowerLimit = subtree.limits.getNumber(0);
            // Overlap with the previous kid is resolved by putting this kid's entries into the
            // previous kid, whose limits grow through put. Example: previous [1,50] and this
            // [30,40] leave only the previous kid.
            if (lowerLimit.compareTo(prev) < 0) {
              if (msg==null) {
                msg = "Sorting Kids due to (" + lowerLimit + ", " + prev + ")";
              }
              // Merge this kid into the previous one
              NumberTree<E> previous = ourKids.remove(ourKids.size() - 1);
              previous.putAll(subtree);
              subtree = previous;
              kids.remove2(i--);
            }
          }
          ourKids.add(subtree);
          // prev always holds the upper limit of the last kept kid, which the overlap test
          // compares against.
          prev = subtree.limits.getNumber(1);
        }
      }
      if (ourKids.isEmpty()) {
        if (root && limits != null) {
          if (msg==null) {
            msg = "Removing Root Limits";
          }
          dictionary.remove("Limits");
        }
        if (msg != null) {
          PDF.LOGGER.warning("NT1", "Repairing Numbertree: " + msg, dictionary.getContext());
        }
        return false;
      }
      if (root) {
        if (limits != null) {
          if (msg==null) {
            msg = "Removing Root Limits";
          }
          dictionary.remove("Limits");
        }
        limits = null;
      } else {
        // An internal node's Limits span from the first kid's lower limit to the last kid's upper
        // limit.
        PdfNumber lower = ourKids.get(0).limits.getNumber(0);
        PdfNumber upper = ourKids.get(ourKids.size() - 1).limits.getNumber(1);
        if (limits == null || limits.length() != 2) {
          if (msg==null) {
            msg = "Creating Kid Limits";
          }
          dictionary.put("Limits", limits = new PdfArray(2));
          limits.add(lower);
          limits.add(upper);
        } else {
          if (!lower.equals(limits.getResolved(0))) {
            if (msg==null) {
              msg = "Setting Kid lower-limit=" + lower;
            }
            limits.set(0, lower);
          }
          if (!upper.equals(limits.getResolved(1))) {
            if (msg==null) {
              msg = "Setting Kid upper-limit=" + upper;
            }
            limits.set(1, upper);
          }
        }
      }
      this.kids = ourKids;
      this.limits = limits;
      if (msg != null) {
        PDF.LOGGER.warning("NT1", "Repairing Numbertree: " + msg, dictionary.getContext());
      }
      return true;
    } else {
      return false;
    }
  }

  // Verify that the object is valid
  void verify(boolean root) {
    // Throws IllegalStateException at the first broken rule, then checks each kid recursively.
    // Finally it walks all entries to check key order, get agreement and the size count.
    if (root) {
      PDF.LOGGER.debug("NumberTree", "Verifying NumberTree");
    }
    PdfArray nums = dictionary.getArray("Nums");
    PdfArray kids = dictionary.getArray("Kids");
    PdfArray limits = dictionary.getArray("Limits");

    if (nums != null && kids != null) {
      throw new IllegalStateException("NumberTree: Both kids and nums in " + dictionary);
    } else if (kids != null && kids.length() != 0 && (this.kids == null || kids.length() != this.kids.size())) {
      throw new IllegalStateException("NumberTree: Internal Kids doesn't match " + dictionary);
    } else if (kids != null && kids.length() == 0 && this.kids != null && this.kids.size() != 0) {
      throw new IllegalStateException("NumberTree: Internal Kids doesn't match " + dictionary);
    } else if (root && limits != null) {
      throw new IllegalStateException("NumberTree: Limits on root " + dictionary);
    } else if (!root && limits == null) {
      throw new IllegalStateException("NumberTree: No Limits on !root " + dictionary);
    } else if (!root && (limits.length() != 2) && ((nums != null && !nums.isEmpty()) || (kids != null && !kids.isEmpty()))) {
      throw new IllegalStateException("NumberTree: !2 limits for " + dictionary);
    } else if (limits != null && limits.length() == 2 && nums != null && 
                    (!limits.getResolved(0).equals(nums.getResolved(0)) || !limits.getResolved(1).equals(nums.getResolved(nums.length()-2)))) {
      throw new IllegalStateException("NumberTree: Limits don't match nums in " + dictionary);
    } else if (limits != null && limits.length() == 2 && kids != null && 
                    (!limits.getResolved(0).equals(kids.getDictionary(0).getArray("Limits").getResolved(0)) 
                      || !limits.getResolved(1).equals(kids.getDictionary(kids.length()-1).getArray("Limits").getResolved(1)))) {
      throw new IllegalStateException("NumberTree: Limits don't match kids limits in " + dictionary);
    }
    if (kids != null) {
      for (int i=0;i<kids.length();i++) {
        this.kids.get(i).verify(false);
      }
    }
    int count = 0;
    int lastKey = -1;
    Iterator<Map.Entry<Integer,E>> it = entrySet().iterator();
    while (it.hasNext()) {
      count++;
      Map.Entry<Integer,E> e = it.next();
      if (lastKey >= 0 && lastKey > e.getKey()) {
        throw new IllegalStateException("NumberTree: Out of order for " + this);
      }
      // The comparison is by identity, so get and the iterator must return the very same object.
      if (get(e.getKey()) != e.getValue()) {
        throw new IllegalStateException("NumberTree: Get doesn't match iterator for " + this + ": e=" + e + " get=" + get(e.getKey()) + " " + dictionary);
      }
      lastKey = e.getKey();
    }
    if (count != size()) {
      throw new IllegalStateException("NumberTree: Size mismatch for " + this);
    }
  }

  // AbstractMap implementation
  
  public Set<Map.Entry<Integer,E>> entrySet() {
    // The lazy repair here, in put and in get, runs only while modCount is still 0.
    if (modCount==0) {
      repair(true, new HashSet<Object>());
      if (debug) {
        verify(true);
      }
    }
    return entries;
  }

  public E put(Integer key, E value) {
    if (modCount==0) {
      repair(true, new HashSet<Object>());
      if (debug) {
        verify(true);
      }
    }
    
    // For trees with kids, visit in order to find the relevant kid to insert into
    if (kids != null) {
      // Picks the first kid whose lower limit exceeds the key, or whose range contains it, or else
      // the last kid. Example: kids [1,10] and [20,30] with key 15 pick the second kid, whose put
      // lowers its limit to 15. Key 40 picks the last kid and raises this node's upper limit.
      int len = kids.size()-1;
      for (int i = 0; i <= len; i++) {
        NumberTree<E> kid = kids.get(i);
        boolean insertHere = false;
        int startDiff = key - kid.limits.getNumber(0).intValue();
        int endDiff = key - kid.limits.getNumber(1).intValue();
        if (startDiff < 0) {
          insertHere = true;
          // Only the first kid's lower limit is also this node's lower limit; setLimit does
          // nothing at the root.
          if (i == 0) setLimit(0, PdfNumber.valueOf(key));
        } else if (endDiff <= 0) {
          insertHere = true;
        } else if (i == len) {
          insertHere = true;
          setLimit(1, PdfNumber.valueOf(key));
        }
        if (insertHere) {
          // Bumped on every insert path so that open iterators over this node fail fast.
          modCount++;
          return kid.put(key, value);
        }
      }
      // Only reached when the kids list is empty.
      throw new IllegalStateException("NumberTree internal error: kids=" + kids + " key=" + key);
    }
    
    // Leaf node without any kids, have to create array first
    if (nums == null) {
      PdfNumber numkey = PdfNumber.valueOf(key);
      nums = new PdfArray(4);
      nums.add(numkey);
      // The placeholder reserves the value slot so the accessor decides what is actually stored
      // there.
      nums.add(PdfObject.PLACEHOLDER);
      accessor.setValue(nums, 1, value);
      dictionary.put("Nums", nums);
      setLimit(0, numkey);
      setLimit(1, numkey);
      modCount++;
      return null;
    }

    // Leaf node with existing nums, let's insert something
    int ix = binarySearch(nums, key.intValue());
    if (ix >= 0) {
      // Replacing the value of an existing key leaves modCount alone, so open iterators stay
      // valid.
      return accessor.setValue(nums, (ix<<1)+1, value);
    } else {
      // Converts the insertion point from a pair index to an array index; -3 gives pair 2, which
      // is position 4.
      int pos = ((-ix - 1)<<1);   // Position to insert
      PdfNumber numkey = PdfNumber.valueOf(key);
      nums.insert(pos, numkey);
      nums.insert(pos+1, PdfObject.PLACEHOLDER);
      accessor.setValue(nums, pos+1, value);
      if (pos == 0) {
        setLimit(0, numkey);
      }
      // Equality here means the pair was appended at the end, so it becomes the new upper limit.
      if (pos == nums.length() - 2) {
        setLimit(1, numkey);
      }
      modCount++;
      // From 8192 elements on, this leaf is turned into kids of 2048 elements, or 1024 pairs,
      // each.
      if (nums.length() > 8191) {
        split();
      }
      return null;
    }
  }

  public boolean containsKey(Object key) {
    // Relies on get returning null for any missing or non-Integer key.
    return get(key) != null;
  }

  public E get(Object key) {
    if (modCount==0) {
      repair(true, new HashSet<Object>());
      if (debug) {
        verify(true);
      }
    }
    if (!(key instanceof Integer)) {
      return null;
    }
    int k = ((Integer)key).intValue();
    NumberTree<E> tree = this;
    // Each level picks the kid whose limits contain k. Setting len to -1 both ends the for loop
    // and marks the kid as found.
    while (tree.kids != null) {
      int len = tree.kids.size()-1;
      for (int i = 0; i <= len; i++) {
        NumberTree<E> kid = tree.kids.get(i);
        int startDiff = kid.limits.getNumber(0).intValue() - k;
        int endDiff = kid.limits.getNumber(1).intValue() - k;
        if (startDiff<=0 && endDiff>=0) {
          tree = kid;                                    // Found the one
          len = -1;
        }
      }
      // A key that falls between kids, or outside all of them, is absent.
      if (len >= 0) {
        return null;                                     // Not found
      }
    }
    if (tree.nums != null) {
      int ix = binarySearch(tree.nums, k);
      return ix >= 0 ? accessor.getValue(tree.nums, (ix<<1)+1) : null;
    } else {
      return null;
    }
  }

  private void setLimit(int lim, PdfNumber n) {
    // The root keeps no Limits, so there is nothing to update.
    if (limits == null) return;
    // An indirect Limits array is replaced by a direct copy stored in this dictionary before the
    // edit, so the indirect object itself is not changed.
    if (limits.isIndirect()) {
      PdfArray newlimits = new PdfArray(2);
      newlimits.add(limits.getResolved(0));
      newlimits.add(limits.getResolved(1));
      dictionary.put("Limits", newlimits);
      this.limits = newlimits;
    }
    limits.set(lim, n);
  }

  /*
   * Iterator over a leaf Node
   */
  private class LeafIterator implements Iterator<Map.Entry<Integer,E>> {
    private int state = 0;           // 0: next() not yet called, 1: next() called, 2: remove() called since the last next()
    private int expectedModCount = modCount;
    /**
     * Starting at -2 lets hasNext test index+2 = 0 against the length before the first next().
     */
    private int index = -2;

    public Map.Entry<Integer,E> next() {
      if (state==0) {
        state = 1;
        index = 0;
      } else {
        // No check happens on the first call, since expectedModCount was taken when the iterator
        // was built.
        if (modCount != expectedModCount) throw new ConcurrentModificationException();
        index += 2;
        state = 1;
      }
      if (index == nums.length()) {
        throw new NoSuchElementException();
      } else if ((nums.length() % 2)==1) {
        throw new IllegalArgumentException("Nums has odd length: " + nums);
      }
      // The entry is a live view that reads and writes the array slot on each call.
      return new PairEntry<E>(nums, index, accessor);
    }
    
    public boolean hasNext() {
      if (nums == null || index+2 >= nums.length()) {
        return false;
      } else {
        return true;
      }
    }
    
    public void remove() {
      if (state==0 || state==2) {
        throw new IllegalStateException();
      } else if (modCount != expectedModCount) {
        throw new ConcurrentModificationException();
      } else {
        nums.remove2(index);
        nums.remove2(index);
        // Both counters move together, so this iterator stays valid while any other open iterator
        // on the node fails.
        expectedModCount++;
        modCount++;
        int len = nums.length();
        // After the last pair goes, the node has no Nums or Limits. A parent KidsIterator then
        // finds the kid empty and drops it.
        if (len == 0) {
          dictionary.remove("Nums");
          dictionary.remove("Limits");
          limits = nums = null;
        } else {
          if (index == 0) {
            setLimit(0, nums.getNumber(0));
          }
          // After removal, index equals the new length only if the removed pair was the last one.
          // Example: length 6 with index 4 leaves len 4, and the new upper limit is the key at 2.
          if (index == len) {
            setLimit(1, nums.getNumber(len-2));
          }
        }
        // Stepping back lets the next next() land on the pair that moved into this slot.
        index -= 2;
        state = 2;
        // Only nodes without limits, normally the root, verify here.
        if (debug && limits == null) {
          verify(true);
        }
      }
    }
  }

  /*
   * Iterator over an internal NumberTree node
   */
  private class KidsIterator implements Iterator<Map.Entry<Integer,E>> {
    private int kidIndex = 0;
    private Iterator<Map.Entry<Integer,E>> kidIterator;
    private int expectedModCount;               // modCount of this node expected by the iterator

    public Map.Entry<Integer,E> next() {
      // The first call starts on kid 0 and takes its snapshot of modCount only then.
      if (kidIterator == null) {
        if (kids == null || kids.isEmpty()) {
          throw new NoSuchElementException();
        }
        kidIterator = kids.get(0).entrySet().iterator();
        expectedModCount = modCount;
      } else {
        if (expectedModCount != modCount) {
          throw new ConcurrentModificationException();
        }
        // An exhausted kid is replaced by the next one; repair has already dropped empty kids.
        if (!kidIterator.hasNext()) {
          if (kids != null && ++kidIndex < kids.size()) {
            kidIterator = kids.get(kidIndex).entrySet().iterator();
          } else {
            throw new NoSuchElementException();
          }
        }
      }
      return kidIterator.next();
    }
    
    public boolean hasNext() {
      return kidIterator == null || kidIterator.hasNext() || (kids != null && kidIndex < kids.size() - 1);
    }

    public void remove() {
      if (kidIterator == null) {
        throw new IllegalStateException();
      }
      // The first kid's old lower limit is kept so that a change caused by the removal can be
      // detected afterwards.
      PdfNumber oldlower = (kidIndex == 0) ? kids.get(0).limits.getNumber(0) : null; // Previous lowerlimit, may be null if a later kid
      // The kid's own iterator removes the entry and updates the kid's limits.
      kidIterator.remove();
      modCount++;
      expectedModCount++;
      // An emptied kid is removed from both the object list and the Kids array so that the two
      // stay aligned.
      if (kids.get(kidIndex).isEmpty()) {
        kids.remove(kidIndex);
        dictionary.getArray("Kids").remove2(kidIndex);
        if (kids.isEmpty()) {
          // Once all kids are gone, the node becomes an empty leaf with a fresh Nums array.
          dictionary.put("Nums", new PdfArray(2));
          dictionary.remove("Kids");
          kids = null;
          if (limits != null) {
            limits.clear();
          }
        } else {
          if (kidIndex == 0) {
            setLimit(0, kids.get(0).limits.getNumber(0));
          } else if (kidIndex == kids.size()) {
            setLimit(1, kids.get(kids.size()-1).limits.getNumber(1));
          }
        }
        // Stepping back means the next next() moves on to the kid that shifted into this slot.
        kidIndex--;
      } else {
        if (oldlower != null) {                                  // This was the leftmost kid, see if its lower limit changed
          PdfNumber newlower = kids.get(0).limits.getNumber(0);
          // Compared by identity: any new PdfNumber object is pushed up into this node's limit.
          if (oldlower != newlower) {
            setLimit(0, newlower);
          }
        }
        // If no entries remain after this one, the removed entry may have been the last, so the
        // upper limit is refreshed from the last kid.
        if (!hasNext()) {
          setLimit(1, kids.get(kids.size()-1).limits.getNumber(1));
        }
      }
      if (debug && limits == null) {
        verify(true);
      }
    }
  }
  
  /*
   * EntrySet for NumberTree. Delegates to either KidsIterator or LeafIterator
   */
  private class EntrySet extends AbstractSet<Map.Entry<Integer,E>> {
    public Iterator<Map.Entry<Integer,E>> iterator() {
      if (kids != null)
        return new KidsIterator();
      else
        return new LeafIterator();
    }
    
    public int size() {
      // Recomputed on each call by walking every kid, so its cost grows with the tree.
      if (kids != null) {
        int s = 0;
        for (int i = 0; i < kids.size(); i++) {
          s += kids.get(i).size();
        }
        return s;
      } else if (nums == null) {
        return 0;
      } else {
        return nums.length() / 2;
      }
    }

    /**
     * Leaves the node as a leaf; an existing Nums array is emptied in place rather than replaced.
     */
    public void clear() {
      kids = null;
      limits = null;
      dictionary.remove("Kids");
      if (nums != null) {
        nums.clear();
      }
      modCount++;
      if (debug && limits==null) {
        verify(true);
      }
    }
    
    public boolean isEmpty() {
      return size()==0;
    }
  }

  /**
   * Identifies a pair by its array and position rather than its key, so equals and hashCode depend
   * only on those two.
   */
  private static class PairEntry<E extends PdfObject> implements Map.Entry<Integer,E> {
    private final PdfArray nums;
    private final int index;
    private final ValueAccessor<E> accessor;
    
    PairEntry(PdfArray nums, int index, ValueAccessor<E> accessor) {
      this.nums = nums;
      this.index = index;
      this.accessor = accessor;
    }
  
    public Integer getKey() {
      return nums.getNumber(index).intValue();
    }
      
    public E getValue() {
      return accessor.getValue(nums, index+1);
    }

    public E setValue(E value) {
      return accessor.setValue(nums, index+1, value);
    }
    
    public boolean equals(Object o) {
      if (o instanceof PairEntry<?>) {
        PairEntry<?> e = (PairEntry<?>)o;
        return e.nums == nums && e.index == index;
      }
      return false;
    }
    
    public int hashCode() {
      return nums.hashCode() ^ index;
    }
    
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[");
      sb.append(getKey());
      sb.append("=");
      sb.append(getValue());
      sb.append("]");
      return sb.toString();
    }
  }

  private void split() {
    PdfArray nums = dictionary.getArray("Nums");
    // Chunks are filled in order, so 8192 elements make four kids of 2048. The loop runs one step
    // past the end so that a final partial chunk is flushed too.
    if (nums != null && nums.length() >= 8192) {
      final int NODE_LENGTH = 2048;
      PdfArray kids = new PdfArray(100); 
      TypedDictionary kiddict = new TypedDictionary();
      kiddict.setAttached();
      PdfArray kidnums = new PdfArray(NODE_LENGTH);
      this.kids = new ArrayList<NumberTree<E>>();
      for (int i = 0; i <= nums.length(); i++) {
        boolean newnode = (i >= nums.length());
        if (!newnode) {
          kidnums.add(nums.getResolved(i));
          newnode = kidnums.length() == NODE_LENGTH;
        }
        if (newnode && kidnums.length() > 0) {
          kiddict.put("Nums", kidnums);
          PdfArray kidlimits = new PdfArray(2);
          kidlimits.add(kidnums.getNumber(0));
          kidlimits.add(kidnums.getNumber(kidnums.length() - 2));
          kiddict.put("Limits", kidlimits);
          kids.add(kiddict);
          NumberTree<E> kid = new NumberTree<E>(kiddict, accessor);
          kid.nums = kidnums;
          kid.limits = kidlimits;
          // The copied counter is nonzero after put, so the new kids never run repair.
          kid.modCount = modCount;
          this.kids.add(kid);
          kiddict = new TypedDictionary();
          kiddict.setAttached();
          kidnums = new PdfArray(NODE_LENGTH);
        }
      }
      // This node's own limits stay as they were, because the kids together cover the same key
      // range.
      dictionary.remove("Nums");
      dictionary.put("Kids", kids);
      this.nums = null;
    } else if (kids != null) {
      // A node that is not an oversized leaf passes the split on to each of its kids.
      for (NumberTree<E> kid : kids) {
        kid.split();
      }
    }
  }
  
  /* package */ static NumberTree<PdfObject> forDictionary(TypedDictionary dictionary) {
      // Values are plain PdfObjects read and written through directAccessor.
      return new NumberTree<PdfObject>(dictionary, directAccessor);
  }
  
  private static final ValueAccessor<PdfObject> directAccessor = new ValueAccessor<PdfObject>() {
    public PdfObject getValue(PdfArray arr, int offset) {
      // The value is resolved, so callers get the object itself rather than a reference to it.
      return arr.getResolved(offset);
    }
    
    public PdfObject setValue(PdfArray arr, int offset, PdfObject val) {
      // Rejecting null keeps a null from get meaning only "absent", which containsKey relies on.
      if (val == null) {
        throw new IllegalArgumentException("Value cannot be null");
      }
      return arr.set(offset, val);
    }
  };
}
