/*
 * Deep-copies objects with an in-memory Java serialization round trip.
 */
package com.lc.ibps.base.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BeanUtils {

/**	以Java序列化深拷贝对象，失败时抛出异常 */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Every object reachable from obj must be Serializable. Otherwise writeObject fails
			// with an IOException, which is wrapped below. A null obj comes back as null.
			out.writeObject(obj);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Copy failed: " + e.getMessage(), e);
		}
	}
}
