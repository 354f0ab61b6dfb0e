/*
 * Two constants for a request's HTTP method, POST and GET.
 */
package com.fenlania.internal.request;

public enum HttpType
{
	TRRequestHTTPTypePOST,
	TRRequestHTTPTypeGET
}
