/*
 * Wraps an object so methods can be called on it by name through reflection, each call returning a
 * new Reflector around the result so calls chain. call first looks for an exact match on the
 * arguments' runtime classes. Failing that, it looks for a looser match that allows boxing,
 * subtypes and null arguments. Every reflection failure surfaces as the unchecked
 * ReflectorException.
 */
package com.sydefen.sydefen.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class Reflector {
	private final Object target;
	/**
	 * The only constructor sets this false, so getType always returns target.getClass().
	 */
	private final boolean isClassTarget;

	/**
	 * Constructs a Reflector with an object target
	 * 
	 * @param target
	 */
	private Reflector(Object target) {
		this.target = target;
		this.isClassTarget = false;
	}

	/**
	 * Constructs a reflector wrapping the provided target
	 * 
	 * @param target
	 * @return
	 */
	public static Reflector of(Object target) {
		return new Reflector(target);
	}

	/**
	 * Public members of public classes are returned untouched; anything else is made accessible.
	 * Null passes through.
	 */
	public static <T extends AccessibleObject> T makeAccessible(T ao) {
		if (ao == null)
			return null;

		if (ao instanceof Member) {
			final Member member = (Member) ao;
			final int modifiers = member.getModifiers();
			if (Modifier.isPublic(modifiers)
					&& Modifier.isPublic(member.getDeclaringClass()
							.getModifiers())) {
				return ao;
			}
		}
		if (!ao.isAccessible()) {
			ao.setAccessible(true);
		}
		return ao;
	}

	/**
	 * A void method yields a Reflector on the same receiver so chaining continues on it; otherwise
	 * the result, possibly null, is wrapped. Exceptions thrown by the invoked method also become
	 * ReflectorException.
	 */
	private static Reflector invokeMethod(Method method, Object obj,
			Object... args) {
		try {
			makeAccessible(method);
			if (method.getReturnType() == Void.TYPE) {
				method.invoke(obj, args);
				return of(obj);
			} else {
				return of(method.invoke(obj, args));
			}
		} catch (Exception ex) {
			throw new ReflectorException(ex);
		}

	}

	/**
	 * A null array gives no types; a null element becomes NullMarker, which no real parameter type
	 * equals, so such calls fall through to findSimilarMethod.
	 */
	private static Class<?>[] argTypes(Object... args) {

		if (args == null) {
			return new Class[0];
		}

		Class<?>[] argTypes = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			argTypes[i] = (args[i] == null ? NullMarker.class : args[i]
					.getClass());
		}
		return argTypes;
	}

	/**
	 * Maps a primitive class to its wrapper, e.g. int.class to Integer.class; other classes and
	 * null come back as given.
	 */
	public static Class<?> boxedType(Class<?> type) {
		if (type == null) {
			return null;
		} else if (type.isPrimitive()) {
			if (Boolean.TYPE.equals(type)) {
				return Boolean.class;
			} else if (Integer.TYPE.equals(type)) {
				return Integer.class;
			} else if (Long.TYPE.equals(type)) {
				return Long.class;
			} else if (Short.TYPE.equals(type)) {
				return Short.class;
			} else if (Byte.TYPE.equals(type)) {
				return Byte.class;
			} else if (Double.TYPE.equals(type)) {
				return Double.class;
			} else if (Float.TYPE.equals(type)) {
				return Float.class;
			} else if (Character.TYPE.equals(type)) {
				return Character.class;
			} else if (Void.TYPE.equals(type)) {
				return Void.class;
			}
		}
		return type;
	}

	// ----------------------------------------------------------------------

	/**
	 * Return wrapped object
	 * 
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	public <T> T get() {
		return (T) target;
	}

	/**
	 * call("setX", 5) builds [Integer.class]; the exact lookup misses setX(int), and
	 * findSimilarMethod then matches because boxedType(int) is Integer.
	 */
	public Reflector call(String name, Object... args) {
		final Class<?>[] argTypes = argTypes(args);
		try {
			return invokeMethod(findMethod(name, argTypes), target, args);
		} catch (NoSuchMethodException nsme) {
			try {
				return invokeMethod(findSimilarMethod(name, argTypes), target,
						args);
			} catch (NoSuchMethodException e) {
				throw new ReflectorException(e);
			}
		}
	}

	/**
	 * Public methods, inherited ones included, are tried first, then declared methods up the
	 * superclass chain, which also reaches private ones.
	 */
	public Method findMethod(String name, Class<?>[] argTypes)
			throws NoSuchMethodException {
		Class<?> searchType = getType();
		try {
			return searchType.getMethod(name, argTypes);
		} catch (NoSuchMethodException nsme) {
			do {
				try {
					return searchType.getDeclaredMethod(name, argTypes);
				} catch (NoSuchMethodException ignore) {
				}
				searchType = searchType.getSuperclass();
			} while (searchType != null);
			throw new NoSuchMethodException();
		}
	}

	/**
	 * Same search order as findMethod but with the compatibility test of matchesMethod; the first
	 * match found is returned.
	 */
	private Method findSimilarMethod(String name, Class<?>[] argTypes)
			throws NoSuchMethodException {

		Class<?> searchType = getType();

		for (Method method : searchType.getMethods()) {
			if (matchesMethod(method, name, argTypes)) {
				return method;
			}
		}

		do {
			for (Method method : searchType.getDeclaredMethods()) {
				if (matchesMethod(method, name, argTypes)) {
					return method;
				}
			}
			searchType = searchType.getSuperclass();
		} while (searchType != null);

		throw new NoSuchMethodException("No similar method " + name
				+ " with params " + Arrays.toString(argTypes)
				+ " could be found on type " + getType() + ".");
	}

	private boolean matchesMethod(Method method, String name,
			Class<?>[] paramTypes) {
		return method.getName().equals(name)
				&& paramsMatch(method.getParameterTypes(), paramTypes);
	}

	/**
	 * A null argument matches any parameter; other arguments must be assignable after boxing both
	 * sides, so an Integer does not match a long parameter because Long is not assignable from
	 * Integer.
	 */
	private boolean paramsMatch(Class<?>[] methodTypes, Class<?>[] paramTypes) {
		if (methodTypes.length != paramTypes.length) {
			return false;
		}

		for (int i = 0; i < paramTypes.length; i++) {
			if (paramTypes[i] != NullMarker.class
					&& !boxedType(methodTypes[i]).isAssignableFrom(
							boxedType(paramTypes[i]))) {
				return false;
			}
		}

		return true;
	}

	// ----------------------------------------------------------------------

	@Override
	public int hashCode() {
		return target.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		// Two Reflectors are equal when their targets are equal, consistent with hashCode
		// delegating to the target.
		return (that instanceof Reflector)
				&& target.equals(((Reflector) that).get());
	}

	@Override
	public String toString() {
		return target.toString();
	}

	// ----------------------------------------------------------------------

	private static class NullMarker {
	}

	public Class<?> getType() {
		return this.isClassTarget ? (Class<?>) target : target.getClass();
	}
}
