/*
 * Exposes an Object array as a Set whose size is the array length. iterator() always returns one
 * shared iterator rewound to 0, so starting a second loop resets any loop still running.
 */
package com.galtenor.kxqp.platform.gameplugin.utils;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * 基于对象数组的只读Set，迭代器会被复用。
 */
public final class ObjectArraySet extends AbstractSet {
	ObjectArrayIterator iterator;
	Object[] elements;

	/**
	 * constructor
	 * @param elements
	 */
	public ObjectArraySet(Object[] elements) {
		this.elements = elements;
	}

	/**
	 * 复用同一个迭代器，每次调用时重置位置
	 */
	public final Iterator iterator() {
		if (this.iterator == null) {
			this.iterator = new ObjectArrayIterator(elements);
		} else {
			this.iterator.index = 0;
		}
		return this.iterator;
	}

	public final int size() {
		return this.elements.length;
	}
}
