/*
 * Keeps, for each string key, a list of AuthKey entries scoped by path, and every method is
 * synchronized on the instance. addKey drops entries whose path starts with the new path and then
 * adds the new one. getKey returns the first entry whose path is a prefix of the requested path.
 * removeKey drops one entry by identity, or every entry for the key when given null.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

class ConnectionCache {

	Hashtable keys = new Hashtable();

	synchronized void addKey(String key, AuthKey authKey) {
		LinkedList value = (LinkedList) keys.get(key);
		String path = authKey.path;
		if (value == null) {
			value = new LinkedList();
			keys.put(key, value);
		}
		ListIterator iterator = value.listIterator();
		while (iterator.hasNext()) {
			AuthKey cached = (AuthKey) iterator.next();
			if (cached.path == null || cached.path.startsWith(path)) {
				iterator.remove();
			}
		}
		// The loop has moved the iterator to the end, so the new entry is appended after all
		// surviving entries.
		iterator.add(authKey);
	}

	synchronized AuthKey getKey(String key, String path) {
		AuthKey value;
		LinkedList list = (LinkedList) keys.get(key);
		if (list == null) {
			return null;
		}
		if (path == null) {
			// A null path returns the oldest entry, or null when the list exists but is empty.
			return (AuthKey) list.peek();
		}
		for (ListIterator iterator = list.listIterator(); iterator.hasNext();) {
			value = (AuthKey) iterator.next();
			if (path.startsWith(value.path)) {
				return value;
			}
		}
		return null;
	}

	synchronized void removeKey(String key, AuthKey authKey) {
		LinkedList value = (LinkedList) keys.get(key);
		if (value == null) {
			return;
		}
		if (authKey == null) {
			value.clear();
			return;
		}
		ListIterator iterator = value.listIterator();
		while (iterator.hasNext()) {
			AuthKey cached = (AuthKey) iterator.next();
			// Entries are compared by identity, not equals, so only that exact object is removed.
			if (authKey == cached) {
				iterator.remove();
			}
		}
	}
}
