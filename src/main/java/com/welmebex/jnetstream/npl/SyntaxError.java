package com.welmebex.jnetstream.npl;

/**
 * A syntax error found in an NPL definition. Streams that rely on NPL
 * definitions declare it; no NPL parser is part of this library.
 */
public class SyntaxError extends Exception {

	private static final long serialVersionUID = 1L;
}
