/*
 * Walks an Object array from index 0. index is package-visible so ObjectArraySet can rewind it;
 * calling next past the end throws ArrayIndexOutOfBoundsException.
 */
package com.galtenor.kxqp.platform.gameplugin.utils;

import java.util.Iterator;

/**
 * 对象数组的迭代器，不支持remove。
 */
final class ObjectArrayIterator implements Iterator {
	private final Object[] elements;
	int index;

	public ObjectArrayIterator(Object[] elements) {
		this.elements = elements;
	}

	public final boolean hasNext() {
		return this.index != elements.length;
	}

	public final Object next() {
		Object obj = this.elements[this.index];
		this.index++;
		return obj;
	}

	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
