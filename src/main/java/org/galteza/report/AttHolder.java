/*
 * Keeps one value and an integer weight for each attribute id from 0 to 343, so a value can't be
 * replaced by one set at a lower weight. A byte table per id points into parallel value and weight
 * arrays, which grow as entries are added.
 */
package org.galteza.report;

final class AttHolder implements Cloneable {

	private int[] weights;
	private Object[] slots;
	/**
	 * Indexed by attribute id: -1 (0xFF once masked) means the id has no slot, otherwise the byte
	 * is that id's position in slots and weights.
	 */
	private byte[] slotIndex;
	private int used;

	public AttHolder() {
		slotIndex = new byte[344];
		for (int i=0;i<slotIndex.length;i++)
			slotIndex[i] = -1;
		slots = new Object[8];
		weights = new int[slots.length];
	}

	public void set(int att, Object value, int weight) {
		// The mask reads the byte as unsigned, turning the -1 marker into 0xFF; an existing value
		// is replaced only when the new weight is equal or greater.
		int n = slotIndex[att] & 0xFF;
		if (n==0xFF)
			addEntry(att, value, weight);
		else if (weights[n] <= weight) {
			slots[n] = value;
			weights[n] = weight;
		}
	}

	public Object get(int att) {
		int n = slotIndex[att] & 0xFF;
		return n==0xFF ? null : slots[n];
	}

	public int getWeight(int att) {
		int n = slotIndex[att] & 0xFF;
		return n==0xFF ? 0 : weights[n];
	}

	private void addEntry(int att, Object val, int weight) {
		if (used==slots.length) {
			// Both arrays grow by half their length, so 8 slots become 12, then 18.
			Object[] t = new Object[slots.length+(slots.length>>1)];
			System.arraycopy(slots, 0, t, 0, slots.length);
			int[] wt = new int[weights.length+(slots.length>>1)];
			System.arraycopy(weights, 0, wt, 0, weights.length);
			weights = wt;
			slots = t;
		}
		slotIndex[att] = (byte)used;
		slots[used] = val;
		weights[used] = weight;
		used++;
	}

	// Create a copy of this AttHolder
	public Object clone() {
		try {
			AttHolder copy = (AttHolder)super.clone();
			copy.slots = (Object[])this.slots.clone();
			copy.weights = (int[])this.weights.clone();
			copy.slotIndex = (byte[])this.slotIndex.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error("AARGH!");
		}
	}

	// Merge any attribues from copy into this
	public void squash(AttHolder copy) {
		if (copy!=null) {
			for (int i=0;i<slotIndex.length;i++) {
				int n = copy.slotIndex[i] & 0xFF;
				// Only strictly heavier entries win here, so a tie keeps this holder's value; the
				// loops after this empty copy.
				if (n!=0xFF && copy.weights[n] > getWeight(i)) {
					set(i, copy.slots[n], copy.weights[n]);
				}
			}
			for (int i=0;i<copy.slotIndex.length;i++)
				copy.slotIndex[i] = -1;
			copy.slots = new Object[4];
			copy.weights = new int[copy.slots.length];
			copy.used = 0;
		}
	}

}
