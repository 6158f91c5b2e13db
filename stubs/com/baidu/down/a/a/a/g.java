/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): thrown by the request
 * runner e after it has replaced its request with the one a redirect points to, so that its loop
 * runs the new request.
 */
package com.baidu.down.a.a.a;

class g extends Exception {
	private static final long serialVersionUID = 1L;
}
