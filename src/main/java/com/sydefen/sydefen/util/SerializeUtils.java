/*
 * Deep-copies a list by serializing it to an in-memory byte array and reading it back; the list
 * and all its elements must be Serializable, or writeObject throws.
 */
package com.sydefen.sydefen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class SerializeUtils {
	public static<T> List<T> deepCopy(List<T> src) throws IOException , ClassNotFoundException{
		  ByteArrayOutputStream bos=new ByteArrayOutputStream();
		  ObjectOutputStream out=new ObjectOutputStream(bos);
		  out.writeObject(src);
		  ByteArrayInputStream bis=new ByteArrayInputStream(bos.toByteArray());
		  ObjectInputStream in=new ObjectInputStream(bis);
		  @SuppressWarnings("unchecked")
		  List<T> dest=(List<T>)in.readObject();
		  return dest;
	}
}
