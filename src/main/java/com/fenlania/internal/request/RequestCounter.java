/*
 * Wraps a single mutable integer count that starts at zero.
 */
package com.fenlania.internal.request;

public class RequestCounter
{
	public int count = 0;
}
