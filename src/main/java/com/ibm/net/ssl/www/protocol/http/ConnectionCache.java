package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

class ConnectionCache {

	Hashtable connections = new Hashtable();

	synchronized void addConnection(String key, AuthKey authKey) {
		LinkedList value = (LinkedList) connections.get(key);
		String path = authKey.path;
		if (value == null) {
			value = new LinkedList();
			connections.put(key, value);
		}
		ListIterator iterator = value.listIterator();
		while (iterator.hasNext()) {
			AuthKey authKey1 = (AuthKey) iterator.next();
			if (authKey1.path == null || authKey1.path.startsWith(path)) {
				iterator.remove();
			}
		}
		iterator.add(authKey);
	}

	synchronized AuthKey getConnection(String authKey, String path) {
		AuthKey value;
		LinkedList t = null;
		t = (LinkedList) connections.get(authKey);
		if (t == null) {
			return null;
		}
		if (path == null) {
			return (AuthKey) t.peek();
		}
		for (ListIterator iterator = t.listIterator(); iterator.hasNext();) {
			value = (AuthKey) iterator.next();
			if (path.startsWith(value.path)) {
				return value;
			}
		}
		return null;
	}

	synchronized void removeConnection(String key, AuthKey authKey) {
		LinkedList value = (LinkedList) connections.get(key);
		if (value == null) {
			return;
		}
		if (authKey == null) {
			value.clear();
			return;
		}
		ListIterator iterator = value.listIterator();
		while (iterator.hasNext()) {
			AuthKey authKey1 = (AuthKey) iterator.next();
			if (authKey == authKey1) {
				iterator.remove();
			}
		}
	}
}
